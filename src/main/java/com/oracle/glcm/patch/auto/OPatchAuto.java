/*
 * Runs a patching command from the command line and turns its outcome into an exit status. For
 * "apply" and "rollback", run parses the options, gets the actions and product supports from a
 * ProductSupportManager, and builds the topology and a PatchSessionImpl. It then lets every
 * product support validate the session and report the plan before the plan manager executes the
 * actions. For "action", runAction deserializes a PatchActionExecutorContainer, sends all reports
 * to standard output through a single JacksonReporter, and runs the action with the container's
 * hosts marked local. It then marks them non-local again and serializes the per-target results to
 * the file the container names.
 */
package com.oracle.glcm.patch.auto;

import com.oracle.cie.common.util.reporting.Reporting;
import com.oracle.cie.common.util.reporting.jackson.JacksonReporter;
import com.oracle.glcm.patch.auto.action.PatchAction;
import com.oracle.glcm.patch.auto.action.PatchActionExecutorContainer;
import com.oracle.glcm.patch.auto.action.PatchActionResult;
import com.oracle.glcm.patch.auto.action.PatchActionResultsContainer;
import com.oracle.glcm.patch.auto.credential.CredentialManager;
import com.oracle.glcm.patch.auto.product.ProductSupport;
import com.oracle.glcm.patch.auto.product.ProductSupportManager;
import com.oracle.glcm.patch.auto.session.PatchSessionImpl;
import com.oracle.glcm.patch.auto.session.PatchTarget;
import com.oracle.glcm.patch.auto.topology.Home;
import com.oracle.glcm.patch.auto.topology.Host;
import com.oracle.glcm.patch.auto.topology.HostImpl;
import com.oracle.glcm.patch.auto.topology.Instance;
import com.oracle.glcm.patch.auto.topology.Topology;
import com.oracle.glcm.patch.auto.topology.TopologyFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The start of patching. "apply" and "rollback" patch the homes and instances of the topology that
 * the options name, running the actions of the product supports on each target by the plan, on
 * this host or over SSH. "action" runs one action that another host sent here and writes its results.
 */
public class OPatchAuto {

  /**
   * Any OPatchAutoException from run is reported and becomes exit status 1, the same status run
   * returns when execution fails.
   */
  public static void main(String[] args) {
    int status;
    try {
      status = run(args);
    } catch (OPatchAutoException e) {
      Reporting.report(e.getMessage());
      status = 1;
    }
    System.exit(status);
  }

  /**
   * @return 0 when every action succeeded.
   */
  public static int run(String[] args) throws OPatchAutoException {
    OPatchAutoCommand command = null;
    // Matching is case-sensitive and does not stop early, but enum names are unique, so at most
    // one matches; with no arguments nothing matches and the error lists all commands.
    for (OPatchAutoCommand candidate : OPatchAutoCommand.values()) {
      if (args.length > 0 && candidate.name().equals(args[0])) {
        command = candidate;
      }
    }
    if (command == null) {
      throw new OPatchAutoException("68012", Arrays.toString(OPatchAutoCommand.values()));
    }
    OPatchAutoOptions options = new OPatchAutoOptions();
    // Options start at index 1 because index 0 holds the command.
    options.parse(args, 1);
    OPatchAutoOption logLevel = options.getOption(OPatchAutoOptions.LOG_LEVEL_KEY);
    // Level.parse accepts level names such as FINE as well as numeric values, and setting the root
    // logger affects every logger that inherits from it.
    if (logLevel.hasValue()) {
      Logger.getLogger("").setLevel(Level.parse(logLevel.getValue()));
    }
    // The action branch returns before "home" is made required, so an action run needs no -oh.
    if (command == OPatchAutoCommand.action) {
      return runAction(options);
    }

    // Marking -oh required here means the validate call below fails for apply or rollback when -oh
    // is missing or blank.
    options.getOption("home").setRequired(true);
    ProductSupportManager productSupportManager = new ProductSupportManager(options);
    List<PatchAction> actions = productSupportManager.getPatchActions(command);
    options.validate();
    CredentialManager credentialManager = new CredentialManager();
    if (options.getOption("wallet").hasValue()) {
      credentialManager.setWallet(new File(options.getOption("wallet").getValue()), (char[]) null);
    }
    Topology topology = TopologyFactory.getBasicTopology(options, credentialManager);
    // Product types go to each home first and are then copied from the home to its instances, so
    // every instance receives all the types the product supports added.
    for (Home home : topology.getHomes()) {
      for (ProductSupport productSupport : productSupportManager.getProductSupports()) {
        home.addProductTypes(productSupport.getExternalOPatchAutoProductTypes());
      }
      for (Instance instance : home.getInstances()) {
        instance.addProductTypes(home.getProductTypes());
      }
    }
    PatchSessionImpl session = new PatchSessionImpl(command, productSupportManager, topology);
    // Each product support validates the session before the current plan is read and reported
    // together with that support's description of it.
    for (ProductSupport productSupport : productSupportManager.getProductSupports()) {
      productSupport.validatePatchSession(session);
      String plan = session.getPatchPlanManager().getPatchPlan();
      Reporting.report(OPatchAutoHelper.getLocalizedString("OPatchAuto.patch.plan", plan,
          productSupport.getPatchPlanDescription(plan)));
    }
    // Every action needs the session set before execute receives the list.
    for (PatchAction action : actions) {
      action.setPatchSession(session);
    }
    return session.getPatchPlanManager().execute(session, actions) ? 0 : 1;
  }

  /**
   * Runs the action of the container on its targets, which are on this host, and writes the
   * results where the container says, with its hosts remote again as the host that sent it sees
   * them. The messages reported meanwhile go to the output framed for the host that sent it.
   */
  private static int runAction(OPatchAutoOptions options) throws OPatchAutoException {
    // The container file is the one written by the host that sent the action.
    String containerPath = options.getOption("container").getValue();
    PatchActionExecutorContainer container;
    try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(containerPath))) {
      container = (PatchActionExecutorContainer) in.readObject();
    } catch (IOException | ClassNotFoundException e) {
      throw new OPatchAutoException("68013", e, containerPath);
    }
    JacksonReporter reporter = new JacksonReporter(System.out);
    reporter.setMessageIndicator(OPatchAutoHelper.OPATCHAUTO_REMOTE_MESSAGE_INDICATOR);
    // Clearing the reporters first makes the framed reporter the only receiver of messages during
    // this run.
    Reporting.getReporters().clear();
    Reporting.getReporters().add(reporter);

    // Hosts count as local only while the action runs here; the loop before the results are
    // written sets them back to non-local.
    for (Host host : container.getTopology().getHosts()) {
      ((HostImpl) host).setLocal(true);
    }
    // The container's flags are copied into the options as "true" or "false" before the
    // ProductSupportManager is built from those options.
    options.getOption("analyze").setValue(String.valueOf(container.isAnalyze()));
    options.getOption("out.of.place").setValue(String.valueOf(container.isOutOfPlacePatchingEnabled()));
    options.getOption("create.image").setValue(String.valueOf(container.isCreateImageEnabled()));
    options.getOption("apply.image").setValue(String.valueOf(container.isApplyImageEnabled()));
    ProductSupportManager productSupportManager = new ProductSupportManager(options);
    PatchSessionImpl session = new PatchSessionImpl(container.getCommand(), productSupportManager, container.getTopology());
    session.setCurrentGoal(container.getGoal());
    PatchAction action = productSupportManager.createPatchAction(container.getActionName());
    action.setPatchSession(session);

    // A LinkedHashMap keeps results in the container's target order.
    Map<PatchTarget, PatchActionResult> results = new LinkedHashMap<PatchTarget, PatchActionResult>();
    try {
      action.setupRemoteActionExecutionEnvironment(session, container);
      for (PatchTarget patchTarget : container.getPatchTargets()) {
        // Without the required flag, each target is executed; with it, only targets that need the
        // action get an empty result, so a target that needs nothing has no entry.
        if (!container.isRequired()) {
          Reporting.report(OPatchAutoHelper.getLocalizedString("OPatchAuto.action.running", action.getDisplayName(), patchTarget));
          results.put(patchTarget, action.execute(patchTarget));
        } else if (action.isActionRequired(patchTarget)) {
          results.put(patchTarget, new PatchActionResult());
        }
      }
    } catch (OPatchAutoException e) {
      // putIfAbsent keeps results already gathered; for targets A then B, with A done and B
      // throwing, A keeps its result and B gets the failure, and if the setup call throws, every
      // target gets the failure.
      for (PatchTarget patchTarget : container.getPatchTargets()) {
        results.putIfAbsent(patchTarget, new PatchActionResult(e));
      }
    }
    for (Host host : container.getTopology().getHosts()) {
      ((HostImpl) host).setLocal(false);
    }
    try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(container.getResults()))) {
      out.writeObject(new PatchActionResultsContainer(results));
    } catch (IOException e) {
      throw new OPatchAutoException("68014", e, container.getResults());
    }
    // This returns 0 even when actions failed, because failures travel inside the results file.
    return 0;
  }
}
