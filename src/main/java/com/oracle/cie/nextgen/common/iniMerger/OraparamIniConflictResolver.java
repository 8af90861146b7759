package com.oracle.cie.nextgen.common.iniMerger;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Hands each merged section to its SectionResolver ([Oracle] to OracleSectionResolver). A section
 * without a resolver keeps its keys that have a single value and leaves the others unresolved.
 * Unresolved keys are taken out of the section, so the merged file holds them only commented out.
 */
public class OraparamIniConflictResolver {
    private final Map<String, SectionResolver> _resolvers = new HashMap<String, SectionResolver>();
    private HashMap<String, Set<String>> _unresolved = new HashMap<String, Set<String>>();

    public OraparamIniConflictResolver() {
        _resolvers.put("Oracle", new OracleSectionResolver());
    }

    public void resolve(HashMap<String, Set<String>> section, String sectionName) {
        _unresolved = new HashMap<String, Set<String>>();
        SectionResolver resolver = _resolvers.get(sectionName);
        if (resolver != null) {
            resolver.setUnresolvedParams(_unresolved);
            resolver.resolve(section);
        } else {
            for (Map.Entry<String, Set<String>> entry : section.entrySet()) {
                if (entry.getValue().size() > 1) {
                    _unresolved.put(entry.getKey(), entry.getValue());
                }
            }
        }
        section.keySet().removeAll(_unresolved.keySet());
    }

    /**
     * The keys left unresolved by the last resolve call, with their values.
     */
    public HashMap<String, Set<String>> getUnresolvedParams() {
        return _unresolved;
    }
}
