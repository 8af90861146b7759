package com.oracle.cie.gdr.tools;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.gdr.dao.inv.ComponentGroupReference;
import com.oracle.cie.gdr.dao.inv.ComponentReference;
import com.oracle.cie.gdr.dao.inv.DistributionGroupReference;
import com.oracle.cie.gdr.dao.inv.DistributionReference;
import com.oracle.cie.gdr.dao.inv.FeatureSetGroupReference;
import com.oracle.cie.gdr.dao.inv.FeatureSetReference;
import com.oracle.cie.gdr.dao.inv.OracleHomeReference;
import com.oracle.cie.gdr.dao.inv.PatchGroupReference;
import com.oracle.cie.gdr.dao.inv.PatchReference;
import com.oracle.cie.gdr.external.Component;
import com.oracle.cie.gdr.external.Distribution;
import com.oracle.cie.gdr.external.FeatureSet;
import com.oracle.cie.gdr.external.InventoryException;
import com.oracle.cie.gdr.external.InventoryFactory;
import com.oracle.cie.gdr.external.OracleHomeInventory;
import com.oracle.cie.gdr.external.Patch;
import com.oracle.cie.gdr.helpers.InventoryHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * This class is a simple tool that dumps the Oracle Home inventory metadata to
 * a file or prints in a console window. If no parameters are passed into the
 * reader then the parent Oracle Home of the oui directory in which this class
 * is contained is dumped to console.
 * 
 */
public class InventoryDump {
	/**
	 * Each nesting level is indented two spaces more than the one above (3, 5, 7, 9), so
	 * distribution, feature set, component and patch lines nest visibly in the console.
	 */
	private static final String dIndent = "   ";
	private static final String fIndent = "     ";
	private static final String cIndent = "       ";
	private static final String pIndent = "         ";

	private static final String OUI_DIR_NAME = "oui";

	private static final String ORACLE_HOME_ARG = "-oracle_home";
	private static final String OUTPUT_FILE_ARG = "-output_file";
	private static final String OUTPUT_TYPE_ARG = "-output_format";
	private static final String JRE_LOC = "-jreLoc";
	private static final String HELP = "-help";
	private static final String EXTENDED = "-extended";
	/**
	 * Accepted as a plain argument and ignored, so a literal "2>&1" in the argument list does not
	 * fail parsing.
	 */
	private static final String IGNORE_PARAMS = "2>&1";

	/**
	 * These fields are set by processArgs and then read by validateArgs, main and the dump
	 * methods, so processArgs must run first.
	 */
	private static String _oraHomePath;
	private static String _outputFilePath;
	private static String _outputType;
	private static boolean _help = false;
	private static boolean _isExtended = false;

	
	/**
	 * Dumps the contents of the Oracle Home inventory to a console window.
	 * 
	 * @param oraHomeDir
	 * @throws InventoryException
	 */
	private static void dumpToConsole(File oraHomeDir) throws InventoryException {
		// Only feature sets, components and patches that the inventory reports as installed are
		// printed. A distribution line is printed even when none of its feature sets is installed.
		OracleHomeInventory oraHome = InventoryFactory.getOracleHomeInventory(oraHomeDir);

		System.out.println("Oracle Home: " + oraHomeDir.getAbsolutePath());

		Collection<Distribution> distributions = oraHome.getInstalledDistributions();
		Collection<FeatureSet> features;
		Collection<Component> components;
		Collection<Patch> patches;
		for (Distribution dist : distributions) {
			System.out.println(dIndent + "Distribution: " + dist.getName() + " " + dist.getVersion());

			features = dist.getFeatureSets();
			for (FeatureSet feat : features) {
				if (oraHome.isFeatureSetinstalled(feat.getName(), feat.getVersion())) {
					// Type and subtype are shown only with -extended, and only when both are
					// non-empty. Otherwise the plain form is printed.
					if (_isExtended && 
						!StringUtil.isNullOrEmpty(feat.getType()) && 
						!StringUtil.isNullOrEmpty(feat.getSubType())) {
						
						System.out.println(fIndent + "FeatureSet: " + feat.getName() + " " + feat.getVersion() +
								" type: " + feat.getType() + " subtype: " + feat.getSubType());
					} else {
						System.out.println(fIndent + "FeatureSet: " + feat.getName() + " " + feat.getVersion());						
					}

					components = feat.getComponents();
					for (Component comp : components) {
						if (oraHome.isComponentInstalled(comp.getName(), comp.getVersion())) {
							System.out.println(cIndent + "Component: " + comp.getName() + " " + comp.getVersion());

							// Patches returned here are still checked with isPatchInstalled, so a
							// patch is listed only when both calls agree.
							patches = oraHome.getInstalledPatches(comp);
							for (Patch patch : patches) {
								if (oraHome.isPatchInstalled(patch.getPatchId())) {
									System.out.println(pIndent + "Patch: ID: " + patch.getPatchId() + " UID: "
											+ patch.getUniquePatchId());
								}
							}
						}
					}
				}

			}

		}
	}

	/**
	 * Dumps the metadata for the Oracle Home inventory to the output xml file
	 * specified in the _outputFilePath variable.
	 * 
	 * @param oraHomeDir
	 * @throws InventoryException
	 * @throws DataHandlerException
	 */
	private static void dumpToXml(File oraHomeDir) throws InventoryException, DataHandlerException {
		// Unlike the console and CSV output, type and subtype are always passed on here, so
		// -extended has no effect on XML.
		OracleHomeInventory oraHome = InventoryFactory.getOracleHomeInventory(oraHomeDir);

		File outputFile = new File(_outputFilePath);

		Collection<Distribution> distributions = oraHome.getInstalledDistributions();
		Collection<FeatureSet> features;
		Collection<Component> components;
		Collection<Patch> patches;

		List<DistributionReference> distributionReferences = new ArrayList<DistributionReference>();
		for (Distribution dist : distributions) {
			features = dist.getFeatureSets();

			List<FeatureSetReference> featureSetReferences = new ArrayList<FeatureSetReference>();
			for (FeatureSet feat : features) {
				if (oraHome.isFeatureSetinstalled(feat.getName(), feat.getVersion())) {
					components = feat.getComponents();

					List<ComponentReference> componentReferences = new ArrayList<ComponentReference>();
					for (Component comp : components) {
						if (oraHome.isComponentInstalled(comp.getName(), comp.getVersion())) {
							patches = oraHome.getInstalledPatches(comp);

							List<PatchReference> patchReferences = new ArrayList<PatchReference>();
							for (Patch patch : patches) {
								if (oraHome.isPatchInstalled(patch.getPatchId())) {
									patchReferences.add(new PatchReference(patch.getPatchId(), patch.getUniquePatchId()));
								}
							}

							// At every level an empty child list becomes a null group rather than
							// an empty one. For example, a component with no installed patches
							// gets a null PatchGroupReference.
							if (!patchReferences.isEmpty()) {
								PatchGroupReference patchGroup = new PatchGroupReference(patchReferences);
								componentReferences.add(new ComponentReference(comp.getName(), comp.getVersion(),
										patchGroup));
							} else {
								componentReferences.add(new ComponentReference(comp.getName(), comp.getVersion(), null));
							}
						}
					}

					if (!componentReferences.isEmpty()) {
						ComponentGroupReference componentGroup = new ComponentGroupReference(componentReferences);
						featureSetReferences.add(new FeatureSetReference(feat.getName(), feat.getVersion(),
								componentGroup, feat.getType(), feat.getSubType()));
					} else {
						featureSetReferences.add(new FeatureSetReference(feat.getName(), feat.getVersion(), null, feat
								.getType(), feat.getSubType()));
					}
				}

			}

			if (!featureSetReferences.isEmpty()) {
				FeatureSetGroupReference featureSetGroup = new FeatureSetGroupReference(featureSetReferences);
				distributionReferences.add(new DistributionReference(dist.getName(), dist.getVersion(), featureSetGroup));
			} else {
				distributionReferences.add(new DistributionReference(dist.getName(), dist.getVersion(), null));
			}

		}

		OracleHomeReference inv;
		if (!distributionReferences.isEmpty()) {
			DistributionGroupReference distributionGroup = new DistributionGroupReference(distributionReferences);
			inv = new OracleHomeReference(oraHomeDir.getAbsolutePath(), distributionGroup);
		} else {
			inv = new OracleHomeReference(oraHomeDir.getAbsolutePath(), null);
		}

		// Nothing is written until the whole tree is built, so an InventoryException earlier
		// leaves the output file untouched by this run.
		InventoryHelper.getInstance().save(inv, outputFile);
	}

	/**
	 * Dumps the Oracle Home metadata to a comma delimited file. Basically if an
	 * output_file is specified with the extension as .csv then it dumps to a
	 * csv file rather than a Xml file.
	 * 
	 * @param oraHomeDir
	 * @throws InventoryException
	 * @throws IOException
	 */
	private static void dumpToCsv(File oraHomeDir) throws InventoryException, IOException {
		File outputFile = new File(_outputFilePath);

		FileOutputStream out = null;
		try {
			// The stream is opened before the inventory is loaded, so the file is created or
			// truncated even when loading then fails.
			out = new FileOutputStream(outputFile);
			OracleHomeInventory oraHome = InventoryFactory.getOracleHomeInventory(oraHomeDir);

			// Fields are joined with bare commas and no quoting. getBytes encodes with the
			// platform default charset.
			out.write(("Oracle Home," + oraHomeDir.getAbsolutePath() + System.getProperty("line.separator"))
					.getBytes());
			Collection<Distribution> distributions = oraHome.getInstalledDistributions();
			Collection<FeatureSet> features;
			Collection<Component> components;
			Collection<Patch> patches;

			for (Distribution dist : distributions) {

				out.write(("Distribution," + dist.getName() + "," + dist.getVersion() + System
						.getProperty("line.separator")).getBytes());

				features = dist.getFeatureSets();
				for (FeatureSet feat : features) {
					if (oraHome.isFeatureSetinstalled(feat.getName(), feat.getVersion())) {
						// Extended rows carry two extra columns, so FeatureSet rows can differ in
						// width within one file.
						if (_isExtended && 
							!StringUtil.isNullOrEmpty(feat.getType()) && 
							!StringUtil.isNullOrEmpty(feat.getSubType())) {
							
							out.write(("FeatureSet," + feat.getName() + "," + feat.getVersion() + "," +
									feat.getType() + "," + feat.getSubType() +
									System.getProperty("line.separator")).getBytes());
						} else {
							out.write(("FeatureSet," + feat.getName() + "," + feat.getVersion() + System
									.getProperty("line.separator")).getBytes());
						}

						components = feat.getComponents();
						for (Component comp : components) {
							if (oraHome.isComponentInstalled(comp.getName(), comp.getVersion())) {

								out.write(("Component," + comp.getName() + "," + comp.getVersion() + System
										.getProperty("line.separator")).getBytes());

								patches = oraHome.getInstalledPatches(comp);
								for (Patch patch : patches) {
									if (oraHome.isPatchInstalled(patch.getPatchId())) {
										// Here the "ID: " and "UID: " labels are part of the field
										// values, unlike the other rows.
										out.write(("Patch," 
												+ "ID: " 
												+  patch.getPatchId() + "," 
												+ "UID: " 
												+ patch.getUniquePatchId() 
												+ System.getProperty("line.separator")).getBytes());
									}
								}
							}
						}
					}

				}

			}
			out.flush();
		} finally {
			// The stream is closed even when a write or the inventory lookup throws.
			if (out != null) {
				out.close();
			}
		}
	}

    /**
     * @param args - the command-line arguments
     */
    public static void main(String[] args)
    {
        
        // Every exception, including validation errors, ends up in this catch and is printed.
        // The process then exits with a non-zero status.
        try
        {   
            //process the command-line parmeters
            processArgs(args);            
            // validateArgs signals failure only by throwing. Its return value is always true and
            // is ignored.
            validateArgs();
            
            //if no help instructions were requested, run the tool
            if (!_help)
            {
                File oraHomeDir = null;
                
                //if the oracle home parameter wasn't specified then
                //execute the inventory dump on the parent oracle home
                //of the oui directory where this class is contained
                if (StringUtil.isNullOrEmpty(_oraHomePath))
                {
                    // validateArgs has already thrown when neither -oracle_home nor a parent home
                    // is available.
                    oraHomeDir = new File(getParentOracleHome().getCanonicalPath());
                    
                }
                else
                {
                    oraHomeDir = new File (_oraHomePath);
                   
                }
                
                //dump the results to console window
                if (!StringUtil.isNullOrEmpty(_outputType) && _outputType.equalsIgnoreCase("report") || 
                    StringUtil.isNullOrEmpty(_outputFilePath))
                {
                    // Because && binds tighter than ||, this branch runs either when the format is
                    // report or when no output file is given, whatever the format.
                    dumpToConsole(oraHomeDir);
                }
                
                //dump the results to a comma delimited file
                else if (!StringUtil.isNullOrEmpty(_outputType) && _outputType.equalsIgnoreCase("csv") ||
                        !StringUtil.isNullOrEmpty(_outputFilePath) && _outputFilePath.endsWith(".csv"))
                {
                    // Reaching this point means an output file was given, because the console
                    // branch takes every run without one. The extension is appended when missing:
                    // with -output_format csv, "inv" becomes "inv.csv" and "inv.xml" becomes
                    // "inv.xml.csv".
                    if (!_outputFilePath.endsWith(".csv"))
                        _outputFilePath = _outputFilePath + ".csv";
                    dumpToCsv (oraHomeDir);
                }
                
                //if the output type is specified than use it, else create a .xml file
                else if (!StringUtil.isNullOrEmpty(_outputType) && _outputType.equalsIgnoreCase("xml") ||
                        !StringUtil.isNullOrEmpty(_outputFilePath) && _outputFilePath.endsWith(".xml"))
                {
                    // This branch is reached only when report and csv did not match. A file name
                    // ending in .csv takes the csv branch even with -output_format xml.
                    if (!_outputFilePath.endsWith(".xml"))
                        _outputFilePath = _outputFilePath + ".xml";
                    dumpToXml(oraHomeDir);
                }
                
            }
        } 
        catch (Exception e)
        {
            e.printStackTrace();
            System.exit(1);
        }        
    }
    
    
   
    /**
     * This method parses the command-line parameters and 
     * assigns them the objects member variables
     * @param args - input parameters
     * @throws Exception
     */
    private static void processArgs(String[] args) throws Exception
    {
        String parameter = null;
        String value = null;
        
        //iterate thru the passed in arguments
        for (int i = 0; i < args.length; i++)    
        {            
            // Flag names are compared ignoring case. value is simply the next argument, so
            // "-oracle_home -extended" takes "-extended" as the path instead of failing.
            parameter = args[i];
            if (i+1 < args.length)
                value = args[i + 1];
            
            if (parameter.equalsIgnoreCase(ORACLE_HOME_ARG))
            {
                if (StringUtil.isNullOrEmpty(value))
                    throw new Exception ("The " + ORACLE_HOME_ARG + " hasn't been specified or is empty");
                else
                    _oraHomePath = value;
                        
                // Skips the value just consumed.
                i++;
            }
            
            else if (parameter.equalsIgnoreCase(OUTPUT_FILE_ARG))
            {
                if (StringUtil.isNullOrEmpty(value))
                    throw new Exception ("The " + OUTPUT_FILE_ARG + " hasn't been specified or is empty");
                else
                    _outputFilePath = value;
                
                i++;
            }
            
            else if (parameter.equalsIgnoreCase(OUTPUT_TYPE_ARG))
            {
                if (StringUtil.isNullOrEmpty(value))
                    throw new Exception ("The " + OUTPUT_TYPE_ARG + " hasn't been specified or is empty");
                else
                    _outputType = value;
                
                i++;
            }
            
            else if (parameter.equalsIgnoreCase(JRE_LOC))
            {
                //skip the jreLoc parameter together with its value
                i++;
            }
            else if (parameter.equalsIgnoreCase(EXTENDED))
            {
                //Enable this parameter when invoked with the -extended flag
                _isExtended = true;
            }
            
            else if (parameter.equalsIgnoreCase(HELP))
            {
                // Usage is printed as soon as -help is seen, so a later invalid argument still
                // throws after the usage text appears.
                _help = true;
                printUsageInstructions();
            }
            else if (parameter.equalsIgnoreCase(IGNORE_PARAMS))
            {
                //just here to "eat" the parameter
            }
            else
                throw new Exception ("Invalid input parameter: " + parameter);

            parameter = null;
            // Resetting value means a flag given as the last argument finds no value and throws.
            value = null;
                 
        }
        
        //if no arguments were passed in and there is no parent oracle home,
        //print the usage instructions
        if (args.length==0 && null == getParentOracleHome())
        {
            // With no arguments and no parent home, usage is printed here, and validateArgs then
            // throws for the missing oracle home.
            printUsageInstructions();
        }
    }

    
    /**
     * This method identifies the parent oracle home of the oui directory 
     * where this class is contained and if it is a valid
     * oracle home directory, then its file reference is returned
     * @return File reference to the parent Oracle Home of this oui directory
     * @throws InventoryException
     * @throws IOException
     */
    private static File getParentOracleHome()
        throws InventoryException, IOException
    {
        // The lookup starts from the current working directory, not from where the class lives.
        // The working directory must sit directly inside a directory named exactly "oui". For
        // example, working in /u01/home/oui/bin returns /u01/home.
        File currentDir = new File(".");
        //get the parent directory of the current directory
        File ouiDir = currentDir.getCanonicalFile().getParentFile();
                
        //check if the parent directory is the oui directory
        //if so then return its parent as the oracle home, otherwise null
        if (ouiDir != null && ouiDir.getName().equals(OUI_DIR_NAME))
        {
            // The result is discarded. The call makes an invalid home throw InventoryException
            // instead of being returned.
            InventoryFactory.getOracleHomeInventory(ouiDir.getParentFile().getCanonicalFile());
            return ouiDir.getParentFile().getCanonicalFile();
        }
        else
            return null;
    }
    
    
    /**
     * This method displays the input parameters this
     * class accepts and some additional instructions
     * pertaining to the input parameters themselves
     */
    private static void printUsageInstructions()
    {
        System.out.println
        (   "Usage: run viewInventory.cmd or viewInventory.sh with the following parameters:" 
            + System.getProperty("line.separator"));
        
        System.out.println("-oracle_home <full path of the Oracle " + 
                           "Home to analyze>: If not present if will use" + 
                           " the parent oracle home.");
        System.out.println("-output_file <full path of the file to " + 
                           "output the inventory>: if not present " + 
                           "output will be redirected to the console." + 
                            System.getProperty("line.separator"));

        System.out.println("-output_format <xml, csv or report>: Indicate the " + 
                           "output of this operation, value like xml and csv will " + 
                           "create an output file of that format and " + 
                           "report will print to the console, if not " + 
                           "present the output will automatically detect " + 
                           "it based on the output_file." + 
                           System.getProperty("line.separator"));
                
        System.out.println("-help Prints usage instructions");
        System.out.println("Notes:");
        System.out.println("*If the output_format parameter is not present then " + 
                           "it automatically detect if the output file needs to " + 
                           "be a csv file or xml file.");
        
    }
    
    
    /**
     * This method validates the input parameters
     * @return true if no validation errors occurred
     * @throws Exception
     */
    private static boolean validateArgs()
        throws Exception
    {   
  
        //if the oracle home parameter wasn't specified 
        //then check to see if the parent oracle home
        //is defined and if so then no errors occurred
        if (!_help && StringUtil.isNullOrEmpty(_oraHomePath, true) && null == getParentOracleHome())
        {
                throw new Exception ("The " + ORACLE_HOME_ARG + " hasn't been specified or is empty");
        }
        
        //if the output file haven't been specified then just send the output to console, which means no error
        //or if an output file has been specificied, then make sure it is a csv or xml extension,
        //and if it isn't that that the output_type hasn't been specified
        if (!_help && (!(StringUtil.isNullOrEmpty(_outputFilePath, true) 
                         || _outputFilePath.endsWith(".csv")
                         || _outputFilePath.endsWith(".xml")))
             && StringUtil.isNullOrEmpty(_outputType))
        {
            // Without -output_format, the output file must end in .csv or .xml. With a format, any
            // name is accepted and main appends the extension.
            throw new Exception ("The output file can be either a xml or csv file.");
        }
        
        //if an output type has been specified
        //then make sure its either xml, csv, or report
        if (!StringUtil.isNullOrEmpty(_outputType) && 
            !(_outputType.equals("xml") || 
              _outputType.equals("csv") || 
              _outputType.equals("report")))
        {
            // This check is case-sensitive and also runs with -help, so "XML" is rejected here
            // even though main compares ignoring case.
            throw new Exception ("The " + OUTPUT_TYPE_ARG + " must be one of xml, csv and report.");
        }
        
        //if you indicated an output type other than report then you must have specified the output_file too
        if (!StringUtil.isNullOrEmpty(_outputType) && (_outputType.equals("xml") || _outputType.equals("csv"))
            && StringUtil.isNullOrEmpty(_outputFilePath))
        {
            // report needs no file, but xml and csv always do.
            throw new Exception ("The " + OUTPUT_FILE_ARG + " must be specified.");
        }
        
        // Failures are reported only by the exceptions above, so the result is always true.
        return true;
    }
    
}
