/*
 * Wraps an option declaration element, reading each attribute on demand through the data handler
 * and turning the type attribute into a DataType.
 */
package com.oracle.cie.nextgen.common.inputs.dao.options;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.nextgen.common.inputs.enums.DataType;

/**
 * An &lt;option&gt; declaration: name, type (a DataType name, STRING when not given), default-value,
 * help-id, publish and deprecated.
 */
public class OptionDao extends AbstractDataHandlerWrapper {
    public OptionDao(IDataHandler dataHandler) {
        super(dataHandler);
    }

    public String getName() {
        return getStringAttribute("name");
    }

    public DataType getType() {
        // A missing type attribute gives STRING. Otherwise DataType.valueOf needs the exact
        // constant name, so a misspelt or lower-case type throws IllegalArgumentException.
        String type = getStringAttribute("type");
        return type == null ? DataType.STRING : DataType.valueOf(type);
    }

    public boolean isDeprecated() {
        return getBooleanAttribute("deprecated");
    }

    public String getHelpId() {
        return getStringAttribute("help-id");
    }

    public boolean isPublish() {
        return getBooleanAttribute("publish");
    }

    public String getDefaultValue() {
        // Returned as raw text; nothing here converts it to the option's type.
        return getStringAttribute("default-value");
    }
}
