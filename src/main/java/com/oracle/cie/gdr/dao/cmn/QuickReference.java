package com.oracle.cie.gdr.dao.cmn;

/**
 * A reference held in fields only, without an XML element behind it.
 */
public class QuickReference extends Reference
{
    private final String _name;
    private final String _version;

    public QuickReference(String name, String version)
    {
        super(null);
        _name = name;
        _version = version;
    }

    @Override
    public String getName()
    {
        return _name;
    }

    @Override
    public String getVersion()
    {
        return _version;
    }
}
