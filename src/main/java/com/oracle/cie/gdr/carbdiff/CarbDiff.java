package com.oracle.cie.gdr.carbdiff;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.common.util.DiffReport;
import com.oracle.cie.common.util.JarHelper;
import com.oracle.cie.common.util.JarUtils;
import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.common.xmldiff.XmlDiff;
import com.oracle.cie.common.xmldiff.XmlDiffApplicator;
import com.oracle.cie.common.xmldiff.XmlDiffTree;
import com.oracle.cie.common.xmldiff.XmlDiffTreeFilter;
import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.dao.cpd.FileMap;
import com.oracle.cie.gdr.dao.pad.TextFileDiffFilter;
import com.oracle.cie.gdr.helpers.ComponentHelper;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Diffs a base carb against a patch carb. It stages the extracted data files, an optional xdiff
 * and a delta compDef.xml under deltaCarbDestination.
 */
public class CarbDiff {

	/**
	 * A sub-directory under deltaCarbDestination for the patch carb.</br>
	 */
	public static String DIST_PATCHED = "distPatched";
	
	/**
	 * A sub directory under deltaCarbDestination for the base carb.</br>
	 */
	public static String DIST_BASE = "distBase";
	
	/**
	 * Delta component calculated after diffing the carbs.</br>
	 */
	private Component _deltaComponent;
	
	/**
	 * Carb Xml Diff Tree.</br>
	 */
	private XmlDiffTree _carbXmlDiffTree;
	
	/**
	 * File map filterer.</br>
	 */
	private FileMapFilterer _fileMapFilterer;
	
	/**
	 * Xml diff tree filter.</br>
	 */
	private XmlDiffTreeFilter _xmlDiffTreeFilter;
	
	/**
	 * Text file diff filter.</br>
	 */
	private TextFileDiffFilter _textFileDiffFilter;
	
	/**
	 * The carb xdiff file if any.</br>
	 */
	private File _carbXDiff;

	/**
	 * is diff filtered or not.</br>
	 */
	private boolean _bypassDiff = false;
	
	/**
	 * Is xml diff enabled or not.</br>
	 */
	private boolean _isXmlDiffEnabled = false;
	
	/**
	 * Include the Parent Class when comparing the Component.</br>
	 */
	private boolean _includeParentClass;

	private static final Logger _logger = Logger.getLogger(CarbDiff.class.getName());
	
	/**
	 * The DiffReport, if any. Set via {@link #setDiffReport(DiffReport)}.
	 */
	private DiffReport _report;
	
	/**
	 * No release carb is given, and the uid becomes "unknown".
	 */
	public boolean diff (File baseCarb, File patchCarb, File deltaCarbDestination, Strategy strategy, String platform, boolean excludeGeneric) throws CarbDiffException {
		return diff(baseCarb, patchCarb, deltaCarbDestination, strategy, platform, excludeGeneric, null);
	}	
	
	public boolean diff (File baseCarb, File patchCarb, File deltaCarbDestination, Strategy strategy, String platform, boolean excludeGeneric, String uid) throws CarbDiffException {
		return diff(baseCarb, patchCarb, null, deltaCarbDestination, strategy, platform, excludeGeneric, uid);
	}

	/**
	 * Returns true only when the handler finds file map differences, and only then is compDef.xml
	 * written. On false, the staging directories, the extracted temp files and any xdiff remain.
	 * Every exception, including a CarbDiffException, is wrapped in a new CarbDiffException.
	 */
	public boolean diff (File baseCarb, File patchCarb, File releaseCarb, File deltaCarbDestination, Strategy strategy, String platform, boolean excludeGeneric, String uid) throws CarbDiffException {
		try {
			_logger.entering(CarbDiff.class.getName(), "diff", new Object [] {baseCarb, patchCarb, releaseCarb, deltaCarbDestination, strategy, platform, excludeGeneric});
			
			if (StringUtil.isNullOrEmpty(uid, true)) {
				uid = "unknown";
			}
			
			Component baseComponent = CarbDiffUtils.getComponentFromCarb(baseCarb);
			Component patchComponent = CarbDiffUtils.getComponentFromCarb(patchCarb);
			// The delta starts as a copy of the patch component, so its name and version come from
			// the patch. It must exist before createStagingLocation, which builds directories from
			// those values.
			_deltaComponent = patchComponent.copy();
			
			
			//Initialize stage location.
			createStagingLocation(deltaCarbDestination);
			
			// Extracting patched carb data files into temp
			Map <String, File> patchedDataFiles = extractDataFiles(patchCarb, 
					new File( deltaCarbDestination, "distPatched" + File.separator + _deltaComponent.getName() + File.separator + _deltaComponent.getVersion()));
			//Extracting base carb data files into temp
			Map <String, File> baseDataFiles = extractDataFiles(baseCarb, 
					new File( deltaCarbDestination, "distBase" + File.separator + baseComponent.getName() + File.separator + baseComponent.getVersion()));
		
			if (!_isXmlDiffEnabled) {
				_logger.fine("Skipping xml diff on components.");
			} else {
				_logger.fine("Starting xml diff on components.");
				// The tree describes changes from the base to the patch copy. A null filter is
				// passed through if none was set.
				_carbXmlDiffTree = XmlDiff.diffAspects(baseComponent.getDataHandler(), _deltaComponent.getDataHandler(), _xmlDiffTreeFilter);
				if (_carbXmlDiffTree.hasChange()) {
					_logger.info("Components have changes, saving xml diff tree.");
					// Named <name>_<version>.xdiff; for example, name "a" and version "2" give
					// "a_2.xdiff".
					_carbXDiff = new File(deltaCarbDestination, this._deltaComponent.getName() + "_" +  this._deltaComponent.getVersion() + "." + "xdiff");
					
					// When a release carb is given, it replaces the base both as the fixup target
					// and as the trial target.
					File testCarb = (releaseCarb != null) ? releaseCarb : baseCarb;
					Component testComponent = CarbDiffUtils.getComponentFromCarb(testCarb);
					if (releaseCarb != null) {
						// Adjust the diff tree to the released carb.
						_logger.info("Executing fix up of the xml diff tree based on the released carb " + releaseCarb);

						// Adjusts the tree to the released carb before it is saved, so the saved
						// xdiff targets the release.
						XmlDiffApplicator.fixupDiff(testComponent.getDataHandler(), _carbXmlDiffTree, _xmlDiffTreeFilter);						
					}
					
					// Saved before the trial application. A failed trial still leaves the file on
					// disk and _carbXDiff set.
					_carbXmlDiffTree.save(_carbXDiff);
					try {
						XmlDiffApplicator.applyDiff(testComponent.getDataHandler(), _carbXmlDiffTree);
					} catch (Exception e) {
						throw new CarbDiffException("A failure occurred while testing application of the generated xdiff on the release/base carb " + testCarb, e); 
					}
				}
			}
			
			CarbDiffHandler diffHandler = null;
			
			// With bypassDiff set, FilteredCarbDiffHandler is used instead of the default handler.
			if (!_bypassDiff) {
				diffHandler = new DefaultCarbDiffHandler(strategy, deltaCarbDestination, platform, excludeGeneric, baseDataFiles, patchedDataFiles);
			} else {
				diffHandler = new FilteredCarbDiffHandler(strategy, deltaCarbDestination, platform, excludeGeneric, baseDataFiles, patchedDataFiles);
			}
			diffHandler.setDiffReport(_report);
			diffHandler.setIncludeParentClass(_includeParentClass);
			
			// Filters are set only when present, so an unset filter leaves the handler's own
			// setting in place.
			if (_fileMapFilterer != null) {
				diffHandler.setFileMapFilterer(_fileMapFilterer);
			}
			if (_textFileDiffFilter != null) {
				diffHandler.setTextFileDiffFilter(_textFileDiffFilter);
			}

			//Perform diff on the file maps.
			if (diffHandler.diff(baseComponent, patchComponent)) {

				// Every delta file map is tagged with the uid, which falls back to "unknown".
				List <FileMap> deltaFileMaps = diffHandler.getDeltaFileMaps();
				if (deltaFileMaps != null && !deltaFileMaps.isEmpty()) {
					for (FileMap deltaFileMap : deltaFileMaps) {
						deltaFileMap.setPatch(uid);
					}
				}

				_deltaComponent.setFileMaps(deltaFileMaps);
				// Libraries are cleared, so the saved delta holds only the changed file maps.
				_deltaComponent.setLibraries(null);
				
				// This resolves to <dest>/<installDir>/components/<name>/<version>/compDef.xml,
				// the directory created by createStagingLocation.
				File diffFile = new File(deltaCarbDestination + File.separator + ComponentHelper.getInstallDir() + 
						File.separator + "components" + File.separator + _deltaComponent.getName() + File.separator + _deltaComponent.getVersion(), "compDef.xml");		
				_logger.info("Saving delta component at " + diffFile);			
				ComponentHelper.getInstance().save(this._deltaComponent, diffFile);
				_deltaComponent.setCompDefLocation(diffFile);

				_logger.exiting(CarbDiff.class.getName(), "diff");
				return true;
			}
		} catch (Exception exception) {
			throw new CarbDiffException("Failed to diff base carb " + baseCarb + " and patch carb " + patchCarb, exception);
		}
		_logger.exiting(CarbDiff.class.getName(), "diff");
		return false;
	}



	/**
	 * The results of mkdirs are not checked, so a directory that cannot be created only surfaces
	 * on a later write.
	 */
	private void createStagingLocation(File deltaCarbLocation) throws DataHandlerException, IllegalArgumentException, IOException {
		
		//Create expected directory to stage files
		File nginstall = new File(deltaCarbLocation,  ComponentHelper.getInstallDir());		
		File components = new File(nginstall,  "components");
		File distPatched = new File(deltaCarbLocation, DIST_PATCHED);
		File distBase = new File(deltaCarbLocation, DIST_BASE);
		File baseCompDir = new File (distBase, _deltaComponent.getName() + File.separator + _deltaComponent.getVersion());
		File patchedCompDir = new File (distPatched, _deltaComponent.getName() + File.separator + _deltaComponent.getVersion());
		
		_logger.fine("Creating staging location in " + deltaCarbLocation.getCanonicalPath());

		if (!deltaCarbLocation.exists()) {
			deltaCarbLocation.mkdirs();
		}
		if (!components.exists()) {
			components.mkdirs();
		}
		if (!baseCompDir.exists()) {
			baseCompDir.mkdirs();
		}
		if (!patchedCompDir.exists()) {
			patchedCompDir.mkdirs();
		}
	}
	
	/**
	 * Takes every non-directory entry whose path contains "DataFiles" and keys it by its last path
	 * segment. Entries with the same file name in different folders overwrite each other, and the
	 * last one read wins. The temp files are removed at JVM exit.
	 */
	private Map<String, File> extractDataFiles(File carb, File location) throws IllegalArgumentException, IOException {

		JarHelper carbHelper = new JarHelper(carb);
		String DATAFILES = "DataFiles";
		// extract the DataFiles entries of the carb into temp files
		File dataFile = null;
		Map<String, File> jars = new HashMap<String, File>(); // Map of data files with key --> file name of the entry, value --> extracted temp file
	
		_logger.fine("Extracting data files for " + carb.getCanonicalPath() + " to location " + location.getCanonicalPath());

		try {
			for(String entry: carbHelper.getEntries()) {
				if (entry.contains(DATAFILES) && !entry.endsWith("/")) {
					dataFile = JarUtils.extractIntoTempFile(carbHelper, entry);			
					String dataFileName = entry.substring(entry.lastIndexOf("/")+1);
					jars.put(dataFileName, dataFile);
					dataFile.deleteOnExit();
				}
			}
		} finally {
			// The carb is closed even if extraction fails partway.
			carbHelper.close();
		}	
	
		return jars;
	}
		

	private String getAfterComponentsEntry(String entry) {
		if (!StringUtil.isNullOrEmpty(entry)){
			int start = entry.lastIndexOf("DataFiles/")  ;
			if (start == -1) { // entries could exist in  datafiles without parent folders
				start = 0;
			} else {
				start += "DataFiles/".length();
			}
			return entry.substring(start, entry.length());
		} 
		return null;
	}
	
	
	
	/**
	 * Get a handle to the diff component.</br>
	 * @return the diff component calculated after diffing the carbs.</br>
	 */
	public Component getDeltaComponent() {
		return this._deltaComponent;
	}

	/**
	 * Return the delta component name.</br>
	 * @return Component name.</br>
	 */
	public String getComponentName() {
		// Valid only after diff has run; before that, _deltaComponent is null.
		return this._deltaComponent.getName();
	}

	/**
	 * Return the delta component version.</br>
	 * @return Component version.</br>
	 */
	public String getComponentVersion() {
		return this._deltaComponent.getVersion();
	}

	
	/**
	 * Get the handle to the carb Xml Diff Tree.</br>
	 * @return Carb Xml Diff Tree.</br>
	 */
	public File getCarbXDiff() {
		// Null unless XML diff was enabled and the trees had changes.
		return this._carbXDiff;
	}

	/**
	 * If the filtered diff handler is used or not.</br>
	 * @return true if the filtered diff handler is used.</br>
	 */
	public boolean bypassDiff() {
		return _bypassDiff;
	}

	/**
	 * Tell diff to use the filtered diff handler or not.</br>
	 * @param bypassDiff - true if the filtered diff handler should be used.</br>
	 */
	public void setBypassDiff(boolean bypassDiff) {
		this._bypassDiff = bypassDiff;
	}

	
	/**
	 * Get if xml diffing is enabled.</br>
	 * @return true if XML diff is enabled.</br>
	 */
	public boolean isXmlDiffEnabled() {
		return _isXmlDiffEnabled;
	}

	/**
	 * Set if xml diffing is enabled.</br>
	 * @param xmlDiffEnabled - true when xml diffing is enabled.</br>
	 */
	public void setXmlDiffEnabled(boolean xmlDiffEnabled) {
		this._isXmlDiffEnabled = xmlDiffEnabled;
	}

	
	/**
	 * @return the fileMapFilterer
	 */
	public FileMapFilterer getFileMapFilterer() {
		return _fileMapFilterer;
	}

	/**
	 * @param fileMapFilterer the _fileMapFilterer to set
	 */
	public void setFileMapFilterer(FileMapFilterer fileMapFilterer) {
		this._fileMapFilterer = fileMapFilterer;
	}	
	
	
	/**
	 *  Set the xml diff tree filter.</br>
	 * @param xmlDiffTreeFilter - the xmlDiffTreeFilter to set
	 */
	public void setXmlDiffTreeFilter(XmlDiffTreeFilter xmlDiffTreeFilter) {
		this._xmlDiffTreeFilter = xmlDiffTreeFilter;
	}

	/**
	 * @return - true if the carb xdiff is available</br>
	 */
	public boolean hasCarbXDiff() {
		return this._carbXDiff != null;
	}

	/**
	 * @param textFileDiffFilter - the text file diff filter to set</br> 
	 */
	public void setTextFileDiffFilter(TextFileDiffFilter textFileDiffFilter) {
		this._textFileDiffFilter = textFileDiffFilter;
	}

	/**
	 * @return - the text file diff filter</br>
	 */
	public TextFileDiffFilter getTextFileDiffFilter() {
		return _textFileDiffFilter;
	}

	/**
	 * Sets the DiffReport.
	 * 
	 * @param report the DiffReport
	 */
	public void setDiffReport(DiffReport report) {
		this._report = report;
	}

	public void setIncludeParentClass(boolean includeParentClass)
	{
		this._includeParentClass = includeParentClass;
	}

}
