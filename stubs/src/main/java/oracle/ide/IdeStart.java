package oracle.ide;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.util.concurrent.Semaphore;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.JTextArea;
import javax.swing.text.DefaultEditorKit;

import com.oracle.jdeveloper.nbactions.NbViewController;

import oracle.ide.controller.Controller;
import oracle.ide.controller.IdeAction;
import oracle.ide.view.View;

import org.openide.actions.PopupAction;
import org.openide.awt.UndoRedo;
import org.openide.util.Lookup;
import org.openide.util.actions.SystemAction;
import org.openide.util.lookup.Lookups;
import org.openide.windows.TopComponent;

/**
 * Stand-in for the IDE's start (a host program no registry serves): starts the main window with a
 * window-system editor, hands the editor's view to NbViewController as the controller of its edit
 * commands and fires the commands, printing the editor's text after each.
 * Arguments: [text of the editor].
 */
public final class IdeStart
{
  private static final Semaphore DELETED = new Semaphore(0);

  private IdeStart()
  {
  }

  /** A window-system editor whose lookup offers its undo and redo. */
  private static final class Editor
      extends TopComponent
      implements UndoRedo.Provider
  {
    private final UndoRedo.Manager _undoRedo = new UndoRedo.Manager();

    Editor()
    {
      setDisplayName("Notes.txt");
      associateLookup(Lookups.fixed(getActionMap(), this));
    }

    @Override
    public UndoRedo getUndoRedo()
    {
      return _undoRedo;
    }

    @Override
    public int getPersistenceType()
    {
      return PERSISTENCE_NEVER;
    }
  }

  public static void main(String[] args)
    throws Exception
  {
    IdeStart ide = new IdeStart();
    String content = args.length > 0 ? args[0] : "Hello world";
    EventQueue.invokeAndWait(() -> ide.start(content));
    int end = content.length();
    ide.fire(18, "copy", end - Math.min(end, 5), end);
    ide.fire(17, "cut", end - Math.min(end, 5), end);
    ide.fire(19, "paste", 0, 0);
    ide.fire(20, "delete", 0, 1);
    ide.fire(5, "undo", 0, 0);
    ide.fire(6, "redo", 0, 0);
    ide.fire(50, "popup", 0, 0);
  }

  private JTextArea _text;
  private View _view;
  private Controller _controller;

  private void start(String content)
  {
    Ide.startup();
    _text = new JTextArea(content);
    final JTextArea text = _text;
    Editor editor = new Editor();
    text.getDocument().addUndoableEditListener(editor._undoRedo);
    editor.setLayout(new BorderLayout());
    editor.add(text);
    ActionMap actions = editor.getActionMap();
    actions.put(DefaultEditorKit.cutAction, action(text::cut));
    actions.put(DefaultEditorKit.copyAction, action(text::copy));
    actions.put(DefaultEditorKit.pasteAction, action(text::paste));
    // the window system runs Delete asynchronously, outside the event thread
    actions.put("delete", new AbstractAction()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        try
        {
          EventQueue.invokeAndWait(() -> text.replaceSelection(""));
        }
        catch (Exception ex)
        {
          throw new IllegalStateException(ex);
        }
        DELETED.release();
      }
    });
    actions.put(SystemAction.get(PopupAction.class).getActionMapKey(),
                action(() -> System.out.println("  popup menu at " + text.getCaretPosition())));
    Ide.getMainWindow().add(editor, BorderLayout.CENTER);
    editor.open();
    editor.requestActive();

    _view = new View()
    {
      @Override
      public Component getGUI()
      {
        return text;
      }
    };
    _view.getContext().setProperty(Lookup.class.getName(), editor.getLookup());
    _controller = NbViewController.createController(_view);
  }

  /** Selects start to end, fires the command and prints the text once it is done. */
  private void fire(int commandId, String command, int start, int end)
    throws Exception
  {
    IdeAction action = new IdeAction(commandId, command);
    EventQueue.invokeAndWait(() -> {
      _text.select(start, end);
      _controller.update(action, _view.getContext());
      boolean enabled = action.isEnabled();
      boolean handled = _controller.handleEvent(action, _view.getContext());
      System.out.print(command + ": enabled=" + enabled + " handled=" + handled);
    });
    if (commandId == 20)
    {
      DELETED.acquire();
    }
    EventQueue.invokeAndWait(() -> System.out.println(" text=[" + _text.getText() + "]"));
  }

  private static Action action(final Runnable run)
  {
    return new AbstractAction()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        run.run();
      }
    };
  }
}
