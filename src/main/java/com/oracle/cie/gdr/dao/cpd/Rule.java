/*
 * Wraps a rule element and exposes its eval, arg1 and arg2 attributes as strings; of these, only
 * arg2 can be changed through this class.
 */
package com.oracle.cie.gdr.dao.cpd;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;

/**
 * A condition on an entry: an evaluation type and its two arguments.
 */
public class Rule extends AbstractDataHandlerWrapper
{
    public Rule(IDataHandler dataHandler)
    {
        super(dataHandler);
    }

    public String getEval()
    {
        return getStringAttribute("eval");
    }

    public String getArg1()
    {
        return getStringAttribute("arg1");
    }

    public String getArg2()
    {
        return getStringAttribute("arg2");
    }

    public void setArg2(String arg2)
    {
        setAttribute("arg2", arg2);
    }
}
