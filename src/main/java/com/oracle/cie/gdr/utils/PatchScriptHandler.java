package com.oracle.cie.gdr.utils;

import com.oracle.cie.common.comdev.ComdevHelper;
import com.oracle.cie.gdr.FileTarget;
import com.oracle.cie.nextgen.common.inventory.InventoryUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Finishes a patch whose files were in use when it was applied ("replacement in use"): the
 * patched file of each was left beside it as &lt;file&gt;.&lt;patch id&gt;. The apply script moves
 * each in place, keeping the original as &lt;file&gt;.&lt;patch id&gt;.bak; the remove script
 * puts the originals back. Scripts live in inventory/patchScripts/&lt;patch id&gt; of the home; a
 * registered script is listed in inventory/patchScripts/pending, for the launcher to run before
 * the home is next used.
 */
public class PatchScriptHandler
{
    public static final String SCRIPTS_DIR = "patchScripts";
    public static final String PENDING_FILE = "pending";

    private final File _home;
    private final String _patchId;
    private final File _scriptsDir;
    private final String _extension = ComdevHelper.cIsWin32 ? ".cmd" : ".sh";

    public PatchScriptHandler(File home, String patchId)
    {
        _home = home;
        _patchId = patchId;
        _scriptsDir = new File(new File(home, InventoryUtils.INVENTORY_DIR), SCRIPTS_DIR);
    }

    private File getApplyScript()
    {
        return new File(new File(_scriptsDir, _patchId), "apply" + _extension);
    }

    public File getRemoveScript()
    {
        return new File(new File(_scriptsDir, _patchId), "remove" + _extension);
    }

    /**
     * Writes the apply and remove scripts of the files.
     */
    public void generate(List<FileTarget> fileTargets) throws IOException
    {
        List<String> apply = new ArrayList<String>();
        List<String> remove = new ArrayList<String>();
        for (FileTarget target : fileTargets)
        {
            String file = new File(_home, target.getDest()).getPath();
            String patched = file + "." + _patchId;
            String backup = patched + ".bak";
            if (ComdevHelper.cIsWin32)
            {
                apply.add("if exist \"" + patched + "\" move /Y \"" + file + "\" \"" + backup + "\" && move /Y \"" + patched + "\" \"" + file + "\"");
                remove.add("if exist \"" + backup + "\" move /Y \"" + backup + "\" \"" + file + "\"");
            }
            else
            {
                apply.add("if [ -f " + quote(patched) + " ]; then mv -f " + quote(file) + " " + quote(backup) + " && mv -f " + quote(patched) + " " + quote(file) + "; fi");
                remove.add("if [ -f " + quote(backup) + " ]; then mv -f " + quote(backup) + " " + quote(file) + "; fi");
            }
        }
        write(getApplyScript(), apply);
        write(getRemoveScript(), remove);
    }

    private static String quote(String s)
    {
        return "'" + s.replace("'", "'\\''") + "'";
    }

    private void write(File script, List<String> lines) throws IOException
    {
        script.getParentFile().mkdirs();
        lines.add(0, ComdevHelper.cIsWin32 ? "@echo off" : "#!/bin/sh");
        Files.write(script.toPath(), lines, StandardCharsets.UTF_8);
        script.setExecutable(true);
    }

    public void registerApplyScript() throws IOException
    {
        register(getApplyScript());
    }

    public void registerRemoveScript() throws IOException
    {
        register(getRemoveScript());
    }

    private void register(File script) throws IOException
    {
        File pending = new File(_scriptsDir, PENDING_FILE);
        List<String> scripts = pending.isFile() ? new ArrayList<String>(Files.readAllLines(pending.toPath(), StandardCharsets.UTF_8))
            : new ArrayList<String>();
        if (!scripts.contains(script.getPath()))
        {
            scripts.add(script.getPath());
            pending.getParentFile().mkdirs();
            Files.write(pending.toPath(), scripts, StandardCharsets.UTF_8);
        }
    }
}
