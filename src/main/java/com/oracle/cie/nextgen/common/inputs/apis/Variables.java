package com.oracle.cie.nextgen.common.inputs.apis;

import com.oracle.cie.nextgen.common.inputs.enums.OperationModeType;
import com.oracle.cie.nextgen.common.inputs.impl.InputHandlerException;

import java.util.Map;
import java.util.Set;

/**
 * This is the interface for a variables handler. Variables can be declared in
 * command line, or as environment variables, or in an ini file. Or variable
 * values can also be set programmatically through Variables#setVariable and
 * Variables#setVariables.
 */
public interface Variables
{
  /**
   * Process custom Variables from the command line into the Variables instance.
   *
   * @param args map containing variables to process and its corresponding values
   * @param ignoreInvalidArgs true not to report unknown variable names as errors
   *
   * @return true if variables were correctly set, false if not.
   */
  public boolean processCommandLine(Map<String, String> args, boolean ignoreInvalidArgs)
    throws InputHandlerException;
  
  /**
   * Process custom Variables from the command line into the Variables instance.
   * @param args map containing variables to process and its corresponding values
   * @param ignoreInvalidArgs true not to report unknown variable names as errors
   * @param isHelp true when help was requested: the variables are loaded but not checked
   * @return true if variables were correctly set, false if not.
   * @throws InputHandlerException
   */
  public boolean processCommandLine(Map<String, String> args, boolean ignoreInvalidArgs, boolean isHelp)
    throws InputHandlerException;
  
  /**
   * Set the variable value.
   * <p>
   * @param name the variable name
   * @param value the variable value
   * <p>
   * The implementation may perform the toString() to convert
   * object to string.
   *
   * @return true if variable was correctly set; false if not.
   */
  public boolean setVariable(String name, Object value);

  /**
   * Set the variable values.
   * <p>
   * @param variables map containing variable name and variable value
   *
   * @return true if variables were correctly set; false if not.
   */
  public boolean setVariables(Map<String, Object> variables);

  /**
   * Update the variable values. This operation is transactional.
   * <p>
   * @param name the variable name
   * @param value the variable value
   *
   * @return true if variable names map to a variable 
   *      and no exception not thrown by validator occurred.
   */
  public boolean updateVariable(String name, String value);

  /**
   * Update the variable values. This operation is transactional.
   * <p>
   * @param variables map containing variable name and variable value
   *
   * @return true if variable names map to a variable
   *      and no exception not thrown by validator occurred.
   */
  public boolean updateVariables(Map<String, String> variables);

  /**
   * Retrieve the Error Messages.
   * If there are no error messages, an empty Set will be returned.
   *
   * @return Set containing the error message
   */
  public Set<String> getErrorMessages();

  /**
   * Gets the Variable by name.
   * @param name the variable name
   * @return Returns the Variable object
   */
  public Variable getVariable(String name);

  /**
   * Gets all the valid variables, which correspond
   * to our predefined set of variables.
   *
   * @return Returns the valid Variables map by variable name
   */
  public Map<String, Variable> getValidVariables();

  /**
   * Gets the installer-defined variables
   *
   * @return a Map of String, Variable objects
   */
  public Map<String, Variable> getInstallerVariables();

  /**
   * Gets the product-defined variables
   *
   * @return a Map of String, Variable objects
   */
  public Map<String, Variable> getProductVariables();

  /**
   * Gets the component-defined variables
   *
   * @return a Map of String, Variable objects
   */
  public Map<String, Variable> getComponentVariables();

  /**
   * Validates that all mandatory variables have been set. If any variables
   * have not been set, then Inputs will perform a search for the variables
   * in the usual manner.
   * 
   * @return true if all mandatory variables have been set; false if not.
   */
  public boolean validateMandatoryVariables(OperationModeType mode);

  /**
   * Fetches the help details for the variables supported
   * by the plugin
   * @return variable name/description is mapped
   */
  public Map<String, String> getHelpDetails();

  /**
   * Unsets the variable. 
   *
   * @param name name of the variable
   */
  public void unsetVariable(String name);
}
