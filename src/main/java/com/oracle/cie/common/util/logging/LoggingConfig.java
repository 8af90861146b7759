/*
 * Holds a logging configuration as a plain object tree: a default level, a log file location, a
 * list of Property entries that tie a calling class and method to a log file name, and a list of
 * Logger entries, each with its own level/destination pairs. Child objects are made through the
 * getNew... methods, which append a fresh empty object to the parent's list and return it for the
 * caller to fill in. Property sorts itself into main, caller or default by which of its three
 * fields are blank. validate checks only that a logger exists, and printToSystemOut dumps the
 * whole tree.
 */
package com.oracle.cie.common.util.logging;

import java.util.ArrayList;
import java.util.List;

/**
 * This XML document root class defines following format:
 * 
 * <oracle:logging-configuration>
 *		<oracle:default-level>WARNING</oracle:default-level>
 *		<oracle:log-file-location></oracle:log-file-location>
 * 		<oracle:properties>
 * 			<oracle:property invoked-by-class=...  invoked-by-method= ...  file-name=...> ...</oracle:property>
 * 			<oracle:property file-name=...> ...</oracle:property>
 * 		</oracle:properties>
 * 		<oracle:root-loggers>
 * 			<oracle:root-logger>
 * 				<oracle:name>test1Logger</oracle:name>
 * 				<oracle:log-file-name>logFile1.log</oracle:log-file-name>
 * 				<oracle:levels-destination>
 * 					<oracle:level-destination>
 * 						<oracle:level>SEVERE</oracle:level>
 * 						<oracle:destination>FILE</oracle:destination>
 * 					</oracle:level-destination>
 * 					<oracle:level-destination>
 * 						<oracle:level>WARNING,INFO,FINE</oracle:level>
 * 						<oracle:destination>OUT</oracle:destination>
 * 					</oracle:level-destination>
 * 				</oracle:levels-destination>
 * 			</oracle:root-logger>
 * 			<oracle:root-logger>
 * 				<oracle:name>test2Logger</oracle:name>
 * 				<oracle:log-file-name>logFile2.log</oracle:log-file-name>
 * 				<oracle:levels-destination>
 * 					<oracle:level-destination>
 * 						<oracle:level>SEVERE,WARNING,INFO,FINE</oracle:level>
 * 						<oracle:destination>FILE</oracle:destination>
 * 					</oracle:level-destination>
 * 				</oracle:levels-destination>
 * 			</oracle:root-logger>
 * 		</oracle:root-loggers>
 * </oracle>
 * 
 *
 */
public class LoggingConfig
{
    /**
     * property:
     * <oracle:entry 
     * invoked-by-class="com.sun.oracle.infra.common.util.test.LoggingTest" 
     * invoked-by-method="main" 
     * file-name="L_1"/>
     * 
     * <oracle:entry file-name="default" />
     *
     */
    public class Property
    {
        String invoked_by_method;
        String invoked_by_class;
        String file_name;
        
        public String getInvokedByMethod()
        {
            return invoked_by_method;
        }
        
        public void setInvokedByMethod(String in)
        {
            invoked_by_method = in;
        }
        
        public String getInvokedByClass()
        {
            return invoked_by_class;
        }
        
        public void setInvokedByClass(String in)
        {
            invoked_by_class = in;
        }
        
        public String getFileName()
        {
            return file_name;
        }
        
        public void setFileName(String in)
        {
            file_name = in;
        }
        
        /**
         * Returns true when any of the three fields is null or only whitespace; for example, a
         * class and a file name with a method of "  " counts as missing.
         */
        public boolean isAnythingMissing()
        {
            if (invoked_by_method == null || invoked_by_class == null || file_name == null)
                return true;
            if (invoked_by_method.trim().length() == 0
                    || invoked_by_class.trim().length() == 0
                    || file_name.trim().length() == 0)
                return true;
            return false;
        }

        /**
         * Needs all three fields present and a method exactly "main"; the comparison is
         * case-sensitive and untrimmed, so " main" is classed as a caller.
         */
        public boolean isMain()
        {
            if (isAnythingMissing())
                return false;
            return "main".equals(invoked_by_method);
        }
        
        /**
         * With all fields present, any method other than "main" is a caller; with anything
         * missing, both this and isMain return false.
         */
        public boolean isCaller()
        {
            if (isAnythingMissing())
                return false;
            return ! "main".equals(invoked_by_method);
        }
        
        /**
         * Default means no method and no class, only a non-blank file name, as in
         * file-name="default"; main and caller both need a non-blank class, so the three kinds
         * never overlap.
         */
        public boolean isDefault()
        {
            return (invoked_by_method == null || invoked_by_method.trim().length() == 0)
            && (invoked_by_class == null || invoked_by_class.trim().length() == 0)
            && (file_name != null && file_name.trim().length() != 0);
        }
        
        /**
         * At most one of the three checks can match, so the order of the overwrites does not
         * matter; anything else, such as a class with no method, stays "invalid".
         */
        public String toString()
        {
            String type = "invalid";
            if (isMain())
                type = "main";
            if (isCaller())
                type = "caller";
            if (isDefault())
                type = "default";
            return
                    " property:" + type 
                    + " invoked_by_class= " + invoked_by_class
                    + " invoked_by_method= " + invoked_by_method
                    + " file_name=" + file_name;
        }
    }
    
    public class Destination
    {
        String level = null;
        String destination = null;
        
        public String getLevel()
        {
            return level;
        }
        public void setLevel(String in)
        {
            level = in;
        }
        
        public String getDestination()
        {
            return destination;
        }
        public void setDestination(String in)
        {
            destination = in;
        }
    }
    
    public class Logger
    {
        String name = null;
        /**
         * Stays null until the first getNewDestination call, so getDestinations returns null for a
         * logger with no destinations.
         */
        List<Destination> level_destination = null;
        
        public String getName()
        {
            return name;
        }
        public void setName(String in)
        {
            name = in;
        }
        
        public List<Destination> getDestinations()
        {
            return level_destination;
        }
        
        /**
         * Creates the list lazily and appends the new Destination before returning it, so the
         * level and destination the caller then sets land on the instance already held in the
         * list.
         */
        public Destination getNewDestination()
        {
            Destination dest = new Destination();
            if (level_destination == null)
                level_destination = new ArrayList<Destination>();
            level_destination.add(dest);
            return dest;
        }

        public String toString()
        {
            StringBuilder out = new StringBuilder(" LoggingConfig.Logger: name= ");
            out.append(name).append("  destination-levels: ");
            if (level_destination != null)
            {
                for (Destination d : level_destination)
                {
                    // Reads the Destination fields directly; unset values print as "null".
                    out.append("\n    destination= ").append(d.destination).append(" level= ").append(d.level);
                }
            }
            return out.toString();
        }
    }

    String log_file_location;        
    String default_level;             
    /**
     * Entries keep the order in which the getNew... methods were called, and the getters hand out
     * these lists themselves.
     */
    List<Logger> root_logger = new ArrayList();
    /**
     * Despite its name, holds the Property entries returned by getProperties.
     */
    List<Property> log_file_name = new ArrayList();
    
    public LoggingConfig()
    {
        super();
    }
    
    public String getLogFileLocation()
    {
        return log_file_location;
    }
    public void setLogFileLocation(String in)
    {
        log_file_location = in;
    }
    
    public String getDefaultLevel()
    {
        return default_level;
    }
    public void setDefaultLevel(String in)
    {
        default_level = in;
    }

    public List<Logger> getRootLoggers()
    {
        return root_logger;
    }
    
    /**
     * The new Logger is already in root_logger when returned, before the caller has given it a
     * name.
     */
    public Logger getNewLogger()
    {
        Logger logger = new Logger();
        if (root_logger == null)
            root_logger = new ArrayList<Logger>();
        root_logger.add(logger);
        return logger;
    }
    
    public List<Property> getProperties()
    {
        return log_file_name;
    }
    
    public Property getNewProperty()
    {
        Property prop = new Property();
        if (log_file_name == null)
            log_file_name = new ArrayList<Property>();
        log_file_name.add(prop);
        return prop;
    }

    /**
     * Prints properties before loggers, each through its toString.
     */
    public void printToSystemOut()
    {
        System.out.println ("LoggingConfig ");
        System.out.println (" default-level = " + getDefaultLevel());
        System.out.println (" log-file-location = " + getLogFileLocation());
        if (getProperties() != null)
        {
            for (Property p:getProperties())
            {
                System.out.println(p);
            }
        }
        if (getRootLoggers() != null)
        {
            for (Logger l: getRootLoggers())
            {
                System.out.println(l);
            }
        }
        System.out.println ("end of LoggingConfig ");
    }
    
    /**
     * Only checks that at least one root logger was added; properties, levels and destinations are
     * not inspected, and a logger with no name still passes. With LogFactory.DEBUG set, a failure
     * is also reported on standard output.
     */
    public boolean validate()
    {
        if (getRootLoggers() == null || getRootLoggers().isEmpty())
        {
            if (LogFactory.DEBUG)
                System.out.println ("LOG_DEBUG Invalid config: none of loggers are configured! ");
            return false;
        }
        return true;
    }
}
