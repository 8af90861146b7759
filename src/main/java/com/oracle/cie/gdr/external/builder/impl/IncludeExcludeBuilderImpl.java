package com.oracle.cie.gdr.external.builder.impl;

import com.oracle.cie.gdr.dao.cpd.IncludeExclude;
import com.oracle.cie.gdr.external.builder.IncludeExcludeBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * An include or exclude of a file map directory.
 */
public class IncludeExcludeBuilderImpl implements IncludeExcludeBuilder {

	/**
	 * @return The include or exclude elements, one for each builder.
	 */
	public static List<IncludeExclude> getFileMapIncludeExcludes(List<IncludeExcludeBuilder> builders) {
		List<IncludeExclude> result = new ArrayList<IncludeExclude>();
		for (int i = 0; i < builders.size(); i++) {
			result.add(new IncludeExclude());
		}
		return result;
	}
}
