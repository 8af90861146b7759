package com.oracle.cie.gdr.services;

import com.oracle.cie.gdr.helpers.DaoHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Knows the top level directories of a source home (label) and runs the local commands that read
 * their files.
 */
public class TopLevelDirectoryService
{
    private TopLevelDirectoryService()
    {
    }

    /**
     * @return the lines of standard output of the command, which must end with status 0.
     * @throws IOException if the command could not be run or failed.
     */
    public static List<String> getCommandOutput(String[] command) throws IOException
    {
        return getCommandOutput(0, command);
    }

    /**
     * @param timeout the milliseconds to wait for the command; 0 or less waits without limit.
     */
    public static List<String> getCommandOutput(int timeout, String... command) throws IOException
    {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        process.getOutputStream().close();
        List<String> lines = new ArrayList<String>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream())))
            {
                String line;
                while ((line = in.readLine()) != null)
                {
                    synchronized (lines)
                    {
                        lines.add(line);
                    }
                }
            }
            catch (IOException e)
            {
                // the process ended or was stopped
            }
        });
        reader.start();
        try
        {
            if (timeout > 0 && !process.waitFor(timeout, TimeUnit.MILLISECONDS))
            {
                process.destroyForcibly();
                throw new IOException("Command timed out after " + timeout + "ms: " + Arrays.toString(command));
            }
            int status = process.waitFor();
            reader.join();
            if (status != 0)
            {
                throw new IOException("Command " + Arrays.toString(command) + " ended with status " + status + ": " + lines);
            }
        }
        catch (InterruptedException e)
        {
            process.destroyForcibly();
            throw new IOException("Interrupted while running " + Arrays.toString(command), e);
        }
        return lines;
    }

    /**
     * @param srchome the source home holding the top level directories of a label.
     * @return the first top level directory, by name, holding gdr meta-data ("prod" or "dev").
     * @throws FileNotFoundException if none does.
     */
    public static File getGdrLabelTopLevelDirectory(File srchome) throws FileNotFoundException
    {
        File[] dirs = srchome != null ? srchome.listFiles(File::isDirectory) : null;
        if (dirs != null)
        {
            Arrays.sort(dirs);
            for (File dir : dirs)
            {
                if (new File(dir, DaoHelper.PROD_DIR).isDirectory() || new File(dir, DaoHelper.DEV_DIR).isDirectory())
                {
                    return dir;
                }
            }
        }
        throw new FileNotFoundException("No gdr meta-data top level directory under " + srchome);
    }

    /**
     * @return the series of a top level directory named "name_series", or the whole name.
     */
    public static String getSeriesFromTopLevelDirectory(String topLevelDirectory)
    {
        int index = topLevelDirectory.lastIndexOf('_');
        return index > 0 && index < topLevelDirectory.length() - 1 ? topLevelDirectory.substring(index + 1) : topLevelDirectory;
    }
}
