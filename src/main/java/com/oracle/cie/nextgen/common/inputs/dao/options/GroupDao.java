/*
 * Exposes a group element's children as typed wrapper lists: plain option references and
 * references to mutually exclusive, mutually dependent, modifier and included groups.
 */
package com.oracle.cie.nextgen.common.inputs.dao.options;

import com.oracle.cie.common.dao.IDataHandler;

import java.util.List;

/**
 * A named group of options: &lt;option name="..."/&gt; members and references to other groups,
 * whose options belong to this group too.
 */
public class GroupDao extends ReferenceDao {
    public GroupDao(IDataHandler dataHandler) {
        super(dataHandler);
    }

    /**
     * Each getter reads the child elements of one tag name and wraps each in the given class, so
     * the tag strings here must match the document's element names.
     */
    public List<ReferenceDao> getOptions() {
        return getComplexValueWrappedList("option", ReferenceDao.class);
    }

    public List<MutuallyExclusiveOptionsRefDao> getMutuallyExclusiveGroups() {
        return getComplexValueWrappedList("mutually-exclusive-options-ref", MutuallyExclusiveOptionsRefDao.class);
    }

    public List<MutuallyDependentOptionsRefDao> getMutuallyDependentGroups() {
        return getComplexValueWrappedList("mutually-dependent-options-ref", MutuallyDependentOptionsRefDao.class);
    }

    public List<ModifierOptionsRefDao> getModifierGroups() {
        return getComplexValueWrappedList("modifier-options-ref", ModifierOptionsRefDao.class);
    }

    public List<IncludeOptionGroupRefDao> getIncludeOptionGroups() {
        return getComplexValueWrappedList("include-option-group", IncludeOptionGroupRefDao.class);
    }
}
