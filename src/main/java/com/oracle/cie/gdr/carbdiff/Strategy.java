/*
 * Enumerates four strategies with one identity test each and converts them to and from text:
 * getXmlName yields the lowercased constant name, while getStrategy trims its input and matches it
 * case-insensitively against the constant names, returning null when the input is blank or matches
 * none.
 */
package com.oracle.cie.gdr.carbdiff;

import com.oracle.cie.common.util.StringUtil;

public enum Strategy
{
    Replacement,
    ReplacementInUse,
    Injection,
    Delete;

    public boolean isReplacement()      { return this == Replacement; }
    public boolean isReplacementInUse() { return this == ReplacementInUse; }
    public boolean isInjection()        { return this == Injection; }
    public boolean isDelete()           { return this == Delete; }

    public String getXmlName()
    {
        return name().toLowerCase();
    }

    public static Strategy getStrategy(String name)
    {
        Strategy strategy = null;

        if (! StringUtil.isNullOrEmpty(name, true))
        {
            name = name.trim();
            for (Strategy s : values())
            {
                // For example " replacementinuse " trims and matches ReplacementInUse, whose
                // getXmlName is again "replacementinuse".
                if (s.name().equalsIgnoreCase(name))
                {
                    strategy = s;
                    break;
                }
            }
        }
        return strategy;
    }
}
