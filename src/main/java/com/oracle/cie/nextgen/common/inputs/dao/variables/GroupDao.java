package com.oracle.cie.nextgen.common.inputs.dao.variables;

import com.oracle.cie.common.dao.IDataHandler;

import java.util.List;

/**
 * A named group of variables: &lt;variable name="..."/&gt; members and references to other groups,
 * whose variables belong to this group too.
 */
public class GroupDao extends ReferenceDao {
    public GroupDao(IDataHandler dataHandler) {
        super(dataHandler);
    }

    public List<ReferenceDao> getVariables() {
        return getComplexValueWrappedList("variable", ReferenceDao.class);
    }

    public List<MutuallyExclusiveVariablesRefDao> getMutuallyExclusiveGroups() {
        return getComplexValueWrappedList("mutually-exclusive-variables-ref", MutuallyExclusiveVariablesRefDao.class);
    }

    public List<IncludeVariablesGroupRefDao> getIncludeVariablesGroups() {
        return getComplexValueWrappedList("include-variables-group", IncludeVariablesGroupRefDao.class);
    }
}
