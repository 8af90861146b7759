/*
 * Collects the name, wildcard, regex and path matcher of a file map include or exclude through
 * setters, then turns a list of these builders into IncludeExclude elements carrying the same four
 * values.
 */
package com.oracle.cie.gdr.external.builder.impl;

import com.oracle.cie.gdr.dao.cpd.IncludeExclude;
import com.oracle.cie.gdr.external.builder.IncludeExcludeBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * An include or exclude of a file map directory.
 */
public class IncludeExcludeBuilderImpl implements IncludeExcludeBuilder {

	private String _name;
	private String _wildcard;
	private String _regex;
	private String _pathMatcher;

	@Override
	public void setName(String name) {
		_name = name;
	}

	@Override
	public void setWildcard(String wildcard) {
		_wildcard = wildcard;
	}

	@Override
	public void setRegex(String regex) {
		_regex = regex;
	}

	@Override
	public void setPathMatcher(String pathMatcher) {
		_pathMatcher = pathMatcher;
	}

	/**
	 * @return The include or exclude elements, one for each builder.
	 */
	public static List<IncludeExclude> getFileMapIncludeExcludes(List<IncludeExcludeBuilder> builders) {
		List<IncludeExclude> result = new ArrayList<IncludeExclude>();
		for (IncludeExcludeBuilder builder : builders) {
			// Every builder passed in must be this class, because its private fields are read
			// directly; any other implementation fails here with a ClassCastException. A field
			// whose setter was never called is passed on as null.
			IncludeExcludeBuilderImpl impl = (IncludeExcludeBuilderImpl) builder;
			IncludeExclude includeExclude = new IncludeExclude();
			includeExclude.setName(impl._name);
			includeExclude.setWildcard(impl._wildcard);
			includeExclude.setRegex(impl._regex);
			includeExclude.setPathMatcher(impl._pathMatcher);
			result.add(includeExclude);
		}
		return result;
	}
}
