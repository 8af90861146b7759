package com.oracle.cie.nextgen.common.inputs.apis;

import com.oracle.cie.nextgen.common.inputs.enums.OperationModeType;
import com.oracle.cie.nextgen.common.inputs.impl.InputHandlerException;
import com.oracle.xmlns.oui.options.ContextEnum;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Inputs is the core interface for Oracle Universal Installer.
 */
public interface Inputs
{
  /**
   * Load the options instance
   * @throws InputHandlerException
   */
  public void loadOptions() throws InputHandlerException;

  /**
   * Load the variables instance
   * @throws InputHandlerException
   */
  public void loadVariables() throws InputHandlerException;

  /**
   * parse the command line arguments
   * @param args string array 
   * @return if there is any invalid input
   * @throws InputHandlerException
   */
  public boolean parseCommandLineArgs(String[] args) throws InputHandlerException;
  
  /**
   * parse the command line arguments, optionally leaving out the variables
   * @param args string array 
   * @param processOnlyOptions true to process only the options, leaving out the variables
   * @return if there is any invalid input
   * @throws InputHandlerException
   */
  public boolean parseCommandLineArgs(String[] args, boolean processOnlyOptions) throws InputHandlerException;

  /**
   * check if the installer needs to be exited after the processing of command line
   * @return true if help was requested
   */
  public boolean isHelpRequested();
  
  /**
   * This returns: 
   * variable name/description 
   * option name/description 
   * jvm name/description 
   * supported command line usage
   * @return a map of the help details
   */
  public Map<String, String> getHelpDetails();

  /**
   * This returns: 
   * option name/description 
   * @return a map of the help details
   */
  public Map<String, String> getOptionsHelpDetails();
  
  /**
   * This returns:
   * supported command line usage
   * @return return the valid command line usage 
   */
  public String getCommandLineUsageHelp();
  
  /**
   * This method resets the user provided inputs.  Variable values will be the
   * default values for the variable, if any.
   */
  public void reset();
  
  /**
   * Returns either the option or variable associated with the specified name.
   *
   * @param name a valid variable name
   * @return variable object
   */
  public Input getInput(String name);
  /**
   * Returns the option associated with the specified name or null if an option
   * does not exist.
   *
   * @param name a valid option name
   * @return Option object
   */
  public Input getOptionInput(String name);
  
  /**
   * Returns the variable associated with the specified name or null if a
   * variable does not exist.
   *
   * @param name a valid variable name
   * @return Variable object
   */
  public Input getVariableInput(String name);
  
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
   * Get the Options instance from the Inputs class
   *
   * @return Options object
   */
  public Options getOptions();

  /**
   * Get the supported options
   *
   * @return a Map of String, Option objects
   */
  public Map<String, Option> getValidOptions();

  /**
   * Explicitly get all the supported variables
   *
   * @return a Map of String, Variable objects
   */
  public Map<String, Variable> getValidVariables();

  /**
   * Get the installer-defined variables
   *
   * @return a Map of String, Variable objects
   */
  public Map<String, Variable> getInstallerVariables();

  /**
   * Get the product-defined variables
   *
   * @return a Map of String, Variable objects
   */
  public Map<String, Variable> getProductVariables();

  /**
   * Get the component-defined variables
   *
   * @return a Map of String, Variable objects
   */
  public Map<String, Variable> getComponentVariables();
  
  /**
   * Get the Variables instance from the Inputs class
   *
   * @return Variables object
   */
  public Variables getVariables();

  /**
   * Sets a value for an option in the Options instance.
   *
   * @return true if the value was correctly set, false if not
   */
  public boolean setOption(String name);
  
  /**
   * Sets a value for an option in the Options instance.
   *
   * @return true if the value was correctly set, false if not
   */
  public boolean setOption(String name, String value);

  /**
   * Set the variable value.
   * <p>
   * @param name the variable name
   * @param value the variable value
   * <p>
   * The implementation may perform the <code>toString()</code> to convert
   * object to string.
   *
   * @return true if the value was correctly set, false if not
   */
  public boolean setVariable(String name, Object value);

  /**
   * Set the variable values.
   * <p>
   * @param variables map containing the variable name and variable value
   * @return true if the variables were correctly set, false if not
   */
  public boolean setVariables(Map<String, Object> variables);
  
  /**
   * This will be the same as "setVariable". It's included in order to follow the
   * Variables interface pattern.
   */
  public boolean updateVariable(String name, String value);
  
  /**
   * This will be the same as "setVariables". It's included in order to follow the
   * Variables interface pattern.
   */
  public boolean updateVariables(Map<String, String> variables);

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
   * Gets the JVM Property map.
   *
   * @return the JVM Property map.
   */
  public Map<String, String> getJVMProperties();

  /**
   * Gets the JVM Options set.
   *
   * @return the JVM set.
   */
  public Set<String> getJVMOptions();

  /**
   * Specifies whether an option has been declared or not.
   * Note that even if this option has a prefix the prefix should be
   * specified along with this option's name.
   *
   * @return true if options is declared, false if not
   */
  public boolean isOptionSet(String optionName);

  /**
   * Get the installer mode.
   *
   * @return the operation mode type
   */
  public OperationModeType getOperationModeType();
  
  /**
   * Get the installer option prefix.
   *
   * @return installer option prefix
   */
  public String getOptionPrefix();
  
  /**
   * Indicates if the option or variable was passed as a command line argument
   * @param inputName the option or variable name we're trying to test
   * @return true if the option or variable was given on the command line
   */
  public boolean passedAsCmdLine(String inputName);

  
  
  /**
   * Returns a String representation of the specified variable;
   * If the specified variable is not a String, null will be returned. 
   * @param name
   * @return String object
   */
  public String getStringValue(String name);
  
  /**
   * get the options that are presented in the command line.  An example output would be:
   *  -debug
   *  -gui
   *  -J-Xmx512m
   * @return String set for the command line options
   */
  public Set<String> getCommandLineOptions();
  
  /**
   * get the variables that are presented in the command line.  An example output would be:
   *  ORACLE_HOME=/oracle/common
   *  ORACLE_BASE=/paas/app/oracle
   * @return String set for the command line variables
   */
  public Set<String> getCommandLineVariables();
  
  /**
   * Validates that all mandatory variables have been set. If any variables
   * have not been set, then Inputs will perform a search for the variables
   * in the usual manner.
   * 
   * @return true if all mandatory variables have been set, false if not
   */
  public boolean validateMandatoryVariables();

  /**
   * Unsets the variable.
   *
   * @param name name of the variable
   */
  public void unsetVariable(String name);
  
  /**
   * get the invalid arguments that exist in the command line parameter.
   * an example output can be: "invalidCommand".
   * @return a list of invalid arguments.
   */
  public List<String> getInvalidArgs();
}
