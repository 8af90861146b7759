package com.oracle.cie.common.util;

import com.oracle.cie.common.xml.stringsubs.ChangePairType;
import com.oracle.cie.common.xml.stringsubs.ComponentType;
import com.oracle.cie.common.xml.stringsubs.FileType;
import com.oracle.cie.common.xml.stringsubs.GroupRefType;
import com.oracle.cie.common.xml.stringsubs.GroupType;
import com.oracle.cie.common.xml.stringsubs.StringsubsDefinition;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Applies a string substitution definition: for each component, the files of the groups it names
 * get every change pair replaced, the replacement text resolved against an object store. Each
 * changed file is first backed up.
 */
public class StringsubsEngine
{
    private static final Logger _log = Logger.getLogger(StringsubsEngine.class.getName());

    private final StringsubsDefinition _definition;
    private File _backupLocation;
    private String _backupPrefix;
    private final Map<String, String> _backupFiles = new LinkedHashMap<String, String>();

    public StringsubsEngine(StringsubsDefinition definition)
    {
        _definition = definition;
    }

    /**
     * @param backupLocation The directory for backups, or null to keep each beside its file.
     * @param backupPrefix The prefix of backup file names; without one a backup is named
     *        {@code <name>.bak}.
     */
    public void setFileBackups(File backupLocation, String backupPrefix)
    {
        _backupLocation = backupLocation;
        _backupPrefix = backupPrefix;
    }

    /**
     * @return The original file paths mapped to their backups, in the order they were changed.
     */
    public Map<String, String> getBackupFiles()
    {
        return _backupFiles;
    }

    public void execute(IObjectStore store) throws StringsubsEngineException
    {
        Map<String, GroupType> groups = new LinkedHashMap<String, GroupType>();
        for (GroupType group : _definition.getGroups())
        {
            groups.put(group.getId(), group);
        }
        try
        {
            Map<String, String> pairs = new LinkedHashMap<String, String>();
            for (ChangePairType pair : _definition.getChangePairs())
            {
                pairs.put(pair.getBefore(), store.substitute(pair.getAfter(), true));
            }
            for (ComponentType component : _definition.getComponents())
            {
                for (GroupRefType ref : component.getGroupRefs())
                {
                    GroupType group = groups.get(ref.getId());
                    if (group == null)
                    {
                        throw new StringsubsEngineException("Component " + component.getName()
                            + " references an undefined group " + ref.getId());
                    }
                    for (FileType file : group.getFiles())
                    {
                        substitute(new File(store.substitute(file.getPath(), true)), pairs);
                    }
                }
            }
        }
        catch (ObjectStoreValueNotFoundException e)
        {
            throw new StringsubsEngineException(e.getMessage(), e);
        }
        catch (IOException e)
        {
            throw new StringsubsEngineException("String substitution failed: " + e.getMessage(), e);
        }
    }

    private void substitute(File file, Map<String, String> pairs) throws IOException
    {
        // ISO-8859-1 maps every byte to one char, so bytes outside the tokens are written back unchanged.
        String original = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
        String content = original;
        for (Map.Entry<String, String> pair : pairs.entrySet())
        {
            content = content.replace(new String(pair.getKey().getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1),
                new String(pair.getValue().getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1));
        }
        if (!content.equals(original))
        {
            String path = file.getAbsolutePath();
            if (!_backupFiles.containsKey(path))
            {
                File dir = _backupLocation != null ? _backupLocation : file.getAbsoluteFile().getParentFile();
                String backupName = _backupPrefix != null ? _backupPrefix + file.getName() : file.getName() + ".bak";
                File backup = new File(dir, backupName);
                for (int i = 1; _backupFiles.containsValue(backup.getAbsolutePath()); i++)
                {
                    backup = new File(dir, backupName + "." + i);
                }
                dir.mkdirs();
                Files.copy(file.toPath(), backup.toPath(), StandardCopyOption.REPLACE_EXISTING);
                _backupFiles.put(path, backup.getAbsolutePath());
            }
            _log.fine("Substituting strings in " + file);
            Files.write(file.toPath(), content.getBytes(StandardCharsets.ISO_8859_1));
        }
    }

    /**
     * Thrown when a substitution cannot be done.
     */
    public static class StringsubsEngineException extends Exception
    {
        public StringsubsEngineException(String message)
        {
            super(message);
        }

        public StringsubsEngineException(String message, Throwable cause)
        {
            super(message, cause);
        }
    }
}
