package com.oracle.cie.nextgen.common.iniMerger;

import java.util.HashMap;
import java.util.Set;

/**
 * Resolves the merged values of one ini section: each key maps to the distinct values found across
 * the files. Resolved keys are left in the map with their chosen value; keys the resolver cannot
 * decide go into the unresolved map.
 */
public interface SectionResolver {
    public void resolve(HashMap<String, Set<String>> sectionMap);

    public void setUnresolvedParams(HashMap<String, Set<String>> params);

    public HashMap<String, Set<String>> getUnresolvedParams();
}
