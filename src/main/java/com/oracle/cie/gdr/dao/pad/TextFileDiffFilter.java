package com.oracle.cie.gdr.dao.pad;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;

/**
 * The text file diff filter of a patch artifact definition, handed to the carb diff handlers.
 */
public class TextFileDiffFilter extends AbstractDataHandlerWrapper
{
    public TextFileDiffFilter(IDataHandler dataHandler)
    {
        super(dataHandler);
    }
}
