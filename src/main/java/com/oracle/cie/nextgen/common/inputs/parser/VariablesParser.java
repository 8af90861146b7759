/*
 * Loads variable definitions from a bundled base XML resource plus optional product files, and
 * builds from them a type-keyed map of Variable objects, a table of mutually exclusive groups and
 * per-operation sets of mandatory variables. The constructor parses every source once into parsed
 * roots keyed by source, in load order, and later queries read those cached roots. getVariables
 * rebuilds its result on every call. One shared instance is created lazily by getInstance and can
 * be dropped by reset. The class also writes product variable files, and can merge new values into
 * a file that already exists.
 */
package com.oracle.cie.nextgen.common.inputs.parser;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.gdr.helpers.DaoHelper;
import com.oracle.cie.nextgen.common.NLS;
import com.oracle.cie.nextgen.common.inputs.apis.Variable;
import com.oracle.cie.nextgen.common.inputs.dao.variables.GroupDao;
import com.oracle.cie.nextgen.common.inputs.dao.variables.IncludeVariablesGroupRefDao;
import com.oracle.cie.nextgen.common.inputs.dao.variables.MutuallyExclusiveVariablesDao;
import com.oracle.cie.nextgen.common.inputs.dao.variables.MutuallyExclusiveVariablesRefDao;
import com.oracle.cie.nextgen.common.inputs.dao.variables.ReferenceDao;
import com.oracle.cie.nextgen.common.inputs.dao.variables.StructureDao;
import com.oracle.cie.nextgen.common.inputs.dao.variables.VariableDao;
import com.oracle.cie.nextgen.common.inputs.dao.variables.VariablesDao;
import com.oracle.cie.nextgen.common.inputs.dao.variables.VariablesInfoDao;
import com.oracle.cie.nextgen.common.inputs.impl.InputHandlerException;
import com.oracle.cie.nextgen.common.inputs.impl.VariableImpl;
import com.oracle.cie.nextgen.common.utils.Util;
import com.oracle.xmlns.oui.variables.VariablesType;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Parses and writes XML whose root element and namespace are given by getRootElement and
 * getNamespace, through the inherited DaoHelper machinery.
 */
public class VariablesParser extends DaoHelper<VariablesInfoDao>{

    private final static Logger _log = Logger
                                              .getLogger(VariablesParser.class.getName());

    public final static String NAMESPACE = "http://xmlns.oracle.com/oui/variables";
    private final static String VARIABLES_INFO = "variables-info";
    private final static String OUI_VARIABLES_FILE = "/resources/variables.xml";
    private final static String PRODUCT_VARIABLES_FILE = "/resources/product_variables.xml";
    public final static String VARIABLES_LOCATION_PROPERTY = "variables.xml.location";

    /**
     * Lazily created shared instance; null until the first successful getInstance and again after
     * reset.
     */
    private static VariablesParser _instance;

    /**
     * Type name, as given by the enum's name(), maps to variable name and then to the built
     * Variable; replaced wholesale by each loadVariables call.
     */
    private Map<String,Map<String,Variable>> _variables;
    /**
     * Source key (the base resource path, the bundled product resource path or a product file
     * path) maps to its parsed root; the LinkedHashMap keeps the base first so later product
     * definitions can override it.
     */
    private Map<String,VariablesInfoDao> variablesDao;
    /**
     * Mutually exclusive group name maps to its member variable names, gathered from every loaded
     * source; a later group with the same name replaces an earlier one.
     */
    private Map<String, Set<String>> distinctGroups;
    /**
     * Read only from the base resource, never from product files.
     */
    private boolean isCaseSensitive=false;

    /**
     * Retrieve the VariablesParser instance
     *
     * @return
     * @throws InputHandlerException
     */
    public static synchronized VariablesParser getInstance()
                                                            throws InputHandlerException {
        // The field is assigned only if the constructor returns, so a failed parse leaves it null
        // and the next call tries again.
        if (_instance == null) {
            _instance = new VariablesParser(
                                               );
        }

        return _instance;
    }

    /**
     * Base constructor, initialize the required parameters.
     */
    private VariablesParser(
                            ) throws InputHandlerException {
        super(VariablesInfoDao.class);
            try {
                 // A parse failure is logged and rethrown, so no half-built instance is ever
                 // stored.
                 parseVariablesDao();

            } catch (InputHandlerException e) {
                _log.log(Level.SEVERE, "VariablesParser" + e.getMessage());
                throw e;
            }
    }

    /**
     * Returns the variables.xml namespace
     */
    @Override
    public String getNamespace() {
        return NAMESPACE;
    }


    /**
     * Returns the variables.xml root element
     */
    @Override
    public String getRootElement() {
        return VARIABLES_INFO;
    }

    @Override
    public String getPath() {
        return "";
    }


    private void parseVariablesDao() throws InputHandlerException {
        this.variablesDao=new LinkedHashMap<String,VariablesInfoDao>();
        // The base resource must be present, because the stream overload throws on a null stream;
        // it is put first so that getBaseVariablesDao can find it on the next line.
        variablesDao.put(OUI_VARIABLES_FILE,getVariablesInfoDao(VariablesParser.class.getResourceAsStream(OUI_VARIABLES_FILE)));
        this.isCaseSensitive=getBaseVariablesDao().isCaseSensitive();
        addDistinctGroups(getBaseVariablesDao().getStructure());
        processProductVariables();

    }

    private void processProductVariables() throws InputHandlerException {
        // The property may name several files, split by Util.getStringArray; when it yields no
        // entries the bundled product resource is used instead.
        String xmlVariables=System.getProperty(VARIABLES_LOCATION_PROPERTY);
        String[] files = Util.getStringArray(xmlVariables);
        if(!Util.isEmpty(files))
        {
            for(String file :files)
            {
               // Paths that do not exist are skipped silently rather than failing construction.
               if(Util.isFileExists(file))
                   processProductVariablesFile(file);
            }
        } else {
           // A missing bundled product resource is not an error; only the base file is then
           // loaded.
           InputStream is = VariablesParser.class.getResourceAsStream(PRODUCT_VARIABLES_FILE);
           if(is !=null){
               VariablesInfoDao variablesInfoDao = getVariablesInfoDao(is);
               variablesDao.put(PRODUCT_VARIABLES_FILE,variablesInfoDao);
               addDistinctGroups(variablesInfoDao.getStructure());
              }

        }
    }

    private void processProductVariablesFile(String file) throws InputHandlerException{
        VariablesInfoDao variablesInfoDao =getVariablesInfoDao(file);
        // Files that declare no variables are not registered, so their structure groups are also
        // ignored.
        if(!Util.isEmpty(variablesInfoDao.getVariables()))
        {
            variablesDao.put(file,variablesInfoDao);
            addDistinctGroups(variablesInfoDao.getStructure());
        }
    }

    /**
     * Parses the stored base and product-variables.xml files and creates a Map of variables and their defaults
     *
     * @throws InputHandlerException
     */
    public Map<String,Map<String,Variable>> getVariables() throws InputHandlerException{
        // Rebuilds _variables from the cached parsed roots on every call and returns the field
        // itself, not a copy.
        loadVariables();
        return _variables;
    }

    private void addDistinctGroups(StructureDao structure) {
        // Created on the first call, which comes from parseVariablesDao with the base structure.
        if(distinctGroups ==null){
            distinctGroups = new HashMap<String,Set<String>>();
        }

        if(structure==null)
            return;

        List<MutuallyExclusiveVariablesDao> mutuallyExclusiveVariables = structure.getMutuallyExclusiveVariables();
        if(!Util.isEmpty(mutuallyExclusiveVariables))
        {
            for(MutuallyExclusiveVariablesDao mev :mutuallyExclusiveVariables){
                // Later sources overwrite same-named groups from earlier ones in the shared map.
                distinctGroups.put(mev.getName(), getVariableRefs(mev.getVariables()));
            }
        }

    }

    private static Set<String> getVariableRefs(
                                               List<? extends ReferenceDao> variables) {
        // An empty reference list yields a fresh empty set; duplicate names collapse into one
        // entry.
        if (!Util.isEmpty(variables)) {
            Set<String> retVal = new HashSet<String>(variables.size());
            for (ReferenceDao optRef : variables) {
                retVal.add(optRef.getName());
            }
            return retVal;
        }
        return new HashSet<String>(0);
    }


    private void loadVariables() {
        _variables = new LinkedHashMap<String,Map<String,Variable>>();
        for(String file : variablesDao.keySet())
        {
            VariablesInfoDao varDao=variablesDao.get(file);
            File resourceDir=null;
            // The base resource gets a null directory; a product file passes its parent directory,
            // so its resource bundle is loaded relative to that file.
            if(!OUI_VARIABLES_FILE.equals(file)){
                resourceDir= new File(file).getParentFile();
            }
            addVariables(varDao.getVariables(),resourceDir);
        }
    }


    private void addVariables(List<VariablesDao> variables,File resourceDir) {
		
    	if(Util.isEmpty(variables))
    		return;
    	
		for(VariablesDao variablesDao :variables)
		{
			// The enum name is the outer key, so groups of one type from all sources share a
			// single inner map.
			String type = variablesDao.getType().name();
			String resource = variablesDao.getResource();
			
			if(!_variables.containsKey(type)){
			    // The initial capacity is sized from the first group of this type only; later
			    // groups still add to the same map.
			    _variables.put(type, new HashMap<String,Variable>(variablesDao.getVariableDao().size()));
			}
			
			Map<String,Variable> vars=_variables.get(type);
            ResourceBundle rb = loadResourceBundle(resource,resourceDir,null);
            if (!Util.isEmpty(variablesDao.getVariableDao())) {
                for (VariableDao variableDao : variablesDao.getVariableDao()) {
                    VariableImpl var=createVariable(rb,variableDao);
                    // Because sources are walked base first, a product variable with the same name
                    // and type replaces the base definition.
                    vars.put(variableDao.getName(), var);
                }
            }
		}
	}

    private static VariableImpl createVariable(ResourceBundle rb,
                                               VariableDao variableDao) {
        VariableImpl var = new VariableImpl(variableDao.getName(),
                                            variableDao.getType());
        var.setDeprecated(variableDao.isDeprecated());
        var.setSecure(variableDao.isSecure());
        var.setSuppressedOnSilent(variableDao.suppressOnSilent());
        var.setCalculate(variableDao.calculate());
        var.setAdvise(variableDao.isAdvise());
        var.setBaseClass(variableDao.getBaseClass());
        var.setVarClass(variableDao.getVarClass());
        var.setComputeAtClone(variableDao.computeAtClone());
        var.setValidate(variableDao.validate());
        var.setGenerate(variableDao.generate());
        var.setPublish(variableDao.isPublish());
        // Help text is set only when a non-blank help id exists, the variable is published and a
        // bundle was loaded; getString throws MissingResourceException when the id is absent from
        // the bundle.
        if (!Util.isNullOrBlank(variableDao.getHelpId(), true) &&
            variableDao.isPublish() && rb != null) {
            String helpText = rb.getString(variableDao.getHelpId());
            helpText =
                    NLS.getMsg("variable.help.display.format", variableDao.getName(), helpText);
            if (variableDao.isDeprecated())
                helpText = NLS.getMsg("deprecated.msg", helpText);
            var.setHelp(helpText);
        }
        var.setDefaultValue(variableDao.getValue());
        var.setDefaultResponseValue(variableDao.getDefaultResponseValue());
        return var;
    }

    /**
     * Returns the first group whose name equals the operation, or null when none matches, the list
     * is empty or the operation is blank.
     */
    private static GroupDao getGroupDao( List<? extends GroupDao> groupsDao,
                                        String operation){
        if(Util.isEmpty(groupsDao) || Util.isNullOrBlank(operation, true))
            return null;
        GroupDao modiferDao = null;
        for(GroupDao modifier : groupsDao){
            if(Util.equals(modifier.getName(), operation)){
                modiferDao = modifier;
                break;
            }
        }
        return modiferDao;
    }

    /**
     * Returns the union of the group's direct references, the members of each referenced mutually
     * exclusive group and, recursively, every included aggregate group.
     */
    private Set<String> getGroupVariables(StructureDao structure,GroupDao groupDao ){
        if(groupDao ==null || structure==null)
            return new HashSet<String>(0);
        Set<String> groupVariables = new HashSet<String>();
        groupVariables.addAll(getVariableRefs(groupDao.getVariables()));
        List<MutuallyExclusiveVariablesRefDao> mutuallyExclusiveVariables
        = groupDao.getMutuallyExclusiveGroups();
        if(!Util.isEmpty(mutuallyExclusiveVariables))
        {
            for(MutuallyExclusiveVariablesRefDao mev :mutuallyExclusiveVariables){
                // Members come from distinctGroups, so the group must have been registered by
                // addDistinctGroups while loading.
                groupVariables.addAll(distinctGroups.get(mev.getName()));
            }
        }

        List<IncludeVariablesGroupRefDao> aggregateGoups = groupDao.getIncludeVariablesGroups();
        if(!Util.isEmpty(aggregateGoups))
        {
            for(IncludeVariablesGroupRefDao ag : aggregateGoups){
                // Included groups are resolved only among this same structure's aggregate groups;
                // a name that is not found resolves to null and adds nothing.
                GroupDao group = getGroupDao(structure.getAggregateVariables(),ag.getName());
                groupVariables.addAll(getGroupVariables(structure,group));
            }
        }
        return groupVariables;
    }


    public Map<String, Set<String>> getUniqueGroups() {
        return distinctGroups;
    }


    /**
     * Collects the mandatory group named by the operation from every loaded source's structure and
     * merges them into one set.
     */
    public Set<String> getMandatoryVariables(String operation) {
        Set<String> mandatoryVariables = new HashSet<String>();
        for (String file : variablesDao.keySet()) {
           StructureDao structure = variablesDao.get(file).getStructure();
           if(structure!=null)
           {
               GroupDao mandatoryVariablesDao = getGroupDao(structure.getOperationMandatoryVariables(), operation);
               if(mandatoryVariablesDao!=null){
                   mandatoryVariables.addAll(getGroupVariables(structure, mandatoryVariablesDao));
               }
           }
        }
        return mandatoryVariables;
    }

    private VariablesInfoDao getBaseVariablesDao() {
        return variablesDao.get(OUI_VARIABLES_FILE);
    }

    public static void reset() {
        _instance =null;
    }

    /**
     * Any exception from parsing is wrapped in InputHandlerException so callers handle a single
     * checked type.
     */
    private VariablesInfoDao getVariablesInfoDao(
                                       InputStream is)
            throws InputHandlerException {
        if (is == null) {
            InputHandlerException ex =
                new InputHandlerException("variables input stream specified was invalid.");
            _log.log(Level.SEVERE, "getVariablesInfoDao" + ex.getMessage());
            throw ex;
        }

        try {
            return getRootWrapper(is);
        } catch (Exception e) {
            throw new InputHandlerException(e);
        }
    }

    private VariablesInfoDao getVariablesInfoDao(
                                       String fileName)
            throws InputHandlerException {
        // A path that fails the existence check is logged and rejected before any parsing is
        // tried.
        if (!Util.isFileExists(fileName, false)) {
            InputHandlerException ex = new InputHandlerException("variables file specified was invalid: " +
                                                                 fileName);
            _log.log(Level.SEVERE, "getVariablesInfoDao" + ex.getMessage());
            throw ex;
        }
        try {
            return getRootWrapper(new File(fileName));
        } catch (Exception e) {
            throw new InputHandlerException(e);
        }
    }

    public boolean isCaseSensitive(){
    	return isCaseSensitive;
    }

    /**
     * Delegates to the inherited create with this format's namespace and root element name.
     */
    public IDataHandler createInfo() {
        return create(NAMESPACE, VARIABLES_INFO);
    }

    /**
     * Writes the given definitions as a single group of type PRODUCT.
     */
    public void writeProductVariablesFile(List<VariableDao> productVars, File dir, String distName, String distVersion, String resName) throws DataHandlerException {
        Map<VariablesType, List<VariableDao>> varMap = new HashMap<VariablesType,List<VariableDao>>(1);
        varMap.put(VariablesType.PRODUCT, productVars);
        writeVariableFile(varMap,dir,distName,distVersion,resName);
    }

    /**
     * Types with an empty list are left out, and a root whose map is empty is still saved with no
     * groups.
     */
    private void writeVariableFile(Map<VariablesType, List<VariableDao>> varMap,
                                   File dir, String distName, String distVersion, String resName) throws DataHandlerException {
        try {
        VariablesInfoDao variablesInfo = new VariablesInfoDao(distName,distVersion);
        List<VariablesDao> varDaos = new ArrayList<VariablesDao>();
        if(!Util.isEmpty(varMap)){
            for(VariablesType type : varMap.keySet()){
                List<VariableDao> vars = varMap.get(type);
                if(!Util.isEmpty(vars)){
                    // Each group's resource path is the resName placed under a "resources/"
                    // prefix.
                    VariablesDao dao = new VariablesDao(type.value(),"resources/"+resName);
                    dao.setVariables(vars);
                    varDaos.add(dao);
                }
            }
        }
        variablesInfo.setVariables(varDaos);
        save(variablesInfo, dir);
        } catch (InputHandlerException e) {
            throw new DataHandlerException(e);
        }
    }

    /**
     * The same File is read for its current content and then passed as the save target.
     */
    public void writeVariableFileWithValue(Map<String,String> values,File file, String distName, String distVersion, String resName)
            throws DataHandlerException, InputHandlerException {
        writeVariableFile(getValueUpdatedDaos(values,file), file, distName, distVersion, resName);
    }

    /**
     * Empty values returns the file's current content unchanged, to be written back as it is.
     * Otherwise, each loaded definition whose name is in values gets the new value, set on the
     * cached definition object itself, and is added to its type's list, seeded from the file's
     * list for that type. Example: values {A=1}, A of type PRODUCT, file holds PRODUCT [B]; the
     * result is PRODUCT [B, A]. Types without any matching name are dropped from the result even
     * if the file held them.
     */
    private Map<VariablesType, List<VariableDao>> getValueUpdatedDaos(
                                          Map<String,String> values,File file) throws InputHandlerException {
        Map<VariablesType, List<VariableDao>> existing = getVariableDaos(file);
        if(!Util.isEmpty(values)){
            Map<VariablesType, List<VariableDao>> variables = new HashMap<VariablesType,List<VariableDao>>();
            Map<VariablesType, List<VariableDao>> varDaos=getVariableDaoMap();
            if(!Util.isEmpty(varDaos)){
                for(VariablesType type : varDaos.keySet()){
                    List<VariableDao> vars = varDaos.get(type);
                    if(!Util.isEmpty(vars)){
                        for(VariableDao dao:vars){
                            if(values.containsKey(dao.getName())){
                                dao.setValue(values.get(dao.getName()));
                                if(!variables.containsKey(type)){
                                    if(existing.containsKey(type)){
                                        variables.put(type,existing.get(type));
                                    }else{
                                        variables.put(type,new ArrayList<VariableDao>());
                                    }
                                }
                                // Definitions marked computeAtClone get the new value but are not
                                // written out.
                                if(!dao.computeAtClone()){
                                    // An entry already present that is equal to this one is
                                    // removed first, so the updated one appears only once.
                                    if(variables.get(type).contains(dao)){
                                        _log.finest("Replacing existing variable value: " + dao.getName());
                                        variables.get(type).remove(dao);
                                    }
                                    variables.get(type).add(dao);
                                }
                            }
                        }
                    }
                }
            }
            return variables;
        }
        return existing;
    }

    /**
     * Merges every loaded source's definitions by type, in load order; duplicates across sources
     * stay in the list.
     */
    private Map<VariablesType, List<VariableDao>> getVariableDaoMap() {
        Map<VariablesType, List<VariableDao>> variables = new HashMap<VariablesType,List<VariableDao>>();
        if(!Util.isEmpty(this.variablesDao)){
            for (String file : variablesDao.keySet()) {
                VariablesInfoDao infoDao=variablesDao.get(file);
                variables=extractDaos(variables,infoDao);
            }
        }
        return variables;
    }

    /**
     * Fills and returns the map it was given; null groups and groups without variables are
     * skipped.
     */
    private Map<VariablesType, List<VariableDao>> extractDaos(Map<VariablesType, List<VariableDao>> variables,VariablesInfoDao infoDao ) {
        if(infoDao!=null && !Util.isEmpty(infoDao.getVariables())){
            for(VariablesDao type : infoDao.getVariables()){
                if(type!=null){
                    if(!Util.isEmpty(type.getVariableDao())){
                        if(!variables.containsKey(type.getType())){
                            variables.put(type.getType(), new ArrayList<VariableDao>());
                        }
                        variables.get(type.getType()).addAll(type.getVariableDao());
                    }
                }
            }
        }
        return variables;
    }

    /**
     * Parses the file afresh without registering it in variablesDao; a null or missing file gives
     * an empty map.
     */
    public Map<VariablesType, List<VariableDao>> getVariableDaos(File variableFile ) throws InputHandlerException{
         Map<VariablesType, List<VariableDao>> variables = new HashMap<VariablesType,List<VariableDao>>();
         if(variableFile!=null && variableFile.exists()){
             VariablesInfoDao variablesInfoDao=getVariablesInfoDao(variableFile.getAbsolutePath());
             variables=extractDaos(variables, variablesInfoDao);
         }
         return variables;
     }

    /**
     * Returns the parsed root's name, or null when the file is null or missing.
     */
    public String getVariableInfoName(File variableFile ) throws InputHandlerException{
        if(variableFile!=null && variableFile.exists()){
            VariablesInfoDao variablesInfoDao=getVariablesInfoDao(variableFile.getAbsolutePath());
            return  variablesInfoDao.getName();
        }
        return null;
    }

    /**
     * Returns the parsed variable groups of the file, not a directory, or null when the file is
     * null or missing.
     */
    public List<VariablesDao> getResourceDir(File variableFile) throws InputHandlerException {
    if(variableFile!=null && variableFile.exists()) {
       VariablesInfoDao variablesInfoDao = getVariablesInfoDao(variableFile.getAbsolutePath());
       return variablesInfoDao.getVariables();
    }
    return null;
    }
}
