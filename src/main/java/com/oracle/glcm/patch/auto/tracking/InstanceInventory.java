package com.oracle.glcm.patch.auto.tracking;

import com.oracle.cie.common.util.Delete;
import com.oracle.cie.common.util.TempFileHandler;
import com.oracle.cie.remote.RemoteConnectionHandler;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoHelper;
import com.oracle.glcm.patch.auto.action.PatchActionResult;
import com.oracle.glcm.patch.auto.lifecycle.Phase;
import com.oracle.glcm.patch.auto.topology.Instance;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.logging.Logger;

import oracle.glcm.opatch.common.api.BasePatchFactory;
import oracle.glcm.opatch.common.api.DomainConfigInventory;
import oracle.glcm.opatch.common.api.DomainConfigInventory.PhaseType;
import oracle.glcm.opatch.common.api.DomainConfigInventory.Status;
import oracle.glcm.opatch.common.api.DomainInventoryUpdatingException;
import oracle.glcm.opatch.common.api.Patch;
import oracle.glcm.opatch.common.api.PatchConfigAction;
import oracle.glcm.opatch.common.api.PatchDeployArtifact;
import oracle.glcm.opatch.common.api.PatchFactory;
import oracle.glcm.opatch.common.api.PatchType;
import oracle.glcm.opatch.common.helpers.PatchHelper;

/**
 * Patch inventory management for an instance (patch delta and uptime options).
 */
public class InstanceInventory {

  private static final Logger _log = Logger.getLogger(InstanceInventory.class.getName());
  /**
   * Shared by every InstanceInventory. It is created on the first remote fetch and deleted by
   * cleanup().
   */
  private static File _tempDir = null;
  private Instance _instance = null;
  /**
   * Cached after the first successful load. Excluded from serialization.
   */
  private transient DomainConfigInventory _domainConfigInventory = null;

  public InstanceInventory(Instance instance) {
    if (instance == null) {
      // A null instance is rejected, because every method dereferences it.
      throw new IllegalArgumentException("68144");
    }
    _instance = instance;
  }

  public Instance getInstance() {
    return _instance;
  }

  /**
   * @param phase
   * @return The list of patches that are to be applied for the given phase.
   */
  public List<Patch> getInstancePatchDelta(Phase phase) throws OPatchAutoException {
    return getInstancePatchDelta(phase, null);
  }

  /**
   * @param phase
   * @param currentPatches
   * @return The list of patches that are to be applied for the given phase.
   * @throws OPatchAutoException
   */
  public List<Patch> getInstancePatchDelta(Phase phase, List<Patch> currentPatches) throws OPatchAutoException {
    List<Patch> instancePatchDelta = null;
    // phase must not be null, since getPhaseType calls methods on it.
    PhaseType phaseType = getPhaseType(phase);
    // An unsupported phase yields an empty list, never null.
    if (phaseType != null) {
      instancePatchDelta = new ArrayList<Patch>();
      List<Patch> ohPatches = getPatchesInHome();
      if (currentPatches != null) {
        // Each given patch is expanded into singleton patches. Each one is appended unless an
        // equal patch is already in the home list.
        for (Patch currentPatch : currentPatches) {
          for (Patch patch : PatchHelper.getAllPatches(currentPatch, PatchType.SINGLETON_PATCH).values()) {
            if (!ohPatches.contains(patch)) {
              ohPatches.add(patch);
            }
          }
        }
      }

      try {
        // A null inventory means a remote instance has no inventory file. In that case every patch
        // counts as part of the delta.
        DomainConfigInventory dci = getDomainConfigInventory();
        if (dci != null) {
          instancePatchDelta.addAll(dci.getDelta(ohPatches, phaseType));
        } else {
          instancePatchDelta.addAll(ohPatches);
        }
      } catch (Exception e) {
        throw new OPatchAutoException("68104", e, new Object[] { getInstance().getDisplayLocation() });
      } finally {
        // Runs after every delta computation, even on failure, and deletes the shared temp
        // directory.
        cleanup();
      }
    }
    return instancePatchDelta == null ? new ArrayList<Patch>() : instancePatchDelta;
  }

  /**
   * @return the domain config inventory object for the instance.
   */
  public DomainConfigInventory getDomainConfigInventory() throws OPatchAutoException {
    // Only the first successful call loads the inventory. Later calls reuse it.
    if (_domainConfigInventory == null) {
      try {
        String domainLocation = null;
        String dciDirPath = PatchHelper.getDomainConfigInventoryDirLocation(getInstance().getLocation());
        if (getInstance().getHost().isRemote()) {
          RemoteConnectionHandler handler = OPatchAutoHelper.getRemoteConnectionManager()
              .getRemoteConnectionHandler(getInstance().getHost());
          String dciFilePath = PatchHelper.getPatchConfigInventoryFileLocation(getInstance().getLocation());
          // Only the inventory file's existence is checked, but the whole inventory directory is
          // copied. If the file is absent, domainLocation stays null and this method returns null.
          if (handler.exists(dciFilePath)) {
            if (_tempDir == null) {
              _tempDir = TempFileHandler.getTempFolder("opatchauto", ".dci", false);
            }
            // Each remote fetch gets its own subfolder under the shared temp directory.
            File tempDomain = TempFileHandler.getTempFolder("opatchauto", ".dci", false, _tempDir);
            _log.info("Getting domain config inventory from remote instance " + getInstance().getDisplayLocation());
            handler.get(dciDirPath, new File(PatchHelper.getDomainConfigInventoryDirLocation(tempDomain
                .getAbsolutePath())));
            domainLocation = tempDomain.getAbsolutePath();
          }
        } else {
          _log.info("Getting domain config inventory from local instance " + getInstance().getDisplayLocation());
          domainLocation = getInstance().getLocation();
        }

        if (domainLocation != null) {
          _domainConfigInventory = BasePatchFactory.instance().getDomainConfigInventory(domainLocation);
        }

      } catch (Throwable t) {
        throw new OPatchAutoException("68105", t, new Object[] { getInstance().getDisplayLocation() });
      }
    }
    // Make sure the inventory holds entries for all patches in the home.
    try {
      if (_domainConfigInventory != null) {
        // This runs on every call, not only on the first load, so patches added to the home since
        // then also get entries. It lists the home's patches again each time.
        _domainConfigInventory.createPatchEntries(getPatchesInHome());

      }
    } catch (DomainInventoryUpdatingException e) {
      throw new OPatchAutoException("68105", e, new Object[] { getInstance().getDisplayLocation() });
    }
    return _domainConfigInventory;
  }

  /**
   * Returns a list of Patch objects representing all the patches in the home of the Instance at
   * the time that this call was made.
   * 
   * @return the patches in the home associated with the instance
   * @throws OPatchAutoException
   */
  public List<Patch> getPatchesInHome() throws OPatchAutoException {
    List<Patch> homePatches = null;
    try {
      if (getInstance().getHost().isRemote()) {
        _log.info("Getting patches in remote home " + getInstance().getHome().getDisplayLocation());
        homePatches = new ArrayList<Patch>();

        RemoteConnectionHandler handler = OPatchAutoHelper.getRemoteConnectionManager()
            .getRemoteConnectionHandler(getInstance().getHost());
        // On a remote host, each entry name in this directory is used as a patch id. If the
        // directory is missing, the result is an empty list.
        String oneOffsDir = PatchHelper.getOneoffsDirectoryPath(getInstance().getHome().getLocation());

        List<String> dirs = null;
        if (handler.exists(oneOffsDir)) {
          dirs = handler.ls(oneOffsDir);

          if (dirs != null && !dirs.isEmpty()) {
            PatchFactory patchFactory = BasePatchFactory.instance();

            // copy remote patches to a local cache directory
            File remotePatchesCache = new File(OPatchAutoHelper.getOPatchAutoHome(),
                "inventory/opatchauto/remote-patches");
            for (String patchId : dirs) {
              // check session cache first
              Patch patch = PatchHelper.getCachedPatch(patchId);
              if (patch == null) {
                // if not in cache, create and cache it
                File localPatchDir = new File(remotePatchesCache, patchId);
                // An existing local copy is reused as is. The cache is keyed only by patch id, so
                // the same id from two hosts shares one copy.
                if (!localPatchDir.exists()) {
                  handler.get(oneOffsDir + "/" + patchId, localPatchDir);
                }
                patch = patchFactory.createPatch(localPatchDir.getAbsolutePath());
                PatchHelper.cachePatch(patch);
              }
              homePatches.add(patch);
            }
          }
        }
      } else {
        _log.info("Getting patches in local home " + getInstance().getHome().getDisplayLocation());
        homePatches = PatchHelper.getPatchesInOH(getInstance().getHome().getLocation());
      }
    } catch (Exception e) {
      throw new OPatchAutoException("68145", e, new Object[] { getInstance().getHome().getDisplayLocation() });
    }
    _log.info("Found patches " + PatchHelper.getPatchIds(homePatches) + " in home "
        + getInstance().getHome().getDisplayLocation());
    return homePatches;
  }

  /**
   * Updates an Instance's DomainConfigInventory with the passed in result upon performing patching
   * actions.
   * 
   * @param phase The patch action phase
   * @param result The result of the patch action
   * @throws OPatchAutoException
   */
  public void updateDeltaPatchActionStatus(Phase phase, PatchActionResult result)
      throws OPatchAutoException {
    PhaseType phaseType = getPhaseType(phase);
    if (phaseType != null) {
      // we can only get diff and update status on the local machine.
      if (getInstance().getHost().isRemote()) {
        _log.severe("Updates to the delta patch action status is only supported locally."
            + "  An attempt was made to update instance " + getInstance()
            + " on host " + getInstance().getHost());
        throw new OPatchAutoException("68146");
      }

      // The delta is read before any status is written, so it lists the patches pending at the
      // start of this call.
      List<Patch> instancePatchDelta = getInstancePatchDelta(phase);
      DomainConfigInventory domainConfigInventory = getDomainConfigInventory();
      // A null result records INITIAL.
      Status status = getStatus(result);

      // Update the delta patches for the phase
      for (Patch patch : instancePatchDelta) {
        Map<PhaseType, List<PatchConfigAction>> phaseActions = new HashMap<PhaseType, List<PatchConfigAction>>();

        // group the patch's config actions by phase
        List<PatchDeployArtifact> patchDeploys = patch.getPatchDeployArtifacts();
        if (patchDeploys != null && !patchDeploys.isEmpty()) {
          for (PatchDeployArtifact patchDeploy : patchDeploys) {
            List<PatchConfigAction> patchConfigActions = patchDeploy.getPatchConfigAction();
            if (patchConfigActions != null && !patchConfigActions.isEmpty()) {
              for (PatchConfigAction patchConfigAction : patchConfigActions) {
                List<String> categories = patchConfigAction.getCategory();
                for (String category : categories) {
                  // The category must match a PhaseType name regardless of case; for example,
                  // "online" maps to ONLINE. Any other text throws IllegalArgumentException
                  // outside the try below, so it is not wrapped. A null category list throws
                  // NullPointerException.
                  PhaseType p = PhaseType.valueOf(category.toUpperCase(Locale.ROOT));
                  List<PatchConfigAction> a = phaseActions.get(p);
                  if (a == null) {
                    a = new ArrayList<PatchConfigAction>();
                    phaseActions.put(p, a);
                  }
                  a.add(patchConfigAction);
                }
              }
            }
          }
        }

        try {
          // Patches with actions for this phase have each action updated. Otherwise a single
          // update with a null action id records the status for the patch as a whole.
          List<PatchConfigAction> actions = phaseActions.get(phaseType);
          if (actions != null && !actions.isEmpty()) {
            for (PatchConfigAction patchConfigAction : actions) {
              domainConfigInventory.updateActionStatus(patchConfigAction.getId(),
                  patch.getPatchId(), phaseType, status);
            }
          } else {
            domainConfigInventory.updateActionStatus(null, patch.getPatchId(), phaseType, status);
          }
        } catch (Exception e) {
          throw new OPatchAutoException("68147", e, new Object[] { patch.getPatchId(),
              getInstance().getDisplayLocation() });
        }
      }
    }
  }

  /**
   * Returns a map of patch ids and their uptime options for all offline delta patches of the
   * instance, taking the passed in patches into account along with the patches in the home.
   * 
   * @param currentPatches Patches to consider in addition to those installed in the home.
   * @return a map of patch ids and their uptime options for the delta patches.
   * @throws OPatchAutoException
   */
  public Map<String, String> getDeltaPatchUptimeOptions(List<Patch> currentPatches)
      throws OPatchAutoException {
    Map<String, String> uptimeOptions = new HashMap<String, String>();

    // Only the offline phase is considered here.
    List<Patch> instancePatchDelta = getInstancePatchDelta(Phase.offline, currentPatches);
    Map<String, Patch> patches = new LinkedHashMap<String, Patch>();

    for (Patch deltaPatch : instancePatchDelta) {
      // Patches are expanded to singletons and keyed by patch id, so a repeated id keeps one
      // entry.
      patches.putAll(PatchHelper.getAllPatches(deltaPatch, PatchType.SINGLETON_PATCH));
    }

    for (Entry<String, Patch> entry : patches.entrySet()) {
      List<PatchDeployArtifact> patchDeploys = entry.getValue().getPatchDeployArtifacts();
      if ((patchDeploys != null) && !(patchDeploys.isEmpty())) {
        for (PatchDeployArtifact patchDeploy : patchDeploys) {
          // With several deploy artifacts, each put overwrites the last, so the last artifact's
          // uptime option wins.
          uptimeOptions.put(entry.getKey(), patchDeploy.getPatchUptimeOption());
        }
      } else {
        // Patches without deploy artifacts map to null, which HashMap allows.
        uptimeOptions.put(entry.getKey(), null);
      }
    }

    return uptimeOptions;
  }

  private PhaseType getPhaseType(Phase phase) {
    PhaseType phaseType = null;
    // Offline is tested first, so a phase reporting both maps to OFFLINE. Any other phase returns
    // null after logging a warning.
    if (phase.isOffline()) {
      phaseType = PhaseType.OFFLINE;
    } else if (phase.isOnline()) {
      phaseType = PhaseType.ONLINE;
    } else {
      _log.warning("The " + phase + " phase is not supported by the "
          + "instance patch inventory delta processing.");
    }
    return phaseType;
  }

  private Status getStatus(PatchActionResult result) {
    if (result == null) {
      // Any non-null result that is not a failure counts as SUCCESS.
      return Status.INITIAL;
    } else if (result.isFailure()) {
      return Status.FAILURE;
    } else {
      return Status.SUCCESS;
    }
  }

  /**
   * Deletes the whole shared temp directory, for all instances; the next remote fetch makes a new
   * one.
   */
  public static void cleanup() {
    if (_tempDir != null) {
      // Lets delete the temp dir - Cleanup.
      Delete.delete(_tempDir);
      _tempDir = null;
    }
  }
}
