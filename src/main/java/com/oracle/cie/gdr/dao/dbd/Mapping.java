/*
 * A mapping element that adds the directory it names to a root mapping's symbols and mode. The
 * no-argument and directory constructors create a fresh element through the distribution helper.
 * equals and hashCode both read only the directory attribute, so they stay consistent.
 */
package com.oracle.cie.gdr.dao.dbd;

import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.gdr.helpers.DistributionHelper;

/**
 * The symbols that name one directory directly under the home. Equality is the directory alone.
 */
public class Mapping extends RootMapping
{
    public Mapping(IDataHandler dataHandler)
    {
        super(dataHandler);
    }

    public Mapping()
    {
        this(DistributionHelper.getInstance().create("mapping"));
    }

    public Mapping(String directory)
    {
        this();

        setDirectory(directory);
    }

    public String getDirectory()
    {
        return getStringAttribute("directory");
    }

    public void setDirectory(String directory)
    {
        setAttribute("directory", directory);
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        // Comparing getClass rather than using instanceof means a plain RootMapping never equals a
        // Mapping.
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }
        String directory = getDirectory();
        String thatDirectory = ((Mapping) o).getDirectory();
        // Two mappings without a directory are equal, and mappings for "lib" with different
        // symbols are equal too, so a HashSet keeps only the first of them.
        return directory != null ? directory.equals(thatDirectory) : thatDirectory == null;
    }

    @Override
    public int hashCode()
    {
        String directory = getDirectory();
        // Returning 0 for a missing directory matches equals treating two null directories as
        // equal.
        return directory != null ? directory.hashCode() : 0;
    }
}
