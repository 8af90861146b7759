package com.oracle.cie.gdr.helpers;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.common.dao.DataHandlerHelper;
import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.gdr.dao.cmn.Reference;
import com.oracle.cie.gdr.dao.ftr.ComponentReference;
import com.oracle.cie.gdr.dao.ftr.FeatureSet;
import com.oracle.cie.gdr.dao.nfo.InstallerComponentInfo;
import com.oracle.cie.gdr.dao.nfo.InstallerDistributionInfo;
import com.oracle.cie.gdr.dao.nfo.InstallerInfo;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Helper for the installer info of a shiphome (info/installer-info.xml): distribution, then
 * feature-set, then component elements, each with name and version; a component tells whether it
 * was packaged and its disk.
 */
public class InstallerInfoHelper extends DaoHelper<InstallerInfo>
{
  public static final String NAMESPACE = "http://xmlns.oracle.com/cie/gdr/nfo";
  public static final String INSTALLER_INFO = "installer-info";
  public static final String INSTALLER_INFO_DIR = "info";

  private static final InstallerInfoHelper _instance = new InstallerInfoHelper();

  public static InstallerInfoHelper getInstance()
  {
    return _instance;
  }

  private InstallerInfoHelper()
  {
    super(InstallerInfo.class);
  }

  public String getNamespace()
  {
    return NAMESPACE;
  }

  public String getRootElement()
  {
    return INSTALLER_INFO;
  }

  public String getPath()
  {
    return INSTALLER_INFO_DIR;
  }

  public InstallerInfo getInstallerInfo(File file) throws IOException, DataHandlerException
  {
    return getRootWrapper(file);
  }

  /**
   * @return the info of the named distribution, null if the installer info has none.
   */
  public InstallerDistributionInfo getInstallerDistributionInfo(InstallerInfo installerInfo, String name, String version)
  {
    return find(installerInfo.getDistributions(), name, version);
  }

  /**
   * @return the info of the component in the feature set of the distribution, null if none.
   */
  public InstallerComponentInfo getInstallerComponentInfo(InstallerDistributionInfo distributionInfo, FeatureSet featureSet,
                                                          ComponentReference ref)
  {
    Reference featureInfo = find(distributionInfo.getFeatureSets(), featureSet.getName(), featureSet.getVersion());
    return featureInfo == null ? null : find(getComponentInfos(featureInfo), ref.getName(), ref.getVersion());
  }

  /**
   * Sets the packaged flag and disk of the base's components from those of the extra info; the
   * distributions, feature sets and components the base lacks are added to it.
   */
  public void mergeInstallerInfoPackagingStates(InstallerInfo base, InstallerInfo extra)
  {
    for(InstallerDistributionInfo extraDistribution : extra.getDistributions())
    {
      Reference baseDistribution = merge(base.getDataHandler(), "distribution", base.getDistributions(), extraDistribution);
      if(baseDistribution == extraDistribution)
      {
        continue;
      }
      for(Reference extraFeature : extraDistribution.getFeatureSets())
      {
        Reference baseFeature = merge(baseDistribution.getDataHandler(), "feature-set",
                                      ((InstallerDistributionInfo) baseDistribution).getFeatureSets(), extraFeature);
        if(baseFeature == extraFeature)
        {
          continue;
        }
        for(InstallerComponentInfo extraComponent : getComponentInfos(extraFeature))
        {
          Reference baseComponent = merge(baseFeature.getDataHandler(), "component", getComponentInfos(baseFeature), extraComponent);
          baseComponent.getDataHandler().setAttributeValue("packaged", extraComponent.getDataHandler().getAttributeValue("packaged"));
          baseComponent.getDataHandler().setAttributeValue("disk", extraComponent.getDataHandler().getAttributeValue("disk"));
        }
      }
    }
  }

  /**
   * @return the matching base element, else the extra element, whose copy is then added to the
   * base container.
   */
  private <R extends Reference> Reference merge(IDataHandler container, String element, List<R> baseItems, Reference extraItem)
  {
    Reference baseItem = find(baseItems, extraItem.getName(), extraItem.getVersion());
    if(baseItem == null)
    {
      container.addComplexValue(element, extraItem.getDataHandler().copy());
      return extraItem;
    }
    return baseItem;
  }

  private List<InstallerComponentInfo> getComponentInfos(Reference featureInfo)
  {
    return DataHandlerHelper.getWrapperList(featureInfo.getDataHandler(), "component", InstallerComponentInfo.class);
  }

  private static <R extends Reference> R find(List<R> items, String name, String version)
  {
    for(R item : items)
    {
      if(name.equals(item.getName()) && version.equals(item.getVersion()))
      {
        return item;
      }
    }
    return null;
  }
}
