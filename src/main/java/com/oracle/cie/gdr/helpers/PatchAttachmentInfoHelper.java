/*
 * Decides which patch zips fit a distribution, records each chosen patch's id and components as
 * PatchInfo entries, and copies the zips into a swflib directory beside the stage location.
 * getPatchInfos drives the main path. getPatches collects zips from a configured directory or from
 * the repository, as the distribution info lists them. The private getApplicablePatches extracts
 * each zip into a temporary directory and filters its patches by component references, and the
 * patches that pass become PatchInfo entries. A stopOnFailure flag runs through most steps: when
 * it is false, failures are logged and the patch is skipped rather than ending the run.
 */
package com.oracle.cie.gdr.helpers;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.common.util.Delete;
import com.oracle.cie.common.util.FileCopy;
import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.dependency.mgmt.Artifact;
import com.oracle.cie.dependency.mgmt.DependencyManagementException;
import com.oracle.cie.dependency.mgmt.DependencyManagementFactory;
import com.oracle.cie.gdr.dao.cmn.Reference;
import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.dao.di.DistributionInfo;
import com.oracle.cie.gdr.dao.ftr.ComponentReference;
import com.oracle.cie.gdr.dao.ftr.FeatureSet;
import com.oracle.cie.gdr.dao.pai.PatchAttachmentInfo;
import com.oracle.cie.gdr.dao.pai.PatchInfo;
import com.oracle.cie.gdr.packaging.DistributionPackager;
import com.oracle.cie.gdr.services.RepositoryService;
import com.oracle.cie.gdr.utils.GdrException;
import com.oracle.cie.gdr.utils.OraparamException;
import com.oracle.cie.repository.common.exceptions.RepositoryCommonException;
import com.oracle.cie.rest.RestException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.glcm.opatch.common.api.BasePatchFactory;
import oracle.glcm.opatch.common.api.InvalidPatchMetadataException;
import oracle.glcm.opatch.common.api.Patch;
import oracle.glcm.opatch.common.api.PatchFactory;
import oracle.glcm.opatch.common.api.PatchInventory;
import oracle.glcm.opatch.common.api.PatchMetadataLoadingException;
import oracle.glcm.opatch.common.api.PatchNotFoundException;

/**
 * Helper for reading and generating patch attachment info.
 * 
 */
public class PatchAttachmentInfoHelper extends GdrHelper<PatchAttachmentInfo> {
	
    private static final Logger _log = Logger.getLogger(PatchAttachmentInfo.class.getName());
	
	public static final String NAMESPACE = "http://xmlns.oracle.com/cie/gdr/pai"; 
	/**
	 * Together these fix the metadata layout under a root: info/patch-attachment-info.xml holds
	 * the metadata and swflib holds the copied zips.
	 */
	public static final String PATCH_ATTACHMENT_INFO = "patch-attachment-info";
	public static final String PATCH_ATTACHMENT_INFO_DIR = "info";
	public static final String PATCH_ATTACHMENT_INFO_FILE_NAME = PATCH_ATTACHMENT_INFO + ".xml";
    public static final String PATCH_ATTACHMENTS_DIR = "swflib";
	
	/**
	 * These are names of variables looked up through the repository service's variable resolver;
	 * this class reads STAGER_ARG_PATCH_ATTACHMENTS_LOCATION and STOP_ON_FAILURE.
	 */
	public static final String STAGER_ARG_PATCH_ATTACHMENTS_LOCATION = "PATCH_ATTACHMENTS_LOCATION";
	public static final String MOS_USERNAME = "MOS_USERNAME";
	public static final String MOS_PASSWORD = "MOS_PASSWORD";
	public static final String STOP_ON_FAILURE = "STOP_ON_FAILURE";

	private static PatchAttachmentInfoHelper _instance = null;
	
	/**
	 * Creates one shared helper with a null class loader on the first call and returns that same
	 * object on every later call.
	 */
	public static PatchAttachmentInfoHelper getInstance() {
        if (_instance==null) {
            _instance = new PatchAttachmentInfoHelper(null);
        }
        return _instance;
    }
	
	/**
	 * A null loader falls back to the shared instance; any other loader gets a new helper on each
	 * call, so nothing is cached per loader.
	 */
	public static PatchAttachmentInfoHelper getInstance(ClassLoader classLoader) {
        if(classLoader == null) return getInstance();
        return new PatchAttachmentInfoHelper(classLoader);
    }
	
    protected PatchAttachmentInfoHelper(ClassLoader classLoader) {
        super(PatchAttachmentInfo.class, classLoader);
    }

	public String getNamespace() {
		return NAMESPACE;
	}

	@Override
	public String getRootElement() {
		return PATCH_ATTACHMENT_INFO;
	}

	@Override
	public String getPath() {
		return PATCH_ATTACHMENT_INFO_DIR;
	}
	
	/**
	 * Get the patch attachment info file located under the metadata root
	 * @param metaDataRoot the metadata root
	 * @return the patch attachment info file
	 */
	public File getPatchAttachmentInfoFile(File metaDataRoot) {
	  // Resolves to metaDataRoot/info/patch-attachment-info.xml, since getPath returns the info
	  // directory.
	  return new File(metaDataRoot, getPath() + File.separator + PATCH_ATTACHMENT_INFO_FILE_NAME);
	}
	
	/**
	 * Callers in this class pass the stage location's parent, so zips land in a swflib directory
	 * beside the stage location rather than inside it.
	 */
	public File getPatchAttachmentsLocation(File metaDataRoot) {
	  return new File(metaDataRoot, PATCH_ATTACHMENTS_DIR);
	}

	/**
	 * A null path, or one that is not a regular file such as a directory or a missing path, is
	 * rejected with a GdrException before the file reaches getRootWrapper.
	 */
	public PatchAttachmentInfo getPatchAttachmentInfo(File patchAttachmentInfoFile) throws IOException, DataHandlerException, GdrException {
		
	    PatchAttachmentInfo patchAttachmentInfo = null;
	    if( patchAttachmentInfoFile == null || !patchAttachmentInfoFile.isFile()) {
	           GdrException ex = new GdrException("Patch attachment info file specified was invalid: "+patchAttachmentInfoFile);
	        _log.throwing(PatchAttachmentInfoHelper.class.getName(), "getPatchAttachmentInfo", ex);
	        throw ex;
	    }
	    patchAttachmentInfo  = getRootWrapper(patchAttachmentInfoFile);
	    return patchAttachmentInfo;
	  }
	
	/**
	 * Builds metadata from a map of zip path to Patch that has already been filtered, such as the
	 * result of getApplicablePatches, and copies each zip into swflib. It returns null, not an
	 * empty object, when the map is null or empty.
	 */
	public PatchAttachmentInfo generatePatchAttachmentInfo(File stageLocation, HashMap<String, Patch> applicablePatches, boolean stopOnFailure) throws GdrException {
		    File attachmentsLocation = getPatchAttachmentsLocation(stageLocation.getParentFile());
	        List<PatchInfo> patchInfos = new ArrayList<PatchInfo>();
	        if (applicablePatches != null && !applicablePatches.isEmpty()) {
                for (String patchLocation : applicablePatches.keySet()) {
                    File patchZipFile = new File(patchLocation);
                    // Any exception for one patch is logged, and with stopOnFailure false the loop
                    // moves on to the next patch. The PatchInfo is added before the copy, so a
                    // failed copy still leaves its entry in the result.
                    try {
                        Patch patchObj = applicablePatches.get(patchLocation);
                        PatchInfo patchInfo = new PatchInfo();
                        patchInfo.setId(patchObj.getPatchId());

                        for (PatchInventory.Component component : patchObj.getComponents()) {
                            patchInfo.addComponent(new Reference(component.getName(), component.getVersion()));
                        }
                        patchInfos.add(patchInfo);

                        FileCopy.copy(patchZipFile, new File(attachmentsLocation, patchZipFile.getName()), true);
                    } catch (Exception anyException) {
                        GdrException gdrException = new GdrException("There was a problem generating patch attachment info.", anyException);
                        _log.log(Level.WARNING, "There was a problem generating patch attachment info.", anyException);
                        if (stopOnFailure) {
                            throw gdrException;
                        } 
                    }
                }

                PatchAttachmentInfo patchAttachmentInfo = new PatchAttachmentInfo();
                patchAttachmentInfo.setPatchInfos(patchInfos);
                return patchAttachmentInfo;
            } else {
                _log.warning("Patch attachment metadata was not generated due to not having applicable patches.");
                return null;
            }
	}
			
	/**
	 * Main entry point. It collects candidate zips, filters them against the given components,
	 * records one PatchInfo per applicable patch and copies its zip to swflib. The result can be
	 * empty but is never null.
	 */
	public List<PatchInfo> getPatchInfos(RepositoryService repositoryService, File gdrHome, File stageLoc , String distributionName, String distributionVersion, Set<Component> components ) throws GdrException {
	    List<PatchInfo> patchInfos = new ArrayList<PatchInfo>();
        File attachmentsLocation = getPatchAttachmentsLocation(stageLoc.getParentFile());
        // Failures stop the run by default, and the STOP_ON_FAILURE variable overrides this.
        // parseBoolean turns any value other than a case-insensitive "true" into false, so "yes"
        // turns stopping off.
        Boolean stopOnFailure = true;
        if (!StringUtil.isNullOrEmpty(repositoryService.getVariableResolverService().get(STOP_ON_FAILURE))) {
        	stopOnFailure = Boolean.parseBoolean(repositoryService.getVariableResolverService().get(STOP_ON_FAILURE));
        }
        
        // Reduces the components to name and version references, which is the form patch
        // components are compared in below.
        Set<Reference> compRefs = new HashSet<Reference>();
        for  (Component component : components) {
        	compRefs.add(new Reference(component.getName(), component.getVersion()));
        }

        List<File> patches = new ArrayList<File>();
        // When fetching fails and stopOnFailure is false, the list stays empty, which yields no
        // applicable patches and an empty result.
        try { 
        	patches = getPatches(repositoryService, gdrHome, distributionName, distributionVersion);
        } catch (GdrException e) {
        	_log.warning("Unable to process attached patches.");
        	_log.throwing(PatchAttachmentInfoHelper.class.getName(), "getPatchInfos", e);
        	if (stopOnFailure) {
        		throw e;
        	} 
        }
        
        HashMap<String, Patch> applicablePatches = getApplicablePatches(patches, compRefs, stopOnFailure);
        for (String patchLocation : applicablePatches.keySet()) {
            File patchZipFile = new File(patchLocation);
            Patch patchObj = applicablePatches.get(patchLocation);
            PatchInfo patchInfo = new PatchInfo();
            patchInfo.setId(patchObj.getPatchId());

            for (PatchInventory.Component component : patchObj.getComponents()) {
                patchInfo.addComponent(new Reference(component.getName(), component.getVersion()));
            }
            patchInfos.add(patchInfo);

            // Only an IOException from the copy is caught here. The PatchInfo has already been
            // added when the copy fails, so the entry remains even if the zip is not in swflib.
            try {
                FileCopy.copy(patchZipFile, new File(attachmentsLocation, patchZipFile.getName()), true);
            } catch (IOException e) {
        		_log.warning("There was a problem while copying patch:  " +patchZipFile);
            	GdrException ex = new GdrException("There was a problem while copying patch:  " +patchZipFile, e);
                _log.throwing(PatchAttachmentInfoHelper.class.getName(), "getPatchInfos", ex);
                if (stopOnFailure) {
                    throw ex;
                } 
            }
        }

        return patchInfos;
    }
	
	/**
	 * Builds the component set from every feature set of the named distribution, then filters the
	 * zips against it through the private overload.
	 */
	public HashMap<String, Patch> getApplicablePatches(List<File> patches,  File gdrHome, String distributionName, String distributionVersion, boolean stopOnFailure) throws GdrException{
        Set<Reference> components = new HashSet<Reference>();
	    try {
             for (FeatureSet featureset : DistributionHelper.getInstance(getClassLoader()).getFeatureSets(DistributionHelper.getInstance(getClassLoader()).getDistribution(gdrHome, distributionName, distributionVersion), gdrHome)) {
                 for (ComponentReference component :featureset.getComponentReferences()) {
                     components.add(new Reference(component.getName(), component.getVersion()));   
                 }
             }
	    } catch (Exception e) {
          _log.log(Level.WARNING, "Unable to load the feature sets of the distribution: " + e.getMessage(), e);
          if (stopOnFailure) {
              _log.throwing(PatchAttachmentInfoHelper.class.getName(), "getApplicablePatches", e);
              throw new GdrException(e);
          }
	    }
   
        return getApplicablePatches(patches, components, stopOnFailure);
	}
	
	/**
	 * Extracts every zip, loads each patch inside it and keeps those whose components fit the
	 * given set, returning a map from zip path to Patch. A patch with any required component is
	 * kept only when every required component is in the set. A patch with no required component is
	 * kept when at least one optional component is. With stopOnFailure true, the first rejection
	 * or error throws; otherwise the patch is skipped.
	 */
	private HashMap<String, Patch> getApplicablePatches(List<File> patches, Set<Reference> components, Boolean stopOnFailure) throws GdrException {
	    File tempDir = null;
	    HashMap<String, Patch> applicablePatches = new HashMap<String, Patch>();
	    try {
	        try {
                // This runs even when the list is empty. A failure here throws whatever
                // stopOnFailure says, and the finally block removes the directory on every later
                // exit, including thrown exceptions.
                tempDir = Files.createTempDirectory(null).toFile();
            } catch (IOException e) {
               GdrException ex = new GdrException("Unable to create temporary directory to store patches.", e);
               _log.throwing(PatchAttachmentInfoHelper.class.getName(), "getApplicablePatches.", e);
               throw ex;
            }
            if (patches != null && !patches.isEmpty()) {
                PatchFactory fac = BasePatchFactory.instance();
                for (File patchZipFile : patches) {
                    // Each zip is extracted into its own subdirectory named after the zip file, so
                    // zips with different names do not overwrite each other.
                    File patchExtractLocation = new File(tempDir, patchZipFile.getName());
                    Map<String, String> extractedPatches = null;
                    try {
                 	    PatchHelper.getInstance(getClassLoader()).extractPatch(patchZipFile, patchExtractLocation);
                        // The location map may list several patches inside one zip; only its
                        // values, the extracted patch paths, are used below.
                        extractedPatches = PatchHelper.getInstance(getClassLoader()).getPatchLocationMap(patchExtractLocation);
                    } catch (GdrException e) {
                    	_log.warning(e.getMessage());
                        _log.throwing(PatchAttachmentInfoHelper.class.getName(), "getApplicablePatches", e);
                        if (stopOnFailure) {
                            throw e;
                        } 
                    }
                    // skip patches that could not be extracted
                    if (extractedPatches == null) {
                        continue;
                    }
                    for (Map.Entry<String, String> patchEntry : extractedPatches.entrySet()) {
                        try {
                            Patch patchObj = fac.createPatch(patchEntry.getValue());
                            _log.info("Analysing patch " + patchObj.getPatchId() + "...");
                            // requiredComponentsInDistribution starts true and turns false only
                            // when a required component is missing, while
                            // containsRequiredComponents decides which of the two rules below
                            // applies.
                            boolean containsRequiredComponents = false;
                            boolean optionalComponentsInDistribution = false;
                            boolean requiredComponentsInDistribution = true;
                            Set<Reference> optionalComponents = new HashSet<Reference>();
                            for (PatchInventory.Component component : patchObj.getComponents()) {
                                Reference ref = new Reference(component.getName(), component.getVersion());
                                // Example: with components {A:1, B:2}, a patch that requires A:1
                                // and lists C:3 as optional is kept, because optional components
                                // are ignored once any required one exists.
                                if (component.isRequired()) {
                                    containsRequiredComponents = true;
                                    if (components.contains(ref)) {
                                        _log.info("Required component " + ref.getName() + " " + ref.getVersion() + " present in distribution.");
                                    } else {
                                        requiredComponentsInDistribution = false;
                                        String message = "Patch " + patchObj.getPatchId() + " was not attached due to " + component.getName() + ":" + component.getVersion() + " component is required.";
                                        _log.warning(message);
                                        if (stopOnFailure) {
                                            GdrException ex = new GdrException(message);
                                            _log.throwing(PatchAttachmentInfoHelper.class.getName(), "getApplicablePatches", ex);
                                            throw ex;
                                        } else {
                                            // Breaking leaves requiredComponentsInDistribution
                                            // false, so the patch is skipped without checking its
                                            // remaining components.
                                            break;
                                        }
                                    }
                                } else {
                                    optionalComponents.add(ref);
                                }
                            }
                            // With no required components, one optional component present in the
                            // distribution is enough: optional C:3 and B:2 against {A:1, B:2} is
                            // kept. A patch with no components at all reaches the else branch and
                            // is rejected.
                            if (!containsRequiredComponents) {
                                for (Reference ref : optionalComponents) {
                                    if (components.contains(ref)) {
                                        optionalComponentsInDistribution = true;
                                        _log.info("Optional component " + ref.getName() + " " + ref.getVersion() + " present in distribution.");
                                    } else {
                                        _log.info("Optional component " + ref.getName() + " " + ref.getVersion() + " not present in distribution.");
                                    }
                                }
                                if (optionalComponentsInDistribution) {
                                    // Entries are keyed by the zip's path, not by patch id.
                                    applicablePatches.put(patchZipFile.getPath(), patchObj);
                                } else {
                                    String message = "Patch " + patchObj.getPatchId() + " was not attached. There are no required components defined in the patch metadata and none of the optional components are present in current distribution.";
                                    _log.warning(message);
                                    // The exception is built and logged in both modes but thrown
                                    // only when stopOnFailure is true.
                                    GdrException ex = new GdrException(message);
                                    _log.throwing(PatchAttachmentInfoHelper.class.getName(), "getApplicablePatches", ex);
                                    if (stopOnFailure) {
                                        throw ex;
                                    } 
                                }
                            } else if (requiredComponentsInDistribution) {
                                    applicablePatches.put(patchZipFile.getPath(), patchObj);
                            }
                        } catch (PatchNotFoundException | PatchMetadataLoadingException | InvalidPatchMetadataException e) {
                            _log.warning("There was a problem while parsing patch the metadata of patch: " + patchZipFile.getPath());
                            GdrException ex = new GdrException("There was a problem while parsing patch the metadata of patch: " + patchZipFile.getPath());
                            _log.throwing(PatchAttachmentInfoHelper.class.getName(), "getApplicablePatches", ex);
                            if (stopOnFailure) {
                                throw ex;
                            }
                        }
                    }
                }
            } 
	    } finally {
	        // tempDir is null only when its creation failed, and then there is nothing to delete.
	        if (tempDir != null) {
	           Delete.delete(tempDir);
	        }
	    }

        return applicablePatches;
    }
		
	/**
	 * A non-empty PATCH_ATTACHMENTS_LOCATION takes priority. The repository is asked only when
	 * that variable is null or empty, and then only for the patches listed in the distribution
	 * info.
	 */
	private List<File> getPatches(RepositoryService repositoryService, File gdrHome, String distributionName, String distributionVersion ) throws GdrException {
       List<File> patchListFile = new ArrayList<File>();
       String patchesLocation = repositoryService.getVariableResolverService().get(STAGER_ARG_PATCH_ATTACHMENTS_LOCATION);
	    if (!StringUtil.isNullOrEmpty(patchesLocation)) {
	        // Every entry in the directory is taken, with no filtering by name or type. listFiles
	        // returns null when the path is not a readable directory, and that case throws here.
	        File[] patchFiles = new File(patchesLocation).listFiles();
	        if (patchFiles == null) {
	            GdrException ex = new GdrException("Patch attachments location is not a readable directory: " + patchesLocation);
	            _log.throwing(PatchAttachmentInfoHelper.class.getName(), "getPatches", ex);
	            throw ex;
	        }
	        patchListFile.addAll(Arrays.asList(patchFiles));
	    } else {
	        //fetch patches from the repository as defined in the distribution info
	        try {
   		       DistributionInfo info = DistributionInfoHelper.getInstance().getDistributionInfo(gdrHome, distributionName, distributionVersion);
               if (info != null) {
                   List<com.oracle.cie.gdr.dao.di.Patch> patches = DistributionInfoHelper.getInstance().getPatchesFromDistributionInfo(info, null, false);
                   if (patches != null && !patches.isEmpty()) {
                       for (com.oracle.cie.gdr.dao.di.Patch patch : patches) {
                           try {
                                // The coordinates come from getPatchGroupId and
                                // getPatchArtifactId, with the factory's version and the zip type.
                                // The first retrieval failure ends the whole fetch with a
                                // GdrException.
                                Artifact patchArtifact = DependencyManagementFactory.getInstance().getArtifact(getPatchGroupId(patch), getPatchArtifactId(patch), DependencyManagementFactory.getInstance().getVersion(), "zip");
                                patchListFile.add(repositoryService.retrieveRepositoryArtifact(patchArtifact, true));
                            } catch (IOException | RestException | DependencyManagementException | RepositoryCommonException e) {
                                GdrException ex = new GdrException("Unable to retrieve repository artifact.", e);
                                _log.throwing(DistributionPackager.class.getName(), "retrievePatches", ex);
                                throw ex;
                            }    
                       }
                   }
               }
	        } catch (OraparamException e) {
	        }
	    }
	    return patchListFile;
	}
	
	/**
	 * Returns true only when distribution info exists and lists at least one patch. Missing info
	 * or an OraparamException gives false.
	 */
	public boolean distributionContainsPatches(File gdrHome, String distributionName, String distributionVersion) throws GdrException {
	       try {
              DistributionInfo info = DistributionInfoHelper.getInstance().getDistributionInfo(gdrHome, distributionName, distributionVersion);
              if (info == null) {
                  return false;
              } else {
                  List<com.oracle.cie.gdr.dao.di.Patch> patches = DistributionInfoHelper.getInstance().getPatchesFromDistributionInfo(info, null, false);
                  if (patches.isEmpty()) {
                      return false;
                  }
                  return true;
              }
           } catch (OraparamException e) {
               return false;
           }
		}
	
	public String getPatchGroupId(com.oracle.cie.gdr.dao.di.Patch patch) {
		return getPatchGroupId(patch.getId());
	}
	
	public String getPatchGroupId(String patchId) {
		// Example: patch id 123 yields com.oracle.cie.gdr.patch.mos.123.
		return "com.oracle.cie.gdr.patch.mos." + patchId;
	}
	
	public String getPatchArtifactId(com.oracle.cie.gdr.dao.di.Patch patch) {
		return getPatchArtifactId(patch.getId(), patch.getRelease(), patch.getAruPlatform());
	}
	
	public String getPatchArtifactId(String patchId, String release, String platform) {
		// Dots are stripped from the release, so id 123, release 12.2.1 and platform 226 give
		// p123_1221_226.
		return "p" + patchId + "_" + release.replace(".", "") + "_" + platform;
	}
	
	public String getPatchFileName(com.oracle.cie.gdr.dao.di.Patch patch) {
		// Appends the zip extension to the artifact id, giving for example p123_1221_226.zip.
		return new StringBuilder().append(getPatchArtifactId(patch)).append(".").append("zip").toString(); 
	}
}
