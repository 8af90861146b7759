/*
 * Bridges IDE action requests for one view to NetBeans Swing actions. handleEvent and update
 * resolve an IdeAction by its numeric command id through findNbAction. That lookup tries a
 * per-controller cache, then a config-folder entry, then a fixed table of global system actions,
 * and binds context-aware results to the view's Lookup. update also copies the NetBeans action's
 * enabled state and attaches a property listener, so later enabled changes flow back to the
 * IdeAction while the view sits inside the activated TopComponent. Command id 48 with no NetBeans
 * counterpart is passed to the EditorManager, and all maps and sets are created lazily on first
 * use.
 */
package com.oracle.jdeveloper.nbactions;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.Action;

import oracle.ide.Context;
import oracle.ide.controller.Controller;
import oracle.ide.controller.IdeAction;
import oracle.ide.editor.EditorManager;
import oracle.ide.view.View;

import org.openide.actions.CopyAction;
import org.openide.actions.CutAction;
import org.openide.actions.DeleteAction;
import org.openide.actions.PasteAction;
import org.openide.actions.PopupAction;
import org.openide.actions.RedoAction;
import org.openide.actions.UndoAction;
import org.openide.filesystems.FileUtil;
import org.openide.util.ContextAwareAction;
import org.openide.util.Lookup;
import org.openide.util.actions.SystemAction;
import org.openide.windows.TopComponent;

/**
 * Connects the JDeveloper action controlling the view
 * to its NetBeans counterpart.
 */
public final class NbViewController implements Controller {
    
    /**
     * The view whose context supplies the Lookup and whose GUI decides whether this controller
     * counts as active.
     */
    private final View view;
    /**
     * Cache keyed by the decimal string of the command id, so command 18 is stored under "18".
     */
    private Map<String,Action> idToNbAction;
    /**
     * Reverse map that the property listener uses to find which IdeAction to update when a
     * NetBeans action changes.
     */
    private Map<Action,IdeAction> nbToJDevAction;
    private Set<String> wellKnownIDs;
    private Map<String,Action> nbGlobalActions;
    // the action currently being updated
    private Action updating;
    /**
     * One shared listener instance, created in setupListener and attached to every action in
     * listening.
     */
    private PropertyChangeListener actionListener;
    /**
     * Actions that currently have actionListener attached, so the same action is never registered
     * twice.
     */
    private Set<Action> listening;
    
    /**
     * Filled on the first findNbAction call; until then isActive falls back to view.getGUI().
     */
    private Component component;

    private NbViewController(View view) {
        this.view = view;
    }
    
    public static Controller createController(View view) {
        return new NbViewController(view);
    }
    
    ///////////////////////////////////////////////////////////////////////////     
    
    private Lookup getLookup() {
        // The Lookup is stored in the view's context under the Lookup class name; a value of
        // another type there would make this cast throw.
        return (Lookup)view.getContext().getProperty(Lookup.class.getName());
    }
    
    private boolean isActive() {
        TopComponent currentTC = TopComponent.getRegistry().getActivated();
        if (currentTC != null) {
            // The view counts as active only when the activated TopComponent contains this
            // component; with no activated TopComponent the result is false.
            Component comp = (component != null ? component : view.getGUI());
            return currentTC.isAncestorOf(comp);
        }
        return false;    
    }
    
    public @Override boolean handleEvent(IdeAction action, Context context) {
        Action nbAction = findNbAction(action);
        if (nbAction != null) {
            // The event's source is the IDE context, its id is 0, and its command string is taken
            // from the IdeAction.
            nbAction.actionPerformed(
                new ActionEvent(context, 0, 
                    action.getCommand())
            );
            return true;
        // special case: command 48 is handed to the editor manager
        } else if (action.getCommandId() == 48 && nbAction == null) {
            // The editor manager's result becomes both the action's enabled state and the value
            // returned to the caller.
            boolean enabled = EditorManager.getEditorManager()
                .handleEvent(action, context);
            action.setEnabled(enabled);
            return enabled;
        }         
        // Returning false reports that this controller did not handle the command.
        return false;
    }
    
    public @Override boolean update(IdeAction action, Context context) {
        Action nbAction = findNbAction(action);
        if (nbAction != null) {
            // Marking the action as being updated makes the listener ignore any enabled change
            // fired while isEnabled is read, because setEnabled below already applies that value.
            updating = nbAction;
            setupListener(nbAction);
            action.setEnabled(nbAction.isEnabled());
            updating = null;
        // special case: command 48 is handed to the editor manager
        } else if (action.getCommandId() == 48 && nbAction == null) {
            boolean enabled = EditorManager.getEditorManager()
                .update(action, context);
            action.setEnabled(enabled);
            return enabled;
        }                
        // Returns true whenever a NetBeans action was found, whether or not it is enabled.
        return nbAction != null;
    }
    
    ///////////////////////////////////////////////////////////////////////////
    
    private Action findNbAction(IdeAction jdevAction) {
        if (component == null) {
            component = view.getGUI();
        }
        String actionId = Integer.toString(jdevAction.getCommandId());
        // A cache hit skips the config and well-known lookups and the re-wrapping; ids that
        // resolve to nothing are looked up again on every call.
        Action nbAction = getNbAction(actionId);
        if (nbAction == null) {
            // look for actions registered in the configuration folder
            nbAction = FileUtil.getConfigObject("JDeveloper/Actions/"
                + actionId + ".shadow", Action.class);
            // then check well known
            if (nbAction == null) {
                nbAction = getWellKnownAction(actionId);
            }
            // bind context-aware actions to the view's lookup
            if (nbAction instanceof ContextAwareAction) {
                // The wrapped instance follows the view's Lookup rather than the global one, and
                // this wrapper is what gets cached and listened to.
                nbAction = ((ContextAwareAction)nbAction)
                        .createContextAwareInstance(getLookup());
            } 
            if (nbAction != null) {
                if (idToNbAction == null) {
                    idToNbAction = new HashMap<String,Action>();
                }
                idToNbAction.put(actionId, nbAction);
                if (nbToJDevAction == null) {
                    nbToJDevAction = new HashMap<Action,IdeAction>();
                }
                // The wrapped instance is the key here, so events fired by that same instance map
                // back to the IdeAction.
                nbToJDevAction.put(nbAction, jdevAction);
            }
        }
        return nbAction;        
    }
    
    private Action getNbAction(String id) {
        return idToNbAction != null ? idToNbAction.get(id) : null;
    }
    
    private IdeAction getJDevAction(Action nbAction) {
        return nbToJDevAction != null ? nbToJDevAction.get(nbAction) : null;
    }
    
    ///////////////////////////////////////////////////////////////////////////
    
    /** Listen for enablement changes to some actions. */
    private void setupListener(Action nbAction) {
        if (actionListener == null) {
            actionListener = new ActionListener();
        }
        if (listening == null) {
            listening = new HashSet<Action>();
        }
        listen(nbAction, true);
    }
    
    /**
     * The flag chooses between attaching and detaching, and the membership checks keep every add
     * paired with one remove.
     */
    private void listen(Action nbAction, boolean listen) {
        if (listen) {        
            if (!listening.contains(nbAction)) {
                // START listening to this action
                listening.add(nbAction);
                nbAction.addPropertyChangeListener(actionListener);
            }
        // STOP listening to this source
        } else if (listening.contains(nbAction)) {
            listening.remove(nbAction);
            nbAction.removePropertyChangeListener(actionListener);
        }
    }
    
    /** Reflects enablement changes of NB actions to their JDev counterparts. */
    private class ActionListener implements PropertyChangeListener {
        public @Override void propertyChange(PropertyChangeEvent ev) {
            if (!(ev.getSource() instanceof Action)) {
                return;
            }
            Action nbAction = (Action)ev.getSource();
            // Changes from the action that update() is reading are skipped, since update sets the
            // enabled state itself.
            if (nbAction == updating) {
                // current action being updated
                return;
            }
            if (!isActive()) {
                // stop listening while the view is not active
                listen(nbAction, false);
            } else if ("enabled".equals(ev.getPropertyName())) {
                Object newValue = ev.getNewValue();
                // Only Boolean values that differ from the old value are copied; for example, old
                // false and new true leads to setEnabled(true).
                if (newValue instanceof Boolean &&
                        !newValue.equals(ev.getOldValue())) {                
                    IdeAction jdevAction = getJDevAction(nbAction);                  
                    // sync the JDev version to match
                    if (jdevAction != null) {
                        jdevAction.setEnabled((Boolean)ev.getNewValue());       
                    }
                }
            }            
        }
    }
    
    ///////////////////////////////////////////////////////////////////////////
    
    private Action getWellKnownAction(String actionId) {
        // The id set is built once, on first use.
        if (wellKnownIDs == null) {
            wellKnownIDs = new HashSet<String>();
            wellKnownIDs.add(Integer.toString(5));
            wellKnownIDs.add(Integer.toString(6));
            wellKnownIDs.add(Integer.toString(17));
            wellKnownIDs.add(Integer.toString(18));
            wellKnownIDs.add(Integer.toString(19));
            wellKnownIDs.add(Integer.toString(20));
            wellKnownIDs.add(Integer.toString(50));
        }
        if (wellKnownIDs.contains(actionId)) {
            // SystemAction.get returns the shared singleton for each class, so these entries are
            // the global actions and not per-view copies. For example, id 5 resolves to UndoAction
            // and id 50 to PopupAction.
            if (nbGlobalActions == null) {
                nbGlobalActions = new HashMap<String,Action>();
                nbGlobalActions.put(Integer.toString(5), 
                        SystemAction.get(UndoAction.class));
                nbGlobalActions.put(Integer.toString(6), 
                        SystemAction.get(RedoAction.class));
                nbGlobalActions.put(Integer.toString(17), 
                        SystemAction.get(CutAction.class));
                nbGlobalActions.put(Integer.toString(18), 
                        SystemAction.get(CopyAction.class));
                nbGlobalActions.put(Integer.toString(19), 
                        SystemAction.get(PasteAction.class));
                nbGlobalActions.put(Integer.toString(20), 
                        SystemAction.get(DeleteAction.class));
                nbGlobalActions.put(Integer.toString(50), 
                        SystemAction.get(PopupAction.class));
            }
        return nbGlobalActions.get(actionId);
        }
        // Ids outside the well-known set return null without building the global action map.
        return null;
    }
    
}
