/*
 * Builds one patchDeploy.xml for a patch by walking the carb entries of a patch artifact
 * definition and keeping only those whose patched artifact matches a changed component by name and
 * base version. For each kept entry it fetches the carb and reads the deploy file inside it, or
 * generates a default one in the destination. It then folds that file into a single merged deploy
 * artifact. In the merged result the backport note and readme lists are combined, the instance
 * shutdown flag becomes Y when any contributing deploy asks for it or leaves it blank, and config
 * actions are tagged with their component and appended. The uptime option is narrowed to the most
 * restrictive value through a rank table. Callers get the shared instance from getInstance and
 * call mergePatchDeploys, which sets the uid and base bug and saves the merged file.
 */
package com.oracle.cie.gdr.carbdiff;

import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.dependency.mgmt.Artifact;
import com.oracle.cie.dependency.mgmt.impl.VersionImpl;
import com.oracle.cie.gdr.dao.cmn.Reference;
import com.oracle.cie.gdr.dao.pad.ArtifactInfoOverride;
import com.oracle.cie.gdr.dao.pad.PatchArtifactDefinition;
import com.oracle.cie.gdr.utils.GdrException;
import com.oracle.cie.rest.Repository;
import com.oracle.cie.rest.RestHandler;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import oracle.glcm.opatch.common.api.PatchConfigAction;
import oracle.glcm.opatch.common.api.PatchDeployArtifact;
import oracle.glcm.opatch.common.api.PatchMetadataLoadingException;
import oracle.glcm.opatch.common.api.PatchMetadataWritingException;
import oracle.glcm.opatch.common.helpers.PatchDeployHelper;
import oracle.glcm.opatch.common.impl.PatchDeployArtifactImpl;

/**
 * Holds no state besides the singleton, so all merge state lives in the locals of one
 * mergePatchDeploys call.
 */
public class PatchDeployProcessor {

    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static PatchDeployProcessor _patchDeployProcessor = new PatchDeployProcessor();
    
    /**
     * Private so callers can only reach the instance through getInstance.
     */
    private PatchDeployProcessor() {
        
    }
    
    public static PatchDeployProcessor getInstance() {
        return _patchDeployProcessor;
    }
    
    /**
     * Generates patchDeploy.xml file for the patch by merging patch deploy file provided by each component.
     */
    public File mergePatchDeploys(PatchArtifactDefinition pad, String baseBug, List<Repository> remoteRepositories,
            Set<Reference> changedComponents, RestHandler restHandler, File destination, String uid)
            throws GdrException {
        // mergedPatchDeploy stays null until the first changed carb yields a deploy file, and that
        // null test both picks the seed branch below and decides whether the method returns null.
        File patchDeploy = null;
        PatchDeployArtifact mergedPatchDeploy = null;
        PatchDeployArtifact singlePatchDeploy = null;
        try {
            // Entries are visited in the order the definition returns them, and the first included
            // one seeds the merged lists, so this order sets where each component's notes appear.
            for (ArtifactInfoOverride artifactInfo : pad.getCarbInfos()) {
                boolean isChanged = false;
                // Resolves the patched artifact under the "carb" type, and its name and version
                // are what get compared with the changed components.
                Artifact patchedArtifact = artifactInfo.getPatchedArtifact().getArtifact("carb");
                // With a null or empty changedComponents, isChanged stays false for every entry,
                // nothing is merged, and the method returns null.
                if (changedComponents != null) {
                    for (Reference componentRef : changedComponents) {
                        // Both checks must hold: for example, a component with the right name but
                        // a different base version is skipped.
                        if (patchedArtifact.getName().equals(componentRef.getName())
                                && patchedArtifact.getVersion().getBaseVersion()
                                        .equals(componentRef.getVersion())) {
                            isChanged = true;
                            break;
                        }
                    }
                }
                if (!isChanged) {
                    continue;
                }
                File patchedArtifactFile = restHandler.retrieveArtifact(patchedArtifact,
                        remoteRepositories, true);
                // A carb that carries no deploy file of its own falls back to a default file
                // generated in the destination directory.
                patchDeploy = CarbDiffUtils
                        .getPatchDeployFromCarb(patchedArtifactFile);
                if (patchDeploy == null) {
                    try {
                        patchDeploy = PatchDeployHelper.getInstance()
                                .generateDefault(destination);
                    } catch (PatchMetadataLoadingException
                            | PatchMetadataWritingException e) {
                        // This throw sits inside the outer try, so the outer catch wraps this
                        // GdrException in a second one.
                        throw new GdrException(e);
                    }
                }
                if (patchDeploy != null) {
                    // Loads the deploy file from disk so that its notes, readmes, shutdown flag,
                    // actions and uptime option can be read.
                    singlePatchDeploy = new PatchDeployArtifactImpl(
                            patchDeploy.getAbsolutePath());
                    if (mergedPatchDeploy == null) {
                        // The merged artifact starts from a null path and takes only the pieces
                        // copied below, so a first deploy with empty lists leaves the merged lists
                        // unset.
                        mergedPatchDeploy = new PatchDeployArtifactImpl(null);
                        if ((singlePatchDeploy.getBackportPatchNotes() != null)
                                && (singlePatchDeploy.getBackportPatchNotes()
                                        .getBackportPatchNote() != null)
                                && (!singlePatchDeploy
                                        .getBackportPatchNotes()
                                        .getBackportPatchNote().isEmpty())) {
                            mergedPatchDeploy
                                    .setBackportPatchNotes(singlePatchDeploy
                                            .getBackportPatchNotes());
                        }

                        if ((singlePatchDeploy.getBackportReadmePostinstall() != null)
                                && (singlePatchDeploy
                                        .getBackportReadmePostinstall()
                                        .getBackportReadmePostinstall() != null)
                                && (!singlePatchDeploy
                                        .getBackportReadmePostinstall()
                                        .getBackportReadmePostinstall()
                                        .isEmpty())) {
                            mergedPatchDeploy
                                    .setBackportReadmePostinstall(singlePatchDeploy
                                            .getBackportReadmePostinstall());
                        }

                        if ((singlePatchDeploy.getBackportReadmePreinstall() != null)
                                && (singlePatchDeploy
                                        .getBackportReadmePreinstall()
                                        .getBackportReadmePreinstall() != null)
                                && (!singlePatchDeploy
                                        .getBackportReadmePreinstall()
                                        .getBackportReadmePreinstall().isEmpty())) {
                            mergedPatchDeploy
                                    .setBackportReadmePreinstall(singlePatchDeploy
                                            .getBackportReadmePreinstall());
                        }
                        // The seed starts at N, and the shutdown check that runs after this branch
                        // can raise it to Y even for this first deploy.
                        mergedPatchDeploy.setInstanceShutdown("N");
                    } else {
                        // For later deploys, lists are appended when both sides have them, and
                        // adopted from the single deploy when only it has them. Unlike the seed
                        // branch, an empty list is adopted here.
                        if ((mergedPatchDeploy.getBackportPatchNotes() != null)
                                && (mergedPatchDeploy.getBackportPatchNotes()
                                        .getBackportPatchNote() != null)
                                && (singlePatchDeploy.getBackportPatchNotes() != null)
                                && (singlePatchDeploy.getBackportPatchNotes()
                                        .getBackportPatchNote() != null)) {
                            merge(mergedPatchDeploy.getBackportPatchNotes()
                                    .getBackportPatchNote(),
                                    singlePatchDeploy.getBackportPatchNotes()
                                            .getBackportPatchNote());
                        } else if ((singlePatchDeploy
                                .getBackportPatchNotes() != null)
                                && (singlePatchDeploy.getBackportPatchNotes()
                                        .getBackportPatchNote() != null)) {
                            mergedPatchDeploy
                                    .setBackportPatchNotes(singlePatchDeploy
                                            .getBackportPatchNotes());
                        }

                        if ((mergedPatchDeploy.getBackportReadmePostinstall() != null)
                                && (mergedPatchDeploy
                                        .getBackportReadmePostinstall()
                                        .getBackportReadmePostinstall() != null)
                                && (singlePatchDeploy
                                        .getBackportReadmePostinstall() != null)
                                && (singlePatchDeploy
                                        .getBackportReadmePostinstall()
                                        .getBackportReadmePostinstall() != null)) {
                            merge(mergedPatchDeploy
                                    .getBackportReadmePostinstall()
                                    .getBackportReadmePostinstall(),
                                    singlePatchDeploy
                                            .getBackportReadmePostinstall()
                                            .getBackportReadmePostinstall());
                        } else if ((singlePatchDeploy
                                .getBackportReadmePostinstall() != null)
                                && (singlePatchDeploy
                                        .getBackportReadmePostinstall()
                                        .getBackportReadmePostinstall() != null)) {
                            mergedPatchDeploy
                                    .setBackportReadmePostinstall(singlePatchDeploy
                                            .getBackportReadmePostinstall());
                        }

                        if ((mergedPatchDeploy.getBackportReadmePreinstall() != null)
                                && (mergedPatchDeploy
                                        .getBackportReadmePreinstall()
                                        .getBackportReadmePreinstall() != null)
                                && (singlePatchDeploy
                                        .getBackportReadmePreinstall() != null)
                                && (singlePatchDeploy
                                        .getBackportReadmePreinstall()
                                        .getBackportReadmePreinstall() != null)) {
                            merge(mergedPatchDeploy
                                    .getBackportReadmePreinstall()
                                    .getBackportReadmePreinstall(),
                                    singlePatchDeploy
                                            .getBackportReadmePreinstall()
                                            .getBackportReadmePreinstall());
                        } else if ((singlePatchDeploy
                                .getBackportReadmePreinstall() != null)
                                && (singlePatchDeploy
                                        .getBackportReadmePreinstall()
                                        .getBackportReadmePreinstall() != null)) {
                            mergedPatchDeploy
                                    .setBackportReadmePreinstall(singlePatchDeploy
                                            .getBackportReadmePreinstall());
                        }
                    }

                    // A blank or Y flag forces Y, and nothing sets N after seeding, so one such
                    // deploy decides the result: for example, flags N, blank and N give Y.
                    if (StringUtil.isNullOrEmpty(singlePatchDeploy
                            .getInstanceShutdown())
                            || singlePatchDeploy.getInstanceShutdown()
                                    .equalsIgnoreCase("Y")) {
                        mergedPatchDeploy.setInstanceShutdown("Y");
                    }

                    // When a deploy has config actions, the uptime option comes only from those
                    // actions and its own deploy-level option is ignored.
                    if ((singlePatchDeploy.getPatchConfigAction() != null)
                            && !singlePatchDeploy.getPatchConfigAction()
                                    .isEmpty()) {
                        for (PatchConfigAction action : singlePatchDeploy
                                .getPatchConfigAction()) {

                        	// Each action is tagged with the artifact id and base version of its
                        	// component, so actions from different carbs stay distinguishable in
                        	// the merged file.
                        	action.setComponentName(artifactInfo.getPatchedArtifact().getArtifactId());
                        	action.setComponentVersion(new VersionImpl(artifactInfo.getPatchedArtifact().getVersion()).getBaseVersion());

                            // Each action can only make an uptime option already set more
                            // restrictive, whichever deploy set it.
                            if (!StringUtil.isNullOrEmpty(mergedPatchDeploy
                                    .getPatchUptimeOption())) {
                                // Narrows the option already held against this action's option.
                                // For example, FMW_ONLINE followed by FMW_ROLLING_SESSION gives
                                // FMW_ROLLING_SESSION.
                                mergedPatchDeploy
                                        .setPatchUptimeOption(getMoreRestrictve(
                                                mergedPatchDeploy
                                                        .getPatchUptimeOption(),
                                                action.getPatchUptimeOption()));
                            } else {
                                // The first option is stored as it stands, even if unrecognised,
                                // and a later narrowing then turns an unrecognised stored value
                                // into NONE.
                                mergedPatchDeploy
                                        .setPatchUptimeOption(action
                                                .getPatchUptimeOption());
                            }
                            // Actions are appended in encounter order: carb order first, then each
                            // deploy's action order.
                            mergedPatchDeploy.getPatchConfigAction().add(action);
                        }
                        // Skips the deploy-level uptime handling below, which applies only to
                        // deploys without actions.
                        continue;
                    }
                    // The first non-empty deploy-level option is taken as it stands, and later
                    // ones are narrowed against it.
                    if (StringUtil.isNullOrEmpty(mergedPatchDeploy
                            .getPatchUptimeOption())) {
                        mergedPatchDeploy
                                .setPatchUptimeOption(singlePatchDeploy
                                        .getPatchUptimeOption());
                    } else {
                        mergedPatchDeploy
                                .setPatchUptimeOption(getMoreRestrictve(
                                        mergedPatchDeploy
                                                .getPatchUptimeOption(),
                                        singlePatchDeploy
                                                .getPatchUptimeOption()));
                    }
                }
            }
            // Reached when no entry was changed or no deploy file was produced, so callers must
            // handle a null result.
            if (mergedPatchDeploy == null) {
                return null;
            }
            // The uid and base bug given by the caller replace whatever the component deploy files
            // held for these fields.
            mergedPatchDeploy.setUpid(uid);
            mergedPatchDeploy.setPatchId(baseBug);
            // The output name is fixed, so the merged file always lands as patchDeploy.xml inside
            // destination, the same directory where defaults are generated.
            File mergedPatchDeployFile = new File(destination,
                "patchDeploy.xml");
            mergedPatchDeploy.save(mergedPatchDeployFile.getAbsolutePath());
            return mergedPatchDeployFile;
        } catch (Exception anyException) {
            // Every failure, including retrieval, parsing, saving and runtime errors, reaches the
            // caller as a GdrException.
            throw new GdrException(anyException);
        }
    }

    /**
     * Appends in place to the merged artifact's own collection, so duplicates are handled however
     * that collection's addAll handles them.
     */
    private void merge(Collection<String> baseValues, Collection<String> valuesToAppend) {
        baseValues.addAll(valuesToAppend);
    }
    
    /**
     * Higher rank means less restrictive: NONE 0, FMW_ROLLING_SESSION 1, FMW_ROLLING_ORACLE_HOME
     * 2, FMW_ONLINE 3. Null and any other string, including a different letter case, rank -1.
     */
    private int getPrecedenceOrder(String patchUptimeOption) {
        int precedenceOrder = -1;

        if (patchUptimeOption == null) {
            precedenceOrder = -1;
        } else if (patchUptimeOption.equals("NONE")) {
            precedenceOrder = 0;
        } else if (patchUptimeOption.equals("FMW_ROLLING_SESSION")) {
            precedenceOrder = 1;
        } else if (patchUptimeOption.equals("FMW_ROLLING_ORACLE_HOME")) {
            precedenceOrder = 2;
        } else if (patchUptimeOption.equals("FMW_ONLINE")) {
            precedenceOrder = 3;
        } else {
            precedenceOrder = -1;
        }

        return precedenceOrder;
    }
    
    /**
     * Returns the option with the lower rank. For example, FMW_ONLINE (3) and FMW_ROLLING_SESSION
     * (1) give FMW_ROLLING_SESSION, and equal ranks return the first argument. A null or
     * unrecognised first argument always yields "NONE". A null or empty second argument yields the
     * first. Any other unrecognised second argument ranks -1 and is therefore returned as it stands.
     */
    private String getMoreRestrictve(String patchUptimeOption1, String patchUptimeOption2) {

        // For example, ("custom", "FMW_ONLINE") returns NONE, because only the first argument's
        // rank is checked here.
        if (getPrecedenceOrder(patchUptimeOption1) == -1) {
            return "NONE";
        } else if (StringUtil.isNullOrEmpty(patchUptimeOption2)) {
            return patchUptimeOption1;
        } else if (getPrecedenceOrder(patchUptimeOption1) > getPrecedenceOrder(patchUptimeOption2)) {
            return patchUptimeOption2;
        } else if (getPrecedenceOrder(patchUptimeOption1) < getPrecedenceOrder(patchUptimeOption2)) {
            return patchUptimeOption1;
        } else {
            return patchUptimeOption1;
        }
    }
}
