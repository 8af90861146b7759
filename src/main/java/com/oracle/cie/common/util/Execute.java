package com.oracle.cie.common.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs a command and keeps its standard output and error output as lists of lines.
 */
public class Execute
{
    private static final Logger _logger = Logger.getLogger(Execute.class.getName());

    private List<String> _outputList = new ArrayList<String>();
    private List<String> _errorList = new ArrayList<String>();

    /**
     * Runs the command and waits for it to end. A command that cannot be started is logged and
     * gives -1.
     * @param cmdarray the command and its arguments.
     * @param envp "name=value" settings added to the inherited environment, or null.
     * @param dir the working directory, or null for the current one.
     * @return the exit status.
     */
    public int exec(String[] cmdarray, String[] envp, File dir)
    {
        _outputList = new ArrayList<String>();
        _errorList = new ArrayList<String>();
        ProcessBuilder pb = new ProcessBuilder(cmdarray).directory(dir);
        if (envp != null)
        {
            for (String env : envp)
            {
                int idx = env.indexOf('=');
                if (idx > 0)
                {
                    pb.environment().put(env.substring(0, idx), env.substring(idx + 1));
                }
            }
        }
        try
        {
            Process process = pb.start();
            process.getOutputStream().close();
            Thread errReader = new Thread(() -> readLines(process.getErrorStream(), _errorList));
            errReader.start();
            readLines(process.getInputStream(), _outputList);
            try
            {
                errReader.join();
                return process.waitFor();
            }
            catch (InterruptedException e)
            {
                process.destroy();
                Thread.currentThread().interrupt();
                _logger.log(Level.WARNING, "Unable to run " + String.join(" ", cmdarray), e);
                return -1;
            }
        }
        catch (IOException e)
        {
            _logger.log(Level.WARNING, "Unable to run " + String.join(" ", cmdarray), e);
            return -1;
        }
    }

    private static void readLines(InputStream in, List<String> lines)
    {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in)))
        {
            String line;
            while ((line = reader.readLine()) != null)
            {
                lines.add(line);
            }
        }
        catch (IOException e)
        {
            _logger.log(Level.FINE, "Reading process output failed", e);
        }
    }

    /**
     * @return the lines of standard output of the last command.
     */
    public List<String> getOutputList()
    {
        return _outputList;
    }

    /**
     * @return the lines of error output of the last command.
     */
    public List<String> getErrorList()
    {
        return _errorList;
    }
}
