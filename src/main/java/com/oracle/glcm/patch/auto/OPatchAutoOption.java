package com.oracle.glcm.patch.auto;

/**
 * One command-line option: its argument (such as "-oh"), and its value. A switch takes no
 * value on the command line; it holds "true" when given.
 */
public class OPatchAutoOption {

  private final String _arg;
  private final boolean _switch;
  private boolean _required;
  private String _value;

  public OPatchAutoOption(String arg, boolean isSwitch) {
    _arg = arg;
    _switch = isSwitch;
  }

  public String getArg() {
    return _arg;
  }

  public boolean isSwitch() {
    return _switch;
  }

  public String getValue() {
    return _value;
  }

  public void setValue(String value) {
    _value = value;
  }

  public boolean hasValue() {
    return _value != null && !_value.trim().isEmpty();
  }

  public boolean isSwitchEnabled() {
    return Boolean.parseBoolean(_value);
  }

  public void setRequired(boolean required) {
    _required = required;
  }

  public void validate() throws OPatchAutoException {
    if (_required && !hasValue()) {
      throw new OPatchAutoException("68001", _arg);
    }
  }

  /**
   * @return the option as it is given on a command line, or "" when it has no value.
   */
  public String getCommandLineString() {
    if (!hasValue() || (_switch && !isSwitchEnabled())) {
      return "";
    }
    return _switch ? _arg : _arg + " \"" + _value + "\"";
  }
}
