/*
 * Gives the actions of a patching run read-only access to that run: the command, the options, the
 * product support and plan managers, the topology and the goal under way. It also exposes the run
 * switches and the patch details that the options carry. The interface declares no setters.
 */
package com.oracle.glcm.patch.auto.session;

import com.oracle.glcm.patch.auto.OPatchAutoCommand;
import com.oracle.glcm.patch.auto.OPatchAutoOptions;
import com.oracle.glcm.patch.auto.lifecycle.Goal;
import com.oracle.glcm.patch.auto.product.ProductSupportManager;
import com.oracle.glcm.patch.auto.topology.Topology;

/**
 * The settings and state of a patching run, as the actions see them.
 */
public interface PatchSession {

  OPatchAutoCommand getCommand();

  OPatchAutoOptions getOptions();

  ProductSupportManager getProductSupportManager();

  PatchPlanManager getPatchPlanManager();

  Topology getTopology();

  Goal getCurrentGoal();

  boolean isRollback();

  boolean isAnalyze();

  boolean isOutOfPlacePatchingEnabled();

  boolean isCreateImageEnabled();

  boolean isApplyImageEnabled();

  String getImageLocation();

  String getPatchLocation();

  String getPatchBaseDirectory();

  String getPatchId();
}
