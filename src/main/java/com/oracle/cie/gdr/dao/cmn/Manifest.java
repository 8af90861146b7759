/*
 * Wraps the data handler of a library manifest element, adding nothing to the wrapper it extends.
 */
package com.oracle.cie.gdr.dao.cmn;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;

/**
 * The manifest of a manifest-type library.
 */
public class Manifest extends AbstractDataHandlerWrapper
{
    public Manifest(IDataHandler dataHandler)
    {
        super(dataHandler);
    }
}
