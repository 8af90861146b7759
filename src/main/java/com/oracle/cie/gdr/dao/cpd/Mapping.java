package com.oracle.cie.gdr.dao.cpd;

/**
 * An entry of a component file map that copies a source to a destination.
 */
public interface Mapping
{
    String getSource();

    void setSource(String source);

    String getDest();

    void setDest(String dest);

    String getId();

    void setId(String id);
}
