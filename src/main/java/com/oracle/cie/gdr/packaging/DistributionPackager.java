package com.oracle.cie.gdr.packaging;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.common.util.FileCopy;
import com.oracle.cie.gdr.ComponentLoader;
import com.oracle.cie.gdr.ComponentTarget;
import com.oracle.cie.gdr.DistributionLoader;
import com.oracle.cie.gdr.DistributionLoaderFactory;
import com.oracle.cie.gdr.FileTarget;
import com.oracle.cie.gdr.MetaDataHome;
import com.oracle.cie.gdr.Mode;
import com.oracle.cie.gdr.dao.cmn.Reference;
import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.dao.ftr.FeatureSet;
import com.oracle.cie.gdr.dao.lbm.LabelMap;
import com.oracle.cie.gdr.dao.pai.PatchAttachmentInfo;
import com.oracle.cie.gdr.dao.pai.PatchInfo;
import com.oracle.cie.gdr.helpers.ComponentHelper;
import com.oracle.cie.gdr.helpers.FeatureSetHelper;
import com.oracle.cie.gdr.helpers.InstallerInfoHelper;
import com.oracle.cie.gdr.helpers.LabelMapHelper;
import com.oracle.cie.gdr.helpers.PatchAttachmentInfoHelper;
import com.oracle.cie.gdr.utils.GdrException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

/**
 * Packages a distribution into a ship home: its definition, feature sets and components in ship
 * home structure, the files of each component target in the data file named by the target's
 * source, and the patches to attach with it.
 */
public class DistributionPackager extends CommonPackager
{
    private final DistributionLoader _distributionLoader;
    private final ComponentLoader _componentLoader;

    public DistributionPackager(MetaDataHome metaDataHome, Reference distributionReference, Set<Integer> platforms,
                                Set<Integer> locales, Map<String, String> variableMap)
        throws IOException, DataHandlerException, GdrException
    {
        super(metaDataHome, platforms, locales, variableMap);
        _distributionLoader = DistributionLoaderFactory.getDistributionLoader(metaDataHome, distributionReference.getName(),
                                                                              distributionReference.getVersion());
        LabelMap labelMap = metaDataHome.isShiphome() ? null
            : LabelMapHelper.getInstance().getLabelMap(metaDataHome.getGdrMetaDataHome());
        _componentLoader = new ComponentLoader(metaDataHome, getServiceHolder(), Mode.PACKAGE_SHIPHOME,
                                               _distributionLoader.getFeatureSets(), null, labelMap);
    }

    @Override
    public Map<FeatureSet, Collection<Component>> getComponentsMap()
    {
        return _componentLoader.getComponentsMap();
    }

    @Override
    public void saveShiphomeMetadata(File dir) throws GdrException, DataHandlerException, IOException
    {
        Collection<Component> components = getComponents();
        for (Component component : components)
        {
            File dataFilesDir = new File(ComponentHelper.getInstance().getComponentArchiveDir(dir, component.getName(), component.getVersion()),
                                         ComponentHelper.getDataFilesDir());
            for (ComponentTarget target : component.getComponentTargets())
            {
                saveDataFile(new File(dataFilesDir, target.getSource()), target.getFileTargets());
            }
        }
        _distributionLoader.saveDistribution(new File(dir, "distributions"));
        _distributionLoader.getFeatureLoader().saveFeatures(new File(dir, FeatureSetHelper.getInstance().getPath()));
        ComponentHelper.getInstance().saveComponentsInShipHomeStructure(dir, true, components);

        String name = _distributionLoader.getDistributionName();
        String version = _distributionLoader.getDistributionVersion();
        File gdrHome = getMetaDataHome().getGdrMetaDataHome();
        PatchAttachmentInfoHelper patchHelper = PatchAttachmentInfoHelper.getInstance();
        if (patchHelper.distributionContainsPatches(gdrHome, name, version))
        {
            List<PatchInfo> patchInfos = patchHelper.getPatchInfos(getServiceHolder().getRepositoryService(), gdrHome, dir, name, version,
                                                                   new LinkedHashSet<Component>(components));
            if (!patchInfos.isEmpty())
            {
                PatchAttachmentInfo info = new PatchAttachmentInfo();
                info.setPatchInfos(patchInfos);
                File file = patchHelper.getPatchAttachmentInfoFile(dir);
                file.getParentFile().mkdirs();
                patchHelper.save(info, file);
            }
        }
    }

    /**
     * Writes the files of the targets into a jar, each under its destination.
     */
    private static void saveDataFile(File dataFile, List<FileTarget> fileTargets) throws IOException
    {
        dataFile.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(dataFile); JarOutputStream jar = new JarOutputStream(out))
        {
            Set<String> names = new LinkedHashSet<String>();
            for (FileTarget target : fileTargets)
            {
                File source = target.getSource() != null ? new File(target.getSource()) : null;
                if (target.isFile() && source != null && source.isFile() && names.add(target.getDest()))
                {
                    jar.putNextEntry(new JarEntry(target.getDest()));
                    Files.copy(source.toPath(), jar);
                    jar.closeEntry();
                }
            }
        }
    }

    /**
     * Copies the installer info of the meta-data home, if it has one, into the ship home.
     */
    @Override
    public void updateInstallerInfo(File dir) throws DataHandlerException, IOException
    {
        String path = InstallerInfoHelper.getInstance().getPath() + File.separator + InstallerInfoHelper.INSTALLER_INFO + ".xml";
        File info = new File(getMetaDataHome().getGdrMetaDataHome(), path);
        if (info.isFile())
        {
            FileCopy.copy(info, new File(dir, path), true);
        }
    }
}
