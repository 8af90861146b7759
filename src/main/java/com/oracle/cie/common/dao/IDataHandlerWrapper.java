package com.oracle.cie.common.dao;

/**
 * A typed view (DAO) over one XML element.
 */
public interface IDataHandlerWrapper
{
  IDataHandler getDataHandler();
}
