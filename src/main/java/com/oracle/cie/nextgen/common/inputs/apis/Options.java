package com.oracle.cie.nextgen.common.inputs.apis;

import com.oracle.cie.nextgen.common.inputs.enums.OperationModeType;
import com.oracle.cie.nextgen.common.inputs.impl.InputHandlerException;
import com.oracle.xmlns.oui.options.ContextEnum;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Options handler for installers.
 */
public interface Options
{
  /**
   * Process options from the command line into the Options instance.
   *
   * @param args map containing options to process and its corresponding values
   * @param ignoreInvalidArgs true not to report unknown option names as errors
   *
   * @return true if options were correctly set add/replace, false if not.
   */
  public boolean processCommandLine(Map<String, String> args, boolean ignoreInvalidArgs)
    throws InputHandlerException;

  /**
   * Get the supported options
   *
   * @return map of valid options
   */
  public Map<String, Option> getValidOptions();

  /**
   * Fetches string for help option
   *
   * @return string for help option
   */
  public String getHelpOption();

  /**
   * Gets the installer's help details
   *
   * @return the help details
   */
  public Map<String, String> getHelpDetails();
  
  /**
   * Match a key with an option name
   *
   * @return true of false
   */
  public boolean isOptionKey(String name);

  /**
   * Retrieve the specified option
   *
   * @param name option name
   * @return Option object
   */
  public Option getOption(String name);

  /**
   * Set an option value and map it to the new value
   *
   * @param name option name
   * @param value option value
   * @return true if the specified option has been set, or false if not and error occurs
   */
  public boolean setOption(String name, String value);

  /**
   * Sets and option name
   *
   * @param name option name
   * @return true if the specified option has been set, or false if not and error occurs
   */
  public boolean setOption(String name);

  /**
   * Retrieve the Error Messages.
   * If there are no error messages, an empty Set will be returned.
   * <p>
   * An example of an error message is the incorrect variable cardinality:
   * <p>
   *   Example: Option -n <option value> should occur <cardinality> times. <p>
   *
   * @return Set containing the error message
   */
  public Set<String> getErrorMessages();

  /**
   * Indicates whether this is a post install operation or not.
   *
   * @return true if it is a post install operation false if not
   */
  public boolean isPostInstallOperation();

  /**
   * Gets the install operation context (install, patch, or upgrade).
   *
   * @return install operation context enum value
   */
  public ContextEnum getInstallContext();

  /**
   * Gets the installer operation mode type.
   *
   * @return the operation mode type
   */
  public OperationModeType getOperationModeType();

  /**
   * Gets the installer option prefix.
   *
   * @return installer option prefix
   */
  public String getOptionPrefix();

  /**
   * Indicate that if Help was requested
   *
   * @return true if it is a user requested help
   */
  public boolean isHelpRequested();
  
  /**
   * get the unknown inputs
   *
   * @return a list of options those are not known to system
   */
  public List<String> getUnknownInputs();
}
