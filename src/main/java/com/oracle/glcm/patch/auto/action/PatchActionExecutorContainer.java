/*
 * Carries in one serializable object what a run of one action on another host needs. That includes
 * the goal, the targets, the topology, the action's name, the command, and session flags such as
 * analyze, out-of-place patching and imaging. It also holds a temporary location and the remote
 * path the results go to. The action adds its own string parameters while it prepares the remote
 * host and reads them back when it sets up the session there. The cleanup set collects remote
 * paths to remove once the run is over.
 */
package com.oracle.glcm.patch.auto.action;

import com.oracle.glcm.patch.auto.OPatchAutoCommand;
import com.oracle.glcm.patch.auto.lifecycle.Goal;
import com.oracle.glcm.patch.auto.session.PatchTarget;
import com.oracle.glcm.patch.auto.topology.Topology;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Everything a run of one action on a remote host needs: the action, goal, targets and session
 * settings, the parameters the action adds, and where to write the results.
 */
public class PatchActionExecutorContainer implements Serializable {

  private String _tempLocation;
  private Goal _goal;
  private Set<PatchTarget> _patchTargets;
  private Topology _topology;
  /**
   * The action travels by class name, not as an object.
   */
  private String _actionName;
  private OPatchAutoCommand _command;
  private boolean _analyze;
  private boolean _parallel;
  private boolean _required;
  private boolean _outOfPlacePatchingEnabled;
  private boolean _createImageEnabled;
  private boolean _applyImageEnabled;
  private String _results;
  /**
   * Insertion-ordered. Adding a key twice keeps the later value at the key's first position.
   */
  private final Map<String, String> _parameters = new LinkedHashMap<String, String>();
  private final Set<String> _cleanupPaths = new LinkedHashSet<String>();

  public String getTempLocation() {
    return _tempLocation;
  }

  public void setTempLocation(String tempLocation) {
    _tempLocation = tempLocation;
  }

  public Goal getGoal() {
    return _goal;
  }

  public void setGoal(Goal goal) {
    _goal = goal;
  }

  public Set<PatchTarget> getPatchTargets() {
    return _patchTargets;
  }

  public void setPatchTargets(Set<PatchTarget> patchTargets) {
    // Copies into a new LinkedHashSet, so the order is kept and later changes to the caller's set
    // do not reach the container. A null set throws NullPointerException here.
    _patchTargets = new LinkedHashSet<PatchTarget>(patchTargets);
  }

  public Topology getTopology() {
    return _topology;
  }

  public void setTopology(Topology topology) {
    _topology = topology;
  }

  public String getActionName() {
    return _actionName;
  }

  public void setActionName(String actionName) {
    _actionName = actionName;
  }

  public OPatchAutoCommand getCommand() {
    return _command;
  }

  public void setCommand(OPatchAutoCommand command) {
    _command = command;
  }

  public boolean isAnalyze() {
    return _analyze;
  }

  public void setAnalyze(boolean analyze) {
    _analyze = analyze;
  }

  public void setParallel(boolean parallel) {
    _parallel = parallel;
  }

  /**
   * @return true when the remote run only asks whether the targets require the action.
   */
  public boolean isRequired() {
    return _required;
  }

  public void setRequired(boolean required) {
    _required = required;
  }

  public boolean isOutOfPlacePatchingEnabled() {
    return _outOfPlacePatchingEnabled;
  }

  public void setOutOfPlacePatchingEnabled(boolean outOfPlacePatchingEnabled) {
    _outOfPlacePatchingEnabled = outOfPlacePatchingEnabled;
  }

  public boolean isCreateImageEnabled() {
    return _createImageEnabled;
  }

  public void setCreateImageEnabled(boolean createImageEnabled) {
    _createImageEnabled = createImageEnabled;
  }

  public boolean isApplyImageEnabled() {
    return _applyImageEnabled;
  }

  public void setApplyImageEnabled(boolean applyImageEnabled) {
    _applyImageEnabled = applyImageEnabled;
  }

  /**
   * @return the remote path the results are written to.
   */
  public String getResults() {
    return _results;
  }

  public void setResults(String results) {
    _results = results;
  }

  public void addPatchActionParameter(String key, String value) {
    _parameters.put(key, value);
  }

  /**
   * Returns null for a key never added. Any value present is a String, though the return type is
   * Object.
   */
  public Object getPatchActionParameterValue(String key) {
    return _parameters.get(key);
  }

  /**
   * @return the remote paths removed after the run.
   */
  public Set<String> getCleanupPaths() {
    // The live set is returned, not a copy, so callers add paths by adding to it.
    return _cleanupPaths;
  }
}
