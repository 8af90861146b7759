/*
 * Stand-in for the patch tool's patch-metadata library (oracle.glcm.opatch.common), which no
 * registry serves. The patch inventory of an instance: the status, per phase, of the
 * configuration actions of each patch of its home, kept in a properties file as
 * "<patch id>.<PHASE>[.<action id>]=<STATUS>"; the entry without an action id stands for the whole
 * patch.
 */
package oracle.glcm.opatch.common.api;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;

public class DomainConfigInventory
{
    public enum PhaseType
    {
        OFFLINE, ONLINE
    }

    public enum Status
    {
        INITIAL, SUCCESS, FAILURE
    }

    private final File _file;
    private final Properties _entries = new Properties();

    public DomainConfigInventory(File file) throws IOException
    {
        _file = file;
        if (file.isFile())
        {
            try (InputStream in = new FileInputStream(file))
            {
                _entries.load(in);
            }
        }
    }

    /**
     * @return The patches whose actions of the phase have not all succeeded.
     */
    public Collection<Patch> getDelta(List<Patch> patches, PhaseType phase)
    {
        List<Patch> delta = new ArrayList<Patch>();
        for (Patch patch : patches)
        {
            String prefix = patch.getPatchId() + "." + phase;
            boolean done = false;
            for (String key : _entries.stringPropertyNames())
            {
                if (key.equals(prefix) || key.startsWith(prefix + "."))
                {
                    done = Status.SUCCESS.name().equals(_entries.getProperty(key));
                    if (!done)
                    {
                        break;
                    }
                }
            }
            if (!done)
            {
                delta.add(patch);
            }
        }
        return delta;
    }

    /**
     * Adds the patches that have no entry yet, INITIAL in every phase.
     */
    public void createPatchEntries(List<Patch> patches) throws DomainInventoryUpdatingException
    {
        for (Patch patch : patches)
        {
            if (_entries.stringPropertyNames().stream().noneMatch(k -> k.startsWith(patch.getPatchId() + ".")))
            {
                for (PhaseType phase : PhaseType.values())
                {
                    _entries.setProperty(patch.getPatchId() + "." + phase, Status.INITIAL.name());
                }
            }
        }
        save();
    }

    /**
     * @param actionId The action, or null for the patch as a whole.
     */
    public void updateActionStatus(String actionId, String patchId, PhaseType phase, Status status)
        throws DomainInventoryUpdatingException
    {
        String key = patchId + "." + phase;
        if (actionId != null)
        {
            _entries.remove(key);
            key += "." + actionId;
        }
        _entries.setProperty(key, status.name());
        save();
    }

    private void save() throws DomainInventoryUpdatingException
    {
        _file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(_file))
        {
            _entries.store(out, null);
        }
        catch (IOException e)
        {
            throw new DomainInventoryUpdatingException("Unable to write " + _file, e);
        }
    }
}
