/*
 * Holds a patching run's fixed parts: the command, the options, the product support manager, the
 * topology and a plan manager that is built once in the constructor. Every switch and patch detail
 * is read from or written to a named option, so these values are not cached here. The current goal
 * is the only field that changes after construction. Accessors turn option failures into unchecked
 * exceptions, while the constructor and setPatchInfo pass the checked OPatchAutoException on.
 */
package com.oracle.glcm.patch.auto.session;

import com.oracle.glcm.patch.auto.OPatchAutoCommand;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoOptions;
import com.oracle.glcm.patch.auto.lifecycle.Goal;
import com.oracle.glcm.patch.auto.product.ProductSupportManager;
import com.oracle.glcm.patch.auto.topology.Topology;
import com.oracle.glcm.patch.auto.topology.TopologyFactory;

/**
 * A patch session read from the options of the run, with one target per product type of each
 * home and instance of the topology.
 */
public class PatchSessionImpl implements MutablePatchSession {

  private final OPatchAutoCommand _command;
  private final OPatchAutoOptions _options;
  private final ProductSupportManager _productSupportManager;
  private final Topology _topology;
  private final PatchPlanManager _patchPlanManager;
  private Goal _currentGoal;

  public PatchSessionImpl(OPatchAutoCommand command, ProductSupportManager productSupportManager, Topology topology)
      throws OPatchAutoException {
    _command = command;
    _productSupportManager = productSupportManager;
    // Options come from the product support manager's getOptions rather than as an argument, so
    // the session reads through whatever object the manager returned at construction.
    _options = productSupportManager.getOptions();
    _topology = topology;
    // Plan targets are derived from the topology and paired with the "plan" option's value; a
    // failing option lookup throws OPatchAutoException out of the constructor.
    _patchPlanManager = new PatchPlanManager(productSupportManager, TopologyFactory.getPatchTargets(topology),
        _options.getOption("plan").getValue());
  }

  public OPatchAutoCommand getCommand() {
    return _command;
  }

  public OPatchAutoOptions getOptions() {
    return _options;
  }

  public ProductSupportManager getProductSupportManager() {
    return _productSupportManager;
  }

  public PatchPlanManager getPatchPlanManager() {
    return _patchPlanManager;
  }

  public Topology getTopology() {
    return _topology;
  }

  /**
   * Null until setCurrentGoal is first called.
   */
  public Goal getCurrentGoal() {
    return _currentGoal;
  }

  public void setCurrentGoal(Goal goal) {
    _currentGoal = goal;
  }

  /**
   * Rollback depends only on the command, not on any option.
   */
  public boolean isRollback() {
    return _command == OPatchAutoCommand.rollback;
  }

  public boolean isAnalyze() {
    return isSwitchEnabled("analyze");
  }

  public boolean isOutOfPlacePatchingEnabled() {
    return isSwitchEnabled("out.of.place");
  }

  public boolean isCreateImageEnabled() {
    return isSwitchEnabled("create.image");
  }

  public boolean isApplyImageEnabled() {
    return isSwitchEnabled("apply.image");
  }

  public String getImageLocation() {
    return getValue("image.location");
  }

  public void setImageLocation(String imageLocation) {
    setValue("image.location", imageLocation);
  }

  public String getPatchLocation() {
    return getValue("patch.location");
  }

  public String getPatchBaseDirectory() {
    return getValue("patch.base.directory");
  }

  public String getPatchId() {
    return getValue("id");
  }

  /**
   * Writes the three options in order; if a later write throws, the earlier ones stay changed, and
   * the checked exception reaches the caller unwrapped.
   */
  public void setPatchInfo(String patchLocation, String patchBaseDirectory, String patchId) throws OPatchAutoException {
    _options.getOption("patch.location").setValue(patchLocation);
    _options.getOption("patch.base.directory").setValue(patchBaseDirectory);
    _options.getOption("id").setValue(patchId);
  }

  /**
   * Boolean.parseBoolean is true only for "true" in any case, so a null value or text such as
   * "yes" or "1" reads as off.
   */
  private boolean isSwitchEnabled(String key) {
    return Boolean.parseBoolean(getValue(key));
  }

  /**
   * Wraps the checked exception in IllegalArgumentException so the getters keep their throws-free
   * signatures; an unknown key surfaces this way.
   */
  private String getValue(String key) {
    try {
      return _options.getOption(key).getValue();
    } catch (OPatchAutoException e) {
      throw new IllegalArgumentException(e.getMessage(), e);
    }
  }

  private void setValue(String key, String value) {
    try {
      _options.getOption(key).setValue(value);
    } catch (OPatchAutoException e) {
      throw new IllegalArgumentException(e.getMessage(), e);
    }
  }
}
