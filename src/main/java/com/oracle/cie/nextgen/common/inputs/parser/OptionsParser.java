/*
 * Loads an options XML descriptor bundled on the classpath, plus any extra descriptor files named
 * by a system property, and turns them into per-operation maps of option definitions keyed by
 * prefix and option name. A lazily created singleton parses every descriptor in its constructor.
 * The base descriptor supplies the operation options, the case-sensitivity flag and the default
 * operation, while every file adds its mutually exclusive and mutually dependent groups.
 * getOptions(operation) then resolves the operation's modifier group into a set of option names
 * and rebuilds the option map, filtering only the base file's options by that set.
 */
package com.oracle.cie.nextgen.common.inputs.parser;

import com.oracle.cie.gdr.helpers.DaoHelper;
import com.oracle.cie.nextgen.common.NLS;
import com.oracle.cie.nextgen.common.inputs.apis.Option;
import com.oracle.cie.nextgen.common.inputs.dao.options.GroupDao;
import com.oracle.cie.nextgen.common.inputs.dao.options.IncludeOptionGroupRefDao;
import com.oracle.cie.nextgen.common.inputs.dao.options.ModifierOptionsRefDao;
import com.oracle.cie.nextgen.common.inputs.dao.options.MutuallyDependentOptionsDao;
import com.oracle.cie.nextgen.common.inputs.dao.options.MutuallyDependentOptionsRefDao;
import com.oracle.cie.nextgen.common.inputs.dao.options.MutuallyExclusiveOptionsDao;
import com.oracle.cie.nextgen.common.inputs.dao.options.MutuallyExclusiveOptionsRefDao;
import com.oracle.cie.nextgen.common.inputs.dao.options.OperationOptionRefDao;
import com.oracle.cie.nextgen.common.inputs.dao.options.OptionDao;
import com.oracle.cie.nextgen.common.inputs.dao.options.OptionsDao;
import com.oracle.cie.nextgen.common.inputs.dao.options.OptionsInfoDao;
import com.oracle.cie.nextgen.common.inputs.dao.options.ReferenceDao;
import com.oracle.cie.nextgen.common.inputs.dao.options.StructureDao;
import com.oracle.cie.nextgen.common.inputs.impl.InputHandlerException;
import com.oracle.cie.nextgen.common.inputs.impl.OptionImpl;
import com.oracle.cie.nextgen.common.utils.Util;
import com.oracle.xmlns.oui.options.ContextEnum;

import java.io.File;
import java.io.InputStream;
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
 * This class reads the GDR Options xml descriptor and provides methods to access
 * the modifier options that fit to a specific operation.
 */
public class OptionsParser extends DaoHelper<OptionsInfoDao> {
    private static final Logger _log = Logger.getLogger(OptionsParser.class.getName());

    private static final String NAMESPACE = "http://xmlns.oracle.com/oui/options";
    private static final String OPTIONS_INFO = "options-info";

    /**
     * Classpath path of the base descriptor; it is also its key in optionsDao, which is how
     * getBaseOptionsDao and setupOptions tell the base file apart from extra files.
     */
    private static final String OUI_OPTIONS_FILE = "/resources/options.xml";
    /**
     * The property value is split by Util.getStringArray into file paths, each parsed after the
     * base descriptor.
     */
    public static final String OPTIONS_LOCATION_PROPERTY = "options.xml.location";

    /**
     * Cleared by reset, so the next getInstance parses all descriptors again.
     */
    private static OptionsParser _instance = null;

    // Map<Prefix, Map<Option Name, OptionImpl>>
    private Map<String, Map<String, Option>> _options;

    // Stores the list of operation options
    private Set<String> operationOptions;

    // Stores the set of Mutually exclusive options
    private Map<String, Set<String>> distinctGroups;

    // Stores the set of Mutually dependent options
    private Map<String, Set<String>> dependentGroups;

    // Set of modifier options applicable with specified operation
    private Set<String> modifierGroupOptions;

    /**
     * Keyed by file path, and insertion-ordered so the base descriptor is always visited first in
     * setupOptions, before the check-skipping flag is forced on by the first extra file.
     */
    private Map<String, OptionsInfoDao> optionsDao;
    
    private boolean isCaseSensitive = false;

    /**
     * Creates the options parser utility based on the input stream.
     * @return OptionsParser Instance
     * @throws InputHandlerException
     */
    public static synchronized OptionsParser getInstance() throws InputHandlerException {
        // If the constructor throws, _instance stays null and the next call retries the whole
        // parse.
        if (_instance == null) {
            _instance = new OptionsParser();
        }
        return _instance;
    }

    /**
     * Parses every descriptor eagerly; a failure is logged and rethrown so no half-built instance
     * is stored.
     */
    private OptionsParser() throws InputHandlerException {
        super(OptionsInfoDao.class);
        try {
            parseOptionsDao();
        } catch (InputHandlerException e) {
            _log.log(Level.SEVERE, "OptionsParser" + e.getMessage());
            throw e;
        }
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    // Name of the root element
    @Override
    public String getRootElement() {
        return OPTIONS_INFO;
    }

    @Override
    public String getPath() {
        return "";
    }

    private void parseOptionsDao() throws InputHandlerException {
        // The base descriptor must be stored before getBaseOptionsDao is called two lines later,
        // because that method reads it back out of this map.
        optionsDao = new LinkedHashMap<String, OptionsInfoDao>();
        // Parse default options.xml
        optionsDao.put(OUI_OPTIONS_FILE,
                getOptionsInfoDao(OptionsParser.class.getResourceAsStream(OUI_OPTIONS_FILE)));
        StructureDao structure = getBaseOptionsDao().getStructure();
        this.isCaseSensitive = getBaseOptionsDao().isCaseSensitive();
        // Operation options come only from the base descriptor; extra files never add to this set.
        operationOptions = getOptionRefs(structure.getOperations().getOptions());
        addDistinctGroups(structure);
        addDependentGroups(structure);
        // Now parse the additional options files named by the system property
        String xmlOption = System.getProperty(OPTIONS_LOCATION_PROPERTY);
        String[] files = Util.getStringArray(xmlOption);
        if (!Util.isEmpty(files)) {
            for (String file : files) {
                OptionsInfoDao optionsInfoDao = getOptionsInfoDao(file);
                // A group name that an extra file repeats replaces the earlier entry, because
                // addDistinctGroups and addDependentGroups store with put.
                optionsDao.put(file, optionsInfoDao);
                addDistinctGroups(optionsInfoDao.getStructure());
                addDependentGroups(optionsInfoDao.getStructure());
            }
        }
    }

    /**
     * Loads the modifier options mapping to the operation name. 
     * @param operation - Operation name of this installer
     * @return Map<String, Map<String, Option>>
     */
    public Map<String, Map<String, Option>> getOptions(String operation) {
        // Each call rebuilds _options from scratch, so a map returned earlier is replaced by the
        // field the next call builds.
        loadOptions(operation);
        return _options;
    }

    private void loadOptions(String operation) {
        setModifierGroupOptions(getBaseOptionsDao().getStructure(), operation);
        setupOptions();
    }

    // Processes the mutually exclusive options for future reference.
    private void addDistinctGroups(StructureDao structure) {
        // Created on first use because this method runs once for the base file and once per extra
        // file, all feeding the same map.
        if (distinctGroups == null) {
            distinctGroups = new HashMap<String, Set<String>>();
        }
        List<MutuallyExclusiveOptionsDao> mutuallyExclusiveOptions = structure.getMutuallyExclusiveOptions();
        if (!Util.isEmpty(mutuallyExclusiveOptions)) {
            for (MutuallyExclusiveOptionsDao meo : mutuallyExclusiveOptions) {
                distinctGroups.put(meo.getName(), getOptionRefs(meo.getOptions()));
            }
        }
    }

    // Processes the mutually dependent options for future reference.
    private void addDependentGroups(StructureDao structure) {
        if (dependentGroups == null) {
            dependentGroups = new HashMap<String, Set<String>>();
        }
        List<MutuallyDependentOptionsDao> mutuallyDependentOptions = structure.getMutuallyDependentOptions();
        if (!Util.isEmpty(mutuallyDependentOptions)) {
            for (MutuallyDependentOptionsDao mdo : mutuallyDependentOptions) {
                dependentGroups.put(mdo.getName(), getOptionRefs(mdo.getOptions()));
            }
        }
    }

    // Builds the option map from all parsed options files.
    private void setupOptions() {
        _options = new LinkedHashMap<String, Map<String, Option>>();
        // Without modifier options for the operation, every option is added
        boolean skipModifierGroupCheck = Util.isEmpty(modifierGroupOptions);
        for (String file : optionsDao.keySet()) {
            File resourceDir = null;
            if (!Util.equals(file, OUI_OPTIONS_FILE)) {
                // Once set for the first extra file the flag stays true for later files too, so
                // options from extra files are never filtered.
                skipModifierGroupCheck = true;
                resourceDir = new File(file).getParentFile();
            }
            addOptions(optionsDao.get(file).getOptions(), resourceDir,
                       skipModifierGroupCheck);
        }
    }

    // Adds the options of each prefix, with help text from its resource bundle.
    private void addOptions(List<OptionsDao> options, File resourceDir, boolean skipModifierGroupCheck) {
        for (OptionsDao optionsDao : options) {
            String prefix = optionsDao.getPrefix();
            String resource = optionsDao.getResource();
            // One map per prefix is shared by all files; its capacity hint comes from whichever
            // file introduces the prefix first.
            if (!_options.containsKey(prefix)) {
                _options.put(prefix, new HashMap<String, Option>(optionsDao.getOptionDao().size()));
            }
            Map<String, Option> opts = _options.get(prefix);
            // Initialize resource bundle
            ResourceBundle rb = loadResourceBundle(resource, resourceDir, null);

            for (OptionDao optionDao : optionsDao.getOptionDao()) {
                // add only options of the operation's modifier group unless the check is skipped
                if (skipModifierGroupCheck || modifierGroupOptions.contains(optionDao.getName())) {
                    OptionImpl opt = new OptionImpl(optionDao.getName(), optionDao.getType(), prefix);
                    opt.setDeprecated(optionDao.isDeprecated());
                    // load help information
                    if (!Util.isNullOrBlank(optionDao.getHelpId(), true) &&
                        optionDao.isPublish()) {
                        String helpText = rb.getString(prefix + optionDao.getHelpId());
                        if (optionDao.isDeprecated()) {
                            helpText = NLS.getMsg("deprecated.msg", helpText);
                        }
                        opt.setHelp(helpText);
                    }
                    // populate default value
                    opt.setDefaultValue(optionDao.getDefaultValue());
                    // A later file that defines the same name under the same prefix overwrites the
                    // earlier option.
                    opts.put(optionDao.getName(), opt);
                }
            }
        }
    }

    // Set up the set specific to the operation.
    private void setModifierGroupOptions(StructureDao structure, String operation) {
        // The lookup always runs against the base descriptor's modifier groups, even when extra
        // files are loaded.
        GroupDao modiferDao = getGroupDao(structure.getModifierOptions(), operation);
        modifierGroupOptions = getGroupOptions(structure, modiferDao);
    }

    private GroupDao getGroupDao(List<? extends GroupDao> groupsDao, String operation) {
        // Null here flows into getGroupOptions, which turns it into an empty set.
        if (Util.isEmpty(groupsDao) || Util.isNullOrBlank(operation, true)) {
            return null;
        }
        GroupDao modiferDao = null;
        // The first group whose name matches wins; later groups with the same name are ignored.
        for (GroupDao modifier : groupsDao) {
            if (Util.equals(modifier.getName(), operation)) {
                modiferDao = modifier;
                break;
            }
        }
        return modiferDao;
    }

    // Returns list of operation specific options
    private Set<String> getGroupOptions(StructureDao structure, GroupDao modiferDao) {
        // A null group, from an unmatched name, contributes nothing, both at the top level and
        // inside the recursive calls below.
        if (modiferDao == null) {
            return new HashSet<String>(0);
        }
        // The result is the union of the group's direct option refs, the members of each
        // referenced exclusive and dependent group, and the expansion of each nested modifier and
        // aggregate group; e.g. direct refs {a,b}, exclusive group {c,d} and a nested modifier
        // with {e} yield {a,b,c,d,e}.
        Set<String> groupOptions = new HashSet<String>();
        groupOptions.addAll(getOptionRefs(modiferDao.getOptions()));
        // process mutually exclusive options
        List<MutuallyExclusiveOptionsRefDao> mutuallyExclusiveOptions = modiferDao.getMutuallyExclusiveGroups();
        if (!Util.isEmpty(mutuallyExclusiveOptions)) {
            for (MutuallyExclusiveOptionsRefDao meo : mutuallyExclusiveOptions) {
                // Group names are resolved against groups gathered from every parsed file, not
                // just the base descriptor.
                groupOptions.addAll(distinctGroups.get(meo.getName()));
            }
        }
        // process mutually dependent options
        List<MutuallyDependentOptionsRefDao> mutuallyDependentOptions = modiferDao.getMutuallyDependentGroups();
        if (!Util.isEmpty(mutuallyDependentOptions)) {
            for (MutuallyDependentOptionsRefDao mdo : mutuallyDependentOptions) {
                groupOptions.addAll(dependentGroups.get(mdo.getName()));
            }
        }
        // recursively process the modifier groups
        List<ModifierOptionsRefDao> modifierOptions = modiferDao.getModifierGroups();
        if (!Util.isEmpty(modifierOptions)) {
            for (ModifierOptionsRefDao meo : modifierOptions) {
                // Nested references are resolved among modifier groups and expanded with this same
                // method, so their own references are followed too.
                GroupDao group = getGroupDao(structure.getModifierOptions(), meo.getName());
                groupOptions.addAll(getGroupOptions(structure, group));
            }
        }
        // include options from aggregate
        List<IncludeOptionGroupRefDao> aggregateGoups = modiferDao.getIncludeOptionGroups();
        if (!Util.isEmpty(aggregateGoups)) {
            for (IncludeOptionGroupRefDao ag : aggregateGoups) {
                // Aggregate groups are looked up in a separate list but expanded the same way as
                // modifier groups.
                GroupDao group = getGroupDao(structure.getAggregateOptions(), ag.getName());
                groupOptions.addAll(getGroupOptions(structure, group));
            }
        }
        return groupOptions;
    }

    // Returns a list of groups that have mutually exclusive options
    public Map<String, Set<String>> getUniqueGroups() {
        // Returns the internal map itself, holding groups from all parsed files.
        return distinctGroups;
    }
    
    // Returns a list of groups that have mutually dependent options
    public Map<String, Set<String>> getDependentGroups() {
        return dependentGroups;
    }

    // Returns a list of operation options
    public Set<String> getOperationOptions() {
        return operationOptions;
    }

    public String getDefaultOperation() {
        // Taken from the base descriptor only.
        return getBaseOptionsDao().getStructure().getOperations().getDefault();
    }

    /**
     * Returns the context of the first operation option named like the argument, and ALL when none
     * matches.
     */
    public ContextEnum getContext(String operation) {
        List<OperationOptionRefDao> list = getBaseOptionsDao().getStructure().getOperations().getOptions();
        for (OperationOptionRefDao oor : list) {
            if (Util.equals(operation, oor.getName())) {
                return oor.getContext();
            }
        }
        return ContextEnum.ALL;
    }

    private OptionsInfoDao getBaseOptionsDao() {
        return optionsDao.get(OUI_OPTIONS_FILE);
    }

    /**
     * Does not touch an instance already handed out; only later getInstance calls see a fresh
     * parse, which also rereads the location property.
     */
    public static void reset() {
        _instance = null;
    }

    /**
     * Reference names collapse into a set, so duplicates appear once; a null or empty list gives
     * an empty set.
     */
    private static Set<String> getOptionRefs(List<? extends ReferenceDao> options) {
        if (!Util.isEmpty(options)) {
            Set<String> retVal = new HashSet<String>(options.size());
            for (ReferenceDao optRef : options) {
                retVal.add(optRef.getName());
            }
            return retVal;
        }
        return new HashSet<String>(0);
    }

    /**
     * Parses the options descriptor from the given stream.
     * @return OptionsInfoDao
     * @throws InputHandlerException
     */
    private OptionsInfoDao getOptionsInfoDao(InputStream is) throws InputHandlerException {
        // getResourceAsStream returns null when the resource is not on the classpath, so a missing
        // base descriptor ends up here.
        if (is == null) {
            InputHandlerException ex = new InputHandlerException("Options input stream specified was invalid.");
            _log.log(Level.SEVERE, "getOptionsInfo" + ex.getMessage());
            throw ex;
        }
        try {
            return getRootWrapper(is);
        } catch (Exception e) {
            // Any parse failure is wrapped so callers only deal with InputHandlerException.
            throw new InputHandlerException(e);
        }
    }
    
    /**
     * Parses the options descriptor from the given file.
     * @return OptionsInfoDao
     * @throws InputHandlerException
     */
    private OptionsInfoDao getOptionsInfoDao(String fileName) throws InputHandlerException {
        // The file is checked before parsing so a bad path in the system property gives a message
        // naming that path.
        if (!Util.isFileExists(fileName, false)) {
            InputHandlerException ex = new InputHandlerException("Options file specified was invalid: " + fileName);
            _log.log(Level.SEVERE, "getOptionsInfo" + ex.getMessage());
            throw ex;
        }
        try {
            return getRootWrapper(new File(fileName));
        } catch (Exception e) {
            throw new InputHandlerException(e);
        }
    }
    
    /**
     * Read once, from the base descriptor, during construction.
     */
    public boolean isCaseSensitive() {
        return isCaseSensitive;
    }
}
