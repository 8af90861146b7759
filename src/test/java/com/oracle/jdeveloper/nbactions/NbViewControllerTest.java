/*
 * Tests that a controller from NbViewController.createController runs IDE commands through Swing
 * actions in the action map of an active TopComponent. The controller reaches that component
 * through the Lookup stored in the view's context. The @BeforeEach fixture fills the shared
 * editor, context and controller fields, and each test body runs on the event dispatch thread via
 * onEdt. Actions made by editorAction log every run into ran as "key:actionCommand", so the tests
 * can check which action ran and in what order.
 */
package com.oracle.jdeveloper.nbactions;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JTextArea;

import oracle.ide.Context;
import oracle.ide.controller.Controller;
import oracle.ide.controller.IdeAction;
import oracle.ide.editor.EditorManager;
import oracle.ide.view.View;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.openide.filesystems.FileUtil;
import org.openide.util.Lookup;
import org.openide.windows.TopComponent;

public class NbViewControllerTest {
    /**
     * Runnable cannot throw checked exceptions, so task bodies use this interface instead.
     */
    public interface EdtTask { void run() throws Exception; }

    /**
     * Runs the task synchronously on the event dispatch thread and rethrows any Exception it
     * throws on the calling thread, unwrapped. Errors such as failed assertions are not caught
     * here, so invokeAndWait passes them on wrapped in an InvocationTargetException.
     */
    public static void onEdt(EdtTask task) throws Exception {
        // A one-element array, because the lambda can only capture effectively final locals.
        Exception[] failure = new Exception[1];
        EventQueue.invokeAndWait(() -> {
            try {
                task.run();
            } catch (Exception e) {
                failure[0] = e;
            }
        });
        if (failure[0] != null) {
            throw failure[0];
        }
    }

    final List<String> ran = new ArrayList<>();
    TopComponent editor;
    Context context;
    Controller controller;

    Action editorAction(String key) {
        Action action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                ran.add(key + ":" + e.getActionCommand());
            }
        };
        // The key is the name under which the controller is expected to find the action.
        editor.getActionMap().put(key, action);
        return action;
    }

    @BeforeEach
    void openEditorView() throws Exception {
        onEdt(() -> {
            editor = new TopComponent();
            JTextArea text = new JTextArea();
            editor.add(text);
            // Makes the editor the active window, whose action map the commands are resolved
            // against.
            editor.requestActive();
            View view = new View() {
                @Override
                public Component getGUI() {
                    return text;
                }
            };
            context = view.getContext();
            // Stored under the Lookup class name, this is the link from the context to the
            // editor's actions.
            context.setProperty(Lookup.class.getName(), editor.getLookup());
            controller = NbViewController.createController(view);
        });
    }

    @Test
    void routesCommandToTheConfiguredActionOfTheViewAndFollowsItsState() throws Exception {
        onEdt(() -> {
            Action copy = editorAction("copy-to-clipboard");
            IdeAction command = new IdeAction(18, "Copy");
            // Starts disabled, so the next assertion proves that update took the action's enabled
            // state.
            command.setEnabled(false);
            assertTrue(controller.update(command, context));
            assertTrue(command.isEnabled());
            // The command keeps following later changes to the action's state, not just a snapshot
            // taken at update.
            copy.setEnabled(false);
            assertFalse(command.isEnabled());
            copy.setEnabled(true);
            assertTrue(command.isEnabled());

            assertTrue(controller.handleEvent(command, context));
            // The action receives the command's name, "Copy", as its action command.
            assertEquals(List.of("copy-to-clipboard:Copy"), ran);
        });
    }

    @Test
    void fallsBackToWellKnownActionsAndTheEditorManager() throws Exception {
        onEdt(() -> {
            // Removes the configured entry for command 17, so the cut action has to be found by
            // its key alone.
            FileUtil.getConfigFile("JDeveloper/Actions/17.shadow").delete();
            editorAction("cut-to-clipboard");
            assertTrue(controller.handleEvent(new IdeAction(17, "Cut"), context));
            assertEquals(List.of("cut-to-clipboard:Cut"), ran);

            EditorManager.getEditorManager().addEditorController(new Controller() {
                @Override
                public boolean handleEvent(IdeAction action, Context c) {
                    return ran.add("editor:" + action.getCommandId());
                }

                @Override
                public boolean update(IdeAction action, Context c) {
                    return false;
                }
            });
            IdeAction editorCommand = new IdeAction(48, "Editor");
            // Update reports false and leaves the command disabled, because this editor
            // controller's update returns false.
            assertFalse(controller.update(editorCommand, context));
            assertFalse(editorCommand.isEnabled());
            // Handling still reaches the editor controller, and afterwards the command is enabled.
            assertTrue(controller.handleEvent(editorCommand, context));
            assertTrue(editorCommand.isEnabled());
            assertEquals("editor:48", ran.get(1));

            // A command that neither mapping nor the editor controller knows is not handled: it
            // keeps its default enabled state and logs nothing.
            IdeAction other = new IdeAction(99, "Other");
            assertFalse(controller.update(other, context));
            assertFalse(controller.handleEvent(other, context));
            assertTrue(other.isEnabled());
            assertEquals(2, ran.size());
        });
    }
}
