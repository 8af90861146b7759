package com.oracle.cie.common.util.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.ResourceBundle;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * This class is responsible for formatting the logging messages as they go out of the application.
 * 
 *
 */
public class CommonFormatter extends Formatter {
	/* Prefix and suffix used to mark thread information in log messages. */
    protected static final String THREAD_REC_PRFIX = "[THREAD: ";
    protected static final String THREAD_REC_SFFIX = "] ";
    // This is filler for logged level. Filler helps with log aligments.
	private final String FILLER        ="     ";
    private MessageFormat format = new MessageFormat("[{0, date,yyyy-MM-dd HH:mm:ss,SSS}] [{1}] [{2}] [{3}] [{4}] [{5}] [{6}] {7}");
                  // Date|ComponentID|LogLevel|MessageID|ModuleID|ECID|Thread| Message Text
    private Date         _date = new Date();
    /**
     * One slot per placeholder {0} to {7}. This array and _date are reused on every call, which is
     * why format is synchronized.
     */
    private Object[]     args = new Object[8];
    private String       lineSeparator = System.getProperty("line.separator");
    
    
    public CommonFormatter() {
        super();
    }
    
    public CommonFormatter(String pattern) {
        this();
        if (pattern != null)
        	this.setMessageFormat(pattern);
    }
    
    /**
     * This method applies the pattern specified in the config file.
     * @param pattern
     */
    public void setMessageFormat(String pattern) {
    	if (pattern != null) {
	   		// need to replace pattern
    		String msgFormat = pattern.replaceAll("%d", "{0, date,yyyy-MM-dd HH:mm:ss,SSS}");
    		// A custom pattern cannot reach slots 1, 4 and 5; the component, module and ECID slots are
    		// reachable only through the default pattern.
    		msgFormat = msgFormat.replaceAll("%-5p", "{2}");
    		msgFormat = msgFormat.replaceAll("%p", "{2}");
    		
    		msgFormat = msgFormat.replaceAll("%t", "{6}");
    		msgFormat = msgFormat.replaceAll("%C", "{3}");
    		msgFormat = msgFormat.replaceAll("%m", "{7}");
    		// %n is dropped because format appends the line separator itself.
    		msgFormat = msgFormat.replaceAll("%n", "");
    		
    		// A pattern that reduces to an empty string leaves the current format in place.
    		if (msgFormat.length() > 0)
    			format = new MessageFormat(msgFormat);
    	}
    }
    
    /**
     * This method breaks down the logged message into parts as specified in the config file format 
     * and print  the message formatted.
     * 
     * @see java.util.logging.Formatter#format(java.util.logging.LogRecord)
     */
    @Override
	public synchronized String format(LogRecord record) 
    {
        String level;

    	// Log the date
        _date.setTime(record.getMillis());
        args[0] = _date;
        // Names shorter than five characters are padded to five with FILLER so later columns line
        // up. For example, "INFO" (4) gets one space and "FINE" gets one. Longer names are kept
        // whole, and a null name becomes five spaces.
        level = record.getLevel().getLocalizedName();

        // Component ID
        args[1] = "componentID " + record.getLoggerName();

        // Log Level
        args[2] = level == null ? FILLER : (level.length() >= 5 ? level : level+FILLER.substring(level.length()));

        String message = record.getMessage();
		String messageID = null;
		ResourceBundle rb = record.getResourceBundle();
		if(rb != null) {
			boolean isMessageKey = false;
			// The message counts as a key only when it equals one of the bundle's keys exactly.
			// Every key is walked on each call.
			Enumeration<String> e = rb.getKeys();
			while(e.hasMoreElements()) {
				if(e.nextElement().equals(message)) {
					isMessageKey = true;
					break;
				}
			}
			if (isMessageKey) {
				messageID = message;
				message = rb.getString(messageID);
				// The record itself is changed, so anything reading it after this formatter sees
				// the resolved text instead of the key.
				record.setMessage(message);
			}
    	}
		
		if (messageID == null) {
			args[3] = "";
		} else 
			args[3] = "messageID_" + messageID;

		args[4] = "moduleID " + record.getSourceClassName();
		// ECID
		args[5] = LogFactory.getECID();
		// Thread ID, set long == Thread id value
		args[6] = Thread.currentThread().getName()+"_"+Thread.currentThread().getId()+" "+ String.valueOf(record.getThreadID());

        // Actual message
        args[7] = message == null ? null : formatMessage(record);
        
        StringWriter sw = null;
        StringBuffer sb = new StringBuffer();
        format.format(args, sb, null);
        // We are going to print now
        sb.append(lineSeparator);
        // The stack trace follows the line separator so it starts on its own line. A failure while
        // printing it is ignored, and the entry is returned without it.
        if (record.getThrown() != null) {
        	try {
        		sw = new StringWriter();
        		PrintWriter pw = new PrintWriter(sw);
        		record.getThrown().printStackTrace(pw);
        		pw.close();
        		sb.append(sw.toString());
        	} catch (Exception e) {}
        }

        return sb.toString();
    }

}
