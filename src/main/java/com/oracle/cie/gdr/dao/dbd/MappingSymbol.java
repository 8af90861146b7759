package com.oracle.cie.gdr.dao.dbd;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;

/**
 * One symbol of a mapping, the element text: a literal name, or a regular expression when the
 * regex attribute is true. Equality is the text and the flag.
 */
public class MappingSymbol extends AbstractDataHandlerWrapper
{
    public MappingSymbol(IDataHandler dataHandler)
    {
        super(dataHandler);
    }

    public String getSymbol()
    {
        return String.valueOf(getDataHandler().getObject());
    }

    public boolean isRegex()
    {
        return getBooleanAttribute("regex");
    }

    /**
     * @return true when the given symbol equals this literal symbol or matches this expression.
     */
    public boolean matches(String symbol)
    {
        return isRegex() ? symbol.matches(getSymbol()) : getSymbol().equals(symbol);
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }
        MappingSymbol that = (MappingSymbol) o;
        return isRegex() == that.isRegex() && getSymbol().equals(that.getSymbol());
    }

    @Override
    public int hashCode()
    {
        return 31 * getSymbol().hashCode() + (isRegex() ? 1 : 0);
    }
}
