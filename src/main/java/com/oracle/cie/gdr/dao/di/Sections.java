/*
 * Wraps the sections container under oraparam and validates each nested section in order, treating
 * a null list as empty so that a container with no sections passes.
 */
package com.oracle.cie.gdr.dao.di;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.gdr.utils.OraparamException;

import java.util.List;

public class Sections extends AbstractDataHandlerWrapper
{
  public Sections(IDataHandler dataHandler)
  {
    super(dataHandler);
  }

  public List<Section> getSections()
  {
    return getComplexValueWrappedList("section", Section.class);
  }

  public void validate() throws OraparamException
  {
    List<Section> sections = getSections();
    if(sections != null)
    {
      for(Section section : sections)
        section.validate();
    }
  }
}
