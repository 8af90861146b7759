package oracle.ide.view;

import java.awt.Component;

import oracle.ide.Context;

/**
 * Stand-in for the IDE's view (oracle.ide.view.View), a host program no registry serves: a
 * component shown by the IDE, with the context its commands run in.
 */
public abstract class View
{
  private final Context _context = new Context();

  public Context getContext()
  {
    return _context;
  }

  public abstract Component getGUI();
}
