package oracle.ide.controller;

import oracle.ide.Context;

/**
 * Stand-in for the IDE's command controller (oracle.ide.controller.Controller), a host program no
 * registry serves: runs a command and keeps its enabled state.
 */
public interface Controller
{
  /** @return true when the command was handled */
  boolean handleEvent(IdeAction action, Context context);

  /** @return true when this controller sets the command's enabled state */
  boolean update(IdeAction action, Context context);
}
