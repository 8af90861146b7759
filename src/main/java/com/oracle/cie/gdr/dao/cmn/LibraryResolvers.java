/*
 * Wraps the data handler of a library's resolvers element, adding nothing to the wrapper it
 * extends.
 */
package com.oracle.cie.gdr.dao.cmn;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;

/**
 * The resolvers of a library.
 */
public class LibraryResolvers extends AbstractDataHandlerWrapper
{
    public LibraryResolvers(IDataHandler dataHandler)
    {
        super(dataHandler);
    }
}
