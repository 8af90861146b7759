/*
 * Wraps a POM group element: its name, version and symbol attributes, and its "pom" children read
 * as component POM definitions. The class keeps no state of its own, so each getter reads the
 * underlying element again.
 */
package com.oracle.cie.gdr.dao.pom;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;

import java.util.List;

/**
 * A named, versioned group of component POMs written under the home of symbol.
 */
public class PomGroup extends AbstractDataHandlerWrapper
{
    public PomGroup(IDataHandler dataHandler)
    {
        super(dataHandler);
    }

    public String getName()
    {
        return getStringAttribute("name");
    }

    public String getVersion()
    {
        return getStringAttribute("version");
    }

    public String getSymbol()
    {
        return getStringAttribute("symbol");
    }

    public List<PomComponentDefinition> getPoms()
    {
        return getComplexValueWrappedList("pom", PomComponentDefinition.class);
    }
}
