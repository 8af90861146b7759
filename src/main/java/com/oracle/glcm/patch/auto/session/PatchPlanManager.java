/*
 * Picks and checks the patch plan, finds the targets of a product support, and runs the actions.
 * execute groups the targets by host. The parallel plan gives all hosts to one pass; any other
 * plan runs a full pass per host and stops at the first host that fails. Each pass walks the
 * offline goals in order. It keeps the actions that fit the goal and the session's rollback or
 * analyze mode and sorts them by weight. It then starts one thread per host with required targets
 * and joins them all before the next action.
 */
package com.oracle.glcm.patch.auto.session;

import com.oracle.cie.common.util.reporting.Reporting;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoHelper;
import com.oracle.glcm.patch.auto.action.LocalPatchActionRunner;
import com.oracle.glcm.patch.auto.action.PatchAction;
import com.oracle.glcm.patch.auto.action.PatchActionResult;
import com.oracle.glcm.patch.auto.action.PatchActionRunner;
import com.oracle.glcm.patch.auto.action.RemotePatchActionRunner;
import com.oracle.glcm.patch.auto.lifecycle.Goal;
import com.oracle.glcm.patch.auto.lifecycle.OfflinePhase;
import com.oracle.glcm.patch.auto.product.ProductSupport;
import com.oracle.glcm.patch.auto.product.ProductSupportManager;
import com.oracle.glcm.patch.auto.topology.Host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The patch plan of a run and its targets. The "rolling" plan patches one host after the other;
 * "parallel" runs each action on all hosts at once.
 */
public class PatchPlanManager {

  private final ProductSupportManager _productSupportManager;
  private final Set<PatchTarget> _patchTargets;
  private final String _patchPlan;

  public PatchPlanManager(ProductSupportManager productSupportManager, Set<PatchTarget> patchTargets, String patchPlan)
      throws OPatchAutoException {
    _productSupportManager = productSupportManager;
    _patchTargets = patchTargets;
    for (ProductSupport productSupport : productSupportManager.getProductSupports()) {
      // With no plan given, the first plan of the first product support is taken, and each later
      // support must list it too. A first support with no plans makes next() throw
      // NoSuchElementException.
      if (patchPlan == null) {
        patchPlan = productSupport.getPatchPlans().iterator().next();
      }
      if (!productSupport.getPatchPlans().contains(patchPlan)) {
        throw new OPatchAutoException("68010", patchPlan, productSupport.getPatchPlans());
      }
    }
    _patchPlan = patchPlan;
  }

  public String getPatchPlan() {
    return _patchPlan;
  }

  /**
   * @return a new set of the targets of the product support.
   */
  public Set<PatchTarget> getPatchTargets(String productSupportId) {
    Set<PatchTarget> patchTargets = new LinkedHashSet<PatchTarget>();
    for (ProductSupport productSupport : _productSupportManager.getProductSupports()) {
      if (productSupport.getId().equals(productSupportId)) {
        for (PatchTarget patchTarget : _patchTargets) {
          if (productSupport.getProductTypes().contains(patchTarget.getProductType())) {
            patchTargets.add(patchTarget);
          }
        }
      }
    }
    return patchTargets;
  }

  /**
   * Runs the actions goal by goal on the targets that require them and reports each result.
   * 
   * @return false when an action failed on a target; the run stops after that action.
   */
  public boolean execute(MutablePatchSession patchSession, List<PatchAction> actions) throws OPatchAutoException {
    Map<Host, Set<PatchTarget>> hostTargets = new LinkedHashMap<Host, Set<PatchTarget>>();
    for (PatchTarget patchTarget : _patchTargets) {
      // Hosts keep the order in which their first target appears, which is the order the rolling
      // plan patches them.
      hostTargets.computeIfAbsent(patchTarget.getHost(), h -> new LinkedHashSet<PatchTarget>()).add(patchTarget);
    }
    if ("parallel".equals(_patchPlan)) {
      return execute(patchSession, actions, hostTargets);
    }
    for (Map.Entry<Host, Set<PatchTarget>> entry : hostTargets.entrySet()) {
      if (!execute(patchSession, actions, Collections.singletonMap(entry.getKey(), entry.getValue()))) {
        return false;
      }
    }
    return true;
  }

  private boolean execute(MutablePatchSession patchSession, List<PatchAction> actions,
                          Map<Host, Set<PatchTarget>> hostTargets) throws OPatchAutoException {
    // Goals run in declaration order, binary_patching before finalize_binary_patching. The
    // session's current goal is set before any action of that goal runs.
    for (final Goal goal : OfflinePhase.Goal.values()) {
      patchSession.setCurrentGoal(goal);
      List<PatchAction> goalActions = new ArrayList<PatchAction>();
      for (PatchAction action : actions) {
        if (action.getGoals().contains(goal) && (!patchSession.isRollback() || action.isRollbackSupported())
            && (!patchSession.isAnalyze() || action.isAnalyzeSupported())) {
          goalActions.add(action);
        }
      }
      // List.sort is stable, so actions of equal weight keep the order of actions. Example: A, B,
      // C weighing 100, 50 and 100 run as B, A, C.
      goalActions.sort(Comparator.comparingInt(a -> a.getOrderingWeight(goal)));
      for (PatchAction action : goalActions) {
        Map<PatchActionRunner, Thread> runners = new LinkedHashMap<PatchActionRunner, Thread>();
        for (Map.Entry<Host, Set<PatchTarget>> entry : hostTargets.entrySet()) {
          Set<PatchTarget> required = getRequiredTargets(action, entry.getKey(), entry.getValue());
          if (!required.isEmpty()) {
            // hostTargets.size() > 1 is true only under the parallel plan with two or more hosts,
            // since the host-by-host path passes a one-entry map.
            PatchActionRunner runner = entry.getKey().isRemote()
                ? new RemotePatchActionRunner(action, required, entry.getKey(), false, hostTargets.size() > 1)
                : new LocalPatchActionRunner(action, required);
            runners.put(runner, new Thread(runner));
          }
        }
        // All threads start before any join, so the hosts run the action at the same time; the
        // joins below go in host order.
        runners.values().forEach(Thread::start);
        boolean failed = false;
        for (Map.Entry<PatchActionRunner, Thread> runner : runners.entrySet()) {
          try {
            runner.getValue().join();
          } catch (InterruptedException e) {
            throw new OPatchAutoException("68011", e, action.getDisplayName());
          }
          for (Map.Entry<PatchTarget, PatchActionResult> result : runner.getKey().getPatchActionResults().entrySet()) {
            PatchActionResult actionResult = result.getValue();
            // Every result is reported, success or failure, so all hosts' outcomes for this action
            // show even when one failed.
            failed |= actionResult.isFailure();
            Reporting.report(actionResult.isFailure()
                ? OPatchAutoHelper.getLocalizedString("OPatchAuto.action.failed", action.getDisplayName(),
                    result.getKey(), actionResult.getThrowable().getMessage())
                : OPatchAutoHelper.getLocalizedString("OPatchAuto.action.succeeded", action.getDisplayName(),
                    result.getKey()));
          }
        }
        // A failure ends the pass only after the action has finished on every host; later actions
        // and goals do not run.
        if (failed) {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Asks the action on the targets' own host unless it decides that here.
   */
  private Set<PatchTarget> getRequiredTargets(PatchAction action, Host host, Set<PatchTarget> patchTargets)
      throws OPatchAutoException {
    Set<PatchTarget> required = new LinkedHashSet<PatchTarget>();
    for (PatchTarget patchTarget : patchTargets) {
      // The action's product type names are compared with the string of each target's type.
      if (action.getSupportedProductTypes().contains(patchTarget.getProductType().getType())) {
        required.add(patchTarget);
      }
    }
    // A remote host is asked through a check run of the remote runner, called directly in this
    // thread, unless the action decides locally.
    if (host.isRemote() && !action.isActionRequiredLocalOnly()) {
      RemotePatchActionRunner check = new RemotePatchActionRunner(action, required, host, true, false);
      check.run();
      for (PatchActionResult result : check.getPatchActionResults().values()) {
        if (result.isFailure()) {
          // A failed check throws and ends the whole run, unlike a failed action, which makes
          // execute return false.
          throw new OPatchAutoException(result.getThrowable().getMessage(), result.getThrowable());
        }
      }
      // Only targets the check returned a result for are kept.
      required.retainAll(check.getPatchActionResults().keySet());
    } else {
      for (Iterator<PatchTarget> it = required.iterator(); it.hasNext();) {
        if (!action.isActionRequired(it.next())) {
          it.remove();
        }
      }
    }
    return required;
  }
}
