package com.oracle.cie.gdr.dao.dbd;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.gdr.helpers.DistributionHelper;

import java.util.List;

/**
 * The symbols that name the home directory itself, each a "symbol" child, with the directory mode.
 */
public class RootMapping extends AbstractDataHandlerWrapper
{
    public RootMapping(IDataHandler dataHandler)
    {
        super(dataHandler);
    }

    public RootMapping()
    {
        this(DistributionHelper.getInstance().create("root-mapping"));
    }

    public List<MappingSymbol> getMappingSymbols()
    {
        return getComplexValueWrappedList("symbol", MappingSymbol.class);
    }

    /**
     * Replaces the symbols by literal ones.
     */
    public void setSymbols(String[] symbols)
    {
        getDataHandler().setSimpleValue("symbol", symbols);
    }

    public void setSymbols(List<MappingSymbol> symbols)
    {
        setComplexValueWrappedList("symbol", symbols);
    }

    /**
     * @return a new symbol, not yet added to this mapping.
     */
    public MappingSymbol getMappingSymbol(String symbol, boolean regex)
    {
        MappingSymbol mappingSymbol = new MappingSymbol(DistributionHelper.getInstance().create("symbol"));
        mappingSymbol.getDataHandler().setObject(symbol);
        if (regex)
        {
            mappingSymbol.getDataHandler().setAttributeValue("regex", true);
        }
        return mappingSymbol;
    }

    public String getMode()
    {
        return getStringAttribute("mode");
    }

    public void setMode(String mode)
    {
        setAttribute("mode", mode);
    }
}
