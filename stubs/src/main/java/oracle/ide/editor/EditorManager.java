package oracle.ide.editor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import oracle.ide.Context;
import oracle.ide.controller.Controller;
import oracle.ide.controller.IdeAction;

/**
 * Stand-in for the IDE's editor manager (oracle.ide.editor.EditorManager), a host program no
 * registry serves: hands commands to the controllers of the open editors.
 */
public class EditorManager
    implements Controller
{
  private static final EditorManager _instance = new EditorManager();

  private final List<Controller> _editors = new CopyOnWriteArrayList<Controller>();

  public static EditorManager getEditorManager()
  {
    return _instance;
  }

  public void addEditorController(Controller controller)
  {
    _editors.add(controller);
  }

  @Override
  public boolean handleEvent(IdeAction action, Context context)
  {
    for (Controller editor : _editors)
    {
      if (editor.handleEvent(action, context))
      {
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean update(IdeAction action, Context context)
  {
    for (Controller editor : _editors)
    {
      if (editor.update(action, context))
      {
        return true;
      }
    }
    return false;
  }
}
