package com.oracle.cie.gdr.dao.pom;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;

/**
 * A file of a component POM: its path (the element text) and the classifier that tells it apart
 * when a POM has several.
 */
public class PomFile extends AbstractDataHandlerWrapper
{
    public PomFile(IDataHandler dataHandler)
    {
        super(dataHandler);
    }

    public String getLocation()
    {
        return getDataHandler().getObject().toString().trim();
    }

    public String getClassifier()
    {
        return getStringAttribute("classifier");
    }
}
