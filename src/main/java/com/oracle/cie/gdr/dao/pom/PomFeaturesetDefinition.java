package com.oracle.cie.gdr.dao.pom;

import com.oracle.cie.common.dao.IDataHandler;

import java.util.List;

/**
 * A POM of a feature set under the home of symbol: one of its libraries (library-ref), or an
 * aggregate of other POMs and POM groups.
 */
public class PomFeaturesetDefinition extends PomArtifact
{
    public PomFeaturesetDefinition(IDataHandler dataHandler)
    {
        super(dataHandler);
    }

    public String getSymbol()
    {
        return getStringAttribute("symbol");
    }

    public List<PomArtifact> getPomRefs()
    {
        return getComplexValueWrappedList("pom-ref", PomArtifact.class);
    }

    public List<PomGroupRef> getPomGroupRefs()
    {
        return getComplexValueWrappedList("pom-group-ref", PomGroupRef.class);
    }
}
