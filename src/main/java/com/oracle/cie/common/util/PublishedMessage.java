package com.oracle.cie.common.util;

import java.text.MessageFormat;

/**
 * This class is especially for converting and producing messages
 * only through an entry from the published messages file.
 */
public class PublishedMessage {
    public enum Type {
        TRACE, 
        NOTIFICATION, 
        WARNING, 
        ERROR, 
        FAULT};

    /**
     * The pattern is shared by all instances. null means it has not been looked up yet. "" means
     * it was looked up and found absent or unusable, so the bundle is not read again.
     */
    private static String _htmlPattern;

    private String _prefix;
    private String _code;
    private Type _type;
    private String _name;
    private String _text;
    private String _cause;
    private String _action;
    private String _category;
    private int _level;
    private boolean _documented;
    private Object[] _params;

    protected static String getHTMLPattern() {
        if (_htmlPattern == null) {
            _htmlPattern = ResourceBundleManager.getString(
                "comdev", 
                "PublishedMessage.htmlFormat.pattern");
            if (_htmlPattern == null) {
                _htmlPattern = "";
            }
        }
        // An empty cached pattern is returned as null so callers use the default layout.
        return (_htmlPattern.isEmpty() ? null : _htmlPattern);
    }

    public PublishedMessage(String prefix, 
                     String code,
               Type type, 
                     String name, 
                     String text, 
                     String cause,
                     String action) {
        // The defaults are category "Configuration", level 1, and not documented.
        this(prefix, code, type, name, text, cause, action, "Configuration", 1, false);
    }

    public PublishedMessage(String prefix, 
                     String code,
               Type type, 
                     String name, 
                     String text, 
                     String cause,
                     String action,
                     String category,
                     int level,
                     boolean documented) {
        this._prefix = prefix;
        this._code = code;
        this._type = type;
        this._name = name;
        this._text = text;
        this._cause = cause;
        this._action = action;
        this._category = category;
        this._level = level;
        this._documented = documented;
    }

    public void setParams(Object... params) {
        // The array is stored as passed, so later changes to it show up in the formatted text.
        _params = params;
    }

    /**
     * @return The message id.
     */
    public String getMessageId() {
        // Prefix "ABC" with code "123" gives "ABC-123"; a null prefix yields the code alone.
        return _prefix == null ? _code : new StringBuilder(_prefix).append("-").append(_code).toString(); 
    }

    /**
     * @return The message text.
     */
    public String getMessageText() {
        StringBuilder messageText = new StringBuilder(getMessageId()).append(": ");
        try {
            // Without parameters the text is appended untouched, so placeholders like {0} stay
            // literal. A malformed pattern also falls back to the raw text, and a null text
            // appends "null".
            if ((_text != null && !_text.isEmpty()) && (_params != null && _params.length > 0)) {
                    messageText.append(MessageFormat.format(_text, _params)).toString(); 
            } else {
                    messageText.append(_text).toString(); 
            }
        } catch (IllegalArgumentException e) {
            messageText.append(_text).toString(); 
        }
        return messageText.toString(); 
    }

    /**
     * @return message text substituted.
     */
    public String getSubstitutedText() {
        return getSubstituted(_text);
    }

    /**
     * @return cause substituted.
     */
    public String getSubstitutedCause() {
        return getSubstituted(_cause);
    }

    private String getSubstituted(String text) {
        // Null or empty text is returned unchanged, and so is any text when there are no
        // parameters.
        if (text == null || text.isEmpty() || _params == null || _params.length == 0) return text;
        try {
            return MessageFormat.format(text, _params);
        } catch (IllegalArgumentException ex) {
            return text;
        }
    }

    /**
     * @return The full text (messageText, New Line, Cause, New Line, Action)
     */
    public String getFullMessage() {
        StringBuilder sb = new StringBuilder(getMessageText());
        sb.append('\n').append(getMessageId()).append(": ").append(getSubstitutedCause());
        sb.append('\n').append(getMessageId()).append(": ").append(_action);
        return sb.toString();
    }

    /**
     * Provide the full message for the provided pattern.
     * 
     * @param htmlPattern This must fit into the MessageFormat.format method.
     * @return The full message using the format provided as follows: messageID, MessageText, MessageCause, MessageAction.
     * Should the message not be able to be fully formatted, the returned message is a simple HTML message 
     * with the message, "CAUSE:" and "ACTION:" suitably formatted.  
     */
    public String getFullMessage(String htmlPattern) {
        if (htmlPattern != null) {
	        try {
				// The pattern receives {0} message id, {1} substituted text, {2} substituted cause
				// and {3} action. Any failure falls through to the fixed layout below.
				return MessageFormat.format(
						htmlPattern, 
						getMessageId(),
						getSubstitutedText(),
						getSubstitutedCause(),
						getAction());
			} catch (Throwable ex) {}
        }
		StringBuilder sb = new StringBuilder("<html><b>");
	    sb.append(getMessageText()).append("<br/>CAUSE: </b> ").append(getSubstitutedCause()).append("<br/><b>ACTION: </b>");
		sb.append(getAction()); 
		return sb.toString();
    }

    /**
     * @return The full message formatted with HTML. If the configured HTML pattern
     * is missing or cannot be applied, a default HTML layout is used instead and
     * the pattern is not tried again.
     */
    public String getFullHTMLMessage() {
        if (getHTMLPattern() != null) {
        	try {
				return MessageFormat.format(
						getHTMLPattern(), 
						getMessageId(),
						getSubstitutedText(),
						getSubstitutedCause(),
						getAction());
			} catch (Throwable ex) {
				// Marks the shared pattern as unusable, so later calls on any instance go straight
				// to the default layout.
				_htmlPattern = "";
			}
        }
		StringBuilder sb = new StringBuilder("<html><b>");
	    sb.append(getMessageText()).append("</b><br>\n");
		sb.append("&nbsp;&nbsp;").append(getSubstitutedCause()).append("<br>\n");
		sb.append("&nbsp;&nbsp;").append(_action);
		return sb.toString();
    }

    /**
     * @return The prefix for this message.
     */
    public String getPrefix() {
        return _prefix;
    }

    /**
     * @return The code for this message.
     */
    public String getCode() {
        return _code;
    }
    /**
     * @return The type for this message.
     */
    public Type getType() {
        return _type;
    }
    /**
     * @return The name for this message.
     */
    public String getName() {
        return _name;
    }
    /**
     * @return The text for this message.
     */
    public String getText() {
        return _text;
    }

    /**
     * @return The cause for this message.
     */
    public String getCause() {
        return _cause;
    }
    /**
     * @return The action for this message.
     */
    public String getAction() {
        return _action;
    }
    /**
     * @return The category for this message.
     */
    public String getCategory() {
        return _category;
    }
    /**
     * @return The level for this message.
     */
    public int getLevel() {
        return _level;
    }
    /**
     * @return Whether this message is documented in a resource file.
     */
    public boolean isDocumented() {
        return _documented;
    }

    /**
     * @return The message parameters.
     */
    public Object[] getParams() {
        // Never returns null; when no parameters were set, the result is an empty array.
        return _params == null ? new Object[]{} : _params;
    }
}
