/*
 * Provides the product support with id "default": it names its resource bundles, offers the
 * "rolling" and "parallel" patch plans with localized descriptions, reports the default product
 * type, and lists the binary, clone-home and image-home patch actions. Most of the logic is in
 * validatePatchSession, which runs the inherited checks and then checks, in order, the patch
 * location, every subdirectory of the patch base directory, the image file, and, when image
 * creation is on, the number of home targets. isSupportedTopology returns false for any input.
 */
package com.oracle.glcm.patch.auto.product;

import com.oracle.cie.common.util.StringUtil;
import com.oracle.glcm.patch.auto.OPatchAutoCommand;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoHelper;
import com.oracle.glcm.patch.auto.OPatchAutoOption;
import com.oracle.glcm.patch.auto.OPatchAutoOptions;
import com.oracle.glcm.patch.auto.action.BinaryPatchAction;
import com.oracle.glcm.patch.auto.action.CloneHomePatchAction;
import com.oracle.glcm.patch.auto.action.ImageHomePatchAction;
import com.oracle.glcm.patch.auto.action.PatchAction;
import com.oracle.glcm.patch.auto.credential.CredentialManager;
import com.oracle.glcm.patch.auto.session.PatchSession;
import com.oracle.glcm.patch.auto.session.PatchTarget;

import java.io.File;
import java.io.FileFilter;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import oracle.opatchauto.core.binary.SessionPatches;

/**
 * Default implementation of {@link ProductSupport}.
 */
public class DefaultProductSupport extends CommonProductSupport {

    public String getId() {
        return "default";
    }

    public Set<String> getResourceBundles() {
        // A LinkedHashSet keeps insertion order, so callers see the bundles in the order they are
        // added.
        Set<String> bundles = new LinkedHashSet<String>();
        bundles.add("resources/opatchauto-actions/opatchauto-actions");
        bundles.add("resources/opatchauto-actions/messages");
        return bundles;
    }

    public String getProductDisplayName() {
        return OPatchAutoHelper.getLocalizedString("DefaultProductSupport.display.name", new Object[0]);
    }

    public Set<String> getPatchPlans() {
        Set<String> patchPlans = new LinkedHashSet<String>();
        patchPlans.add("rolling");
        patchPlans.add("parallel");
        return patchPlans;
    }

    @Override
    public String getPatchPlanDescription(String patchPlan) {
        // Any other plan name, including null (since "rolling".equals(null) is false), falls
        // through to the superclass.
        if ("rolling".equals(patchPlan)) {
            return OPatchAutoHelper.getLocalizedString("DefaultProductSupport.rolling.patch.plan.description",
                    new Object[0]);
        }
        else if ("parallel".equals(patchPlan)) {
            return OPatchAutoHelper.getLocalizedString("DefaultProductSupport.parallel.patch.plan.description",
                    new Object[0]);
        }
        return super.getPatchPlanDescription(patchPlan);
    }

    protected Set<ProductType> loadProductTypes() {
        Set<ProductType> productTypes = new LinkedHashSet<ProductType>();
        productTypes.add(ProductSupportManager.getDefaultProductType());
        return productTypes;
    }

    @Override
    public void validatePatchSession(PatchSession patchSession) throws OPatchAutoException {
        // The inherited checks run first, so their failures are reported before any check below.
        super.validatePatchSession(patchSession);
        OPatchAutoOption patchLocationOption = patchSession.getOptions().getOption("patch.location");
        // An unset patch location is skipped, not rejected; only a value that is given is
        // validated and then tested as a patch.
        if (patchLocationOption.hasValue()) {
            patchLocationOption.validate();
            if (!SessionPatches.isPatchValid(patchLocationOption.getValue())) {
                throw new OPatchAutoException("70018", new Object[]{patchLocationOption.getValue()});
            }
        }
        OPatchAutoOption phBaseDirOption = patchSession.getOptions().getOption("patch.base.directory");
        if (phBaseDirOption.hasValue()) {
            phBaseDirOption.validate();
            File phBaseDir = new File(phBaseDirOption.getValue());
            // Only subdirectories count as patches; plain files in the base directory are ignored.
            File[] patchDirs = phBaseDir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    return pathname.isDirectory();
                }
            });
            // listFiles returns null when the path is not a readable directory, so a missing base
            // directory and one with no subdirectories both raise 70019.
            if (patchDirs == null || patchDirs.length < 1) {
                throw new OPatchAutoException("70019", new Object[]{phBaseDir});
            }
            // The loop stops at the first invalid patch directory, so only that one is reported,
            // and listFiles gives no fixed order.
            for (File patchDir : patchDirs) {
                if (!SessionPatches.isPatchValid(patchDir.getAbsolutePath())) {
                    throw new OPatchAutoException("70020", new Object[]{patchDir});
                }
            }
        }

        String imageLocation = patchSession.getImageLocation();
        if (!StringUtil.isNullOrEmpty(imageLocation, true) && !patchSession.isCreateImageEnabled()) {
            // check only if image location is not empty unless create image is enabled
            File imageLocationFile = new File(imageLocation);
            // Existence is tested before isFile, so a missing path raises 70022 while an existing
            // directory raises 70021.
            if (!imageLocationFile.exists()) {
                throw new OPatchAutoException("70022", new Object[]{imageLocation});
            }
            if (!imageLocationFile.isFile()) {
                throw new OPatchAutoException("70021", new Object[]{imageLocation});
            }
        }

        if (patchSession.isCreateImageEnabled()) {
            Set<PatchTarget> defaultPatchTargets = patchSession.getPatchPlanManager().getPatchTargets(
                    "default");

            // keep only home targets
            Iterator<PatchTarget> it = defaultPatchTargets.iterator();
            while (it.hasNext()) {
                if (!it.next().isHome()) {
                    it.remove();
                }
            }

            // For example, two home targets plus one non-home target leave a size of 2 and raise
            // 70023; zero or one home target passes.
            if (defaultPatchTargets.size() > 1) {
                throw new OPatchAutoException("70023", new Object[0]);
            }
        }
    }

    public boolean isSupportedTopology(File topologyFile, OPatchAutoOptions options, CredentialManager credentialManager)
            throws OPatchAutoException {
        return false;
    }

    public Set<Class<? extends PatchAction>> getPatchActions(OPatchAutoCommand command, OPatchAutoOptions options) {
        // A HashSet gives no fixed order for the returned action classes.
        Set<Class<? extends PatchAction>> actions = new HashSet<Class<? extends PatchAction>>();
        actions.add(BinaryPatchAction.class);
        actions.add(CloneHomePatchAction.class);
        actions.add(ImageHomePatchAction.class);

        return actions;
    }

    /**
     * Builds a new one-element set on each call, holding the same default product type that
     * loadProductTypes uses.
     */
    public Set<ProductType> getExternalOPatchAutoProductTypes() {
        Set<ProductType> productTypes = new LinkedHashSet<ProductType>();
        productTypes.add(ProductSupportManager.getDefaultProductType());
        return productTypes;
    }

}
