package oracle.ide.controller;

/**
 * Stand-in for the IDE's command (oracle.ide.controller.IdeAction), a host program no registry
 * serves: a command id, its command string and its enabled state.
 */
public class IdeAction
{
  private final int _commandId;
  private final String _command;
  private boolean _enabled = true;

  public IdeAction(int commandId, String command)
  {
    _commandId = commandId;
    _command = command;
  }

  public int getCommandId()
  {
    return _commandId;
  }

  public String getCommand()
  {
    return _command;
  }

  public boolean isEnabled()
  {
    return _enabled;
  }

  public void setEnabled(boolean enabled)
  {
    _enabled = enabled;
  }
}
