package com.oracle.cie.gdr.dao.cmn;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;

/**
 * The jars whose classpath a merged-jar library takes in.
 */
public class MergedJarClasspath extends AbstractDataHandlerWrapper
{
    public MergedJarClasspath(IDataHandler dataHandler)
    {
        super(dataHandler);
    }
}
