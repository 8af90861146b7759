package com.oracle.cie.gdr.dao.di;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;

/**
 * A response file shipped with the distribution.
 */
public class ResponseFile extends AbstractDataHandlerWrapper
{
  public ResponseFile(IDataHandler dataHandler)
  {
    super(dataHandler);
  }
}
