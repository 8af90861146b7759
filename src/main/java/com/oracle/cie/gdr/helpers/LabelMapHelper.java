package com.oracle.cie.gdr.helpers;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.gdr.dao.cmn.Reference;
import com.oracle.cie.gdr.dao.ftr.ComponentReference;
import com.oracle.cie.gdr.dao.lbm.ComponentMapping;
import com.oracle.cie.gdr.dao.lbm.LabelMap;
import com.oracle.cie.gdr.dao.lbm.LabelMapReference;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Helper for the label map (&lt;metadata home&gt;/labelmap/label-map.xml), which tells the top
 * level directories of a label that hold the base definition or extensions of each component.
 */
public class LabelMapHelper extends DaoHelper<LabelMap>
{
  private static final Logger _log = Logger.getLogger(LabelMapHelper.class.getName());

  public static final String NAMESPACE = "http://xmlns.oracle.com/cie/gdr/lbm";
  public static final String LABEL_MAP = "label-map";
  public static final String LABEL_MAP_DIR = "labelmap";
  public static final String LABEL_MAP_FILE = LABEL_MAP + ".xml";

  private static LabelMapHelper _instance = null;

  private ClassLoader _classLoader;

  public static LabelMapHelper getInstance()
  {
    if(_instance == null)
    {
      _instance = new LabelMapHelper(null);
    }
    return _instance;
  }

  public static LabelMapHelper getInstance(ClassLoader classLoader)
  {
    return classLoader == null ? getInstance() : new LabelMapHelper(classLoader);
  }

  private LabelMapHelper(ClassLoader classLoader)
  {
    super(LabelMap.class);
    _classLoader = classLoader;
  }

  public String getNamespace()
  {
    return NAMESPACE;
  }

  public String getRootElement()
  {
    return LABEL_MAP;
  }

  public String getPath()
  {
    return LABEL_MAP_DIR;
  }

  @Override
  public ClassLoader getClassLoader()
  {
    return _classLoader != null ? _classLoader : super.getClassLoader();
  }

  /**
   * The label map location is set to the file read.
   */
  @Override
  public LabelMap getRootWrapper(File file) throws IOException, DataHandlerException
  {
    LabelMap labelMap = super.getRootWrapper(file);
    labelMap.setLabelMapLocation(file);
    return labelMap;
  }

  /**
   * @return the label map found in the layers of the metadata home, null when it has none.
   */
  public LabelMap getLabelMap(File gdrMetaDataHome) throws IOException, DataHandlerException
  {
    File file;
    try
    {
      file = getFileLocatorService(gdrMetaDataHome).getFile(getPath(), LABEL_MAP_FILE);
    }
    catch(FileNotFoundException e)
    {
      _log.log(Level.FINE, "No label map in " + gdrMetaDataHome, e);
      return null;
    }
    return getRootWrapper(file);
  }

  /**
   * @return a label map with one mapping of the top level directory holding the given components.
   */
  public LabelMap createLabelMap(String series, String topLevelDir, Collection<? extends Reference> componentReferences)
  {
    LabelMap labelMap = getRootWrapper();
    ComponentMapping mapping = new ComponentMapping(labelMap.getDataHandler().addComplexValue("mapping"));
    mapping.setSeries(series);
    mapping.setTopLevelDir(topLevelDir);
    if(componentReferences != null)
    {
      for(Reference ref : componentReferences)
      {
        LabelMapReference labelMapReference = new LabelMapReference(create("component"));
        labelMapReference.setName(ref.getName());
        labelMapReference.setVersion(ref.getVersion());
        mapping.addComponent(labelMapReference);
      }
    }
    return labelMap;
  }

  /**
   * @return the mappings that hold the component, in document order.
   */
  public Collection<ComponentMapping> getMappingsForComponent(LabelMap labelMap, ComponentReference ref)
  {
    Collection<ComponentMapping> mappings = new ArrayList<ComponentMapping>();
    for(ComponentMapping mapping : labelMap.getMappings())
    {
      if(getLabelMapReference(mapping, ref) != null)
      {
        mappings.add(mapping);
      }
    }
    return mappings;
  }

  /**
   * @return the first of the mappings for the same series, top level directory and kind, null if
   * none.
   */
  public ComponentMapping getMatchingComponentMapping(ComponentMapping mapping, List<ComponentMapping> mappings)
  {
    for(ComponentMapping candidate : mappings)
    {
      if(Objects.equals(mapping.getSeries(), candidate.getSeries()) && Objects.equals(mapping.getTopLevelDir(), candidate.getTopLevelDir())
         && mapping.isExtension() == candidate.isExtension())
      {
        return candidate;
      }
    }
    return null;
  }

  /**
   * @return the reference of the mapping for the component: same name, and same version unless
   * the reference has none; null if none.
   */
  public LabelMapReference getLabelMapReference(ComponentMapping mapping, ComponentReference ref)
  {
    for(LabelMapReference labelMapReference : mapping.getComponents())
    {
      if(ref.getName().equals(labelMapReference.getName())
         && (StringUtil.isNullOrEmpty(labelMapReference.getVersion(), true) || labelMapReference.getVersion().equals(ref.getVersion())))
      {
        return labelMapReference;
      }
    }
    return null;
  }

  /**
   * @return the top level directories under the source home that hold the base definition of the
   * component, null when the label map has none.
   */
  public Collection<File> getBaseTopLevelDir(File srchome, LabelMap labelMap, ComponentReference ref)
  {
    Collection<File> dirs = getTopLevelDirs(srchome, labelMap, ref, false);
    return dirs.isEmpty() ? null : dirs;
  }

  /**
   * @return the top level directories under the source home that hold extensions of the
   * component, empty when there are none.
   */
  public Collection<File> getExtensionTopLevelDirs(File srchome, LabelMap labelMap, ComponentReference ref)
  {
    return getTopLevelDirs(srchome, labelMap, ref, true);
  }

  private Collection<File> getTopLevelDirs(File srchome, LabelMap labelMap, ComponentReference ref, boolean extension)
  {
    Collection<File> dirs = new ArrayList<File>();
    for(ComponentMapping mapping : getMappingsForComponent(labelMap, ref))
    {
      if(mapping.isExtension() == extension)
      {
        dirs.add(new File(srchome, mapping.getTopLevelDir()));
      }
    }
    return dirs;
  }
}
