package com.oracle.cie.common.util.logging;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Sets up java.util.logging once per process: one handler with a {@link CommonFormatter},
 * attached to the given root loggers.
 */
public class LogFactory
{
    /** Prints diagnostics of the logging setup itself; set with -DLOG_DEBUG=true. */
    public static boolean DEBUG = Boolean.getBoolean("LOG_DEBUG");

    /** Destination that turns the root loggers off. */
    public static final String DISABLE = "disable";

    private static final String _ecid = UUID.randomUUID().toString();
    private static final LogFactory _factory = new LogFactory();

    /** Strong references, so that the configured loggers keep their settings. */
    private final List<Logger> _roots = new ArrayList<Logger>();
    private Handler _handler;
    private boolean _setup = false;

    private LogFactory()
    {
    }

    public static LogFactory getFactory()
    {
        return _factory;
    }

    /**
     * @return the execution context id of this process, written in every log line.
     */
    public static String getECID()
    {
        return _ecid;
    }

    /**
     * Same as {@link #setupLogging(String, String, boolean, String[])} without exclusive.
     */
    public boolean setupLogging(String destination, String level, String[] loggerRoots)
    {
        return setupLogging(destination, level, false, loggerRoots);
    }

    /**
     * Sends the records of the root loggers at the given level to the destination. Only the first
     * call takes effect.
     * @param destination a file path, or "disable" to turn the loggers off.
     * @param level a level name or number, e.g. "INFO".
     * @param exclusive true to remove the handlers the loggers had and stop passing their records to
     * parent loggers.
     * @param loggerRoots the logger names; none means the root logger.
     * @return false if logging had already been set up.
     * @throws UncheckedIOException if the log file cannot be opened.
     */
    public synchronized boolean setupLogging(String destination, String level, boolean exclusive, String[] loggerRoots)
    {
        if (_setup)
        {
            return false;
        }
        Level lvl = Level.parse(level);
        Handler handler = null;
        if (DISABLE.equalsIgnoreCase(destination))
        {
            lvl = Level.OFF;
        }
        else
        {
            File parent = new File(destination).getAbsoluteFile().getParentFile();
            if (parent != null)
            {
                parent.mkdirs();
            }
            try
            {
                handler = new FileHandler(destination.replace("%", "%%"), true);
                handler.setEncoding("UTF-8");
            }
            catch (IOException e)
            {
                throw new UncheckedIOException("Unable to open log file " + destination, e);
            }
        }
        if (handler != null)
        {
            handler.setFormatter(new CommonFormatter());
            handler.setLevel(lvl);
        }
        String[] names = (loggerRoots == null || loggerRoots.length == 0) ? new String[] { "" } : loggerRoots;
        for (String name : names)
        {
            Logger logger = Logger.getLogger(name);
            if (exclusive)
            {
                for (Handler h : logger.getHandlers())
                {
                    logger.removeHandler(h);
                }
                logger.setUseParentHandlers(false);
            }
            if (handler != null)
            {
                logger.addHandler(handler);
            }
            logger.setLevel(lvl);
            _roots.add(logger);
        }
        if (DEBUG)
        {
            System.out.println("LOG_DEBUG logging to " + destination + " at " + lvl + " for " + _roots.size() + " logger(s)");
        }
        _handler = handler;
        _setup = true;
        return true;
    }

    /**
     * @return the level of the first configured root logger, or of the root logger before setup.
     */
    public synchronized Level getRootLevel()
    {
        Logger logger = _roots.isEmpty() ? Logger.getLogger("") : _roots.get(0);
        return logger.getLevel();
    }

    /**
     * Sets the level of the configured root loggers (the root logger before setup) and of the
     * handler.
     */
    public synchronized void changeGlobalLogLevel(Level level)
    {
        if (_roots.isEmpty())
        {
            Logger.getLogger("").setLevel(level);
        }
        for (Logger logger : _roots)
        {
            logger.setLevel(level);
        }
        if (_handler != null)
        {
            _handler.setLevel(level);
        }
    }
}
