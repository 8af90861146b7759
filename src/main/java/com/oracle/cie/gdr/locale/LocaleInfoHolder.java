/*
 * Wraps one locale-info entry, turning its underscore-separated name into a Locale once at
 * construction and passing the other values straight through from the entry.
 */
package com.oracle.cie.gdr.locale;

import com.oracle.cie.gdr.dao.lci.LocaleInfoLocale;

import java.util.Locale;

/**
 * The values of one locale-info entry, with its name as a Locale.
 */
public class LocaleInfoHolder
{
  private final Locale _locale;
  private final LocaleInfoLocale _info;

  public LocaleInfoHolder(LocaleInfoLocale info)
  {
    _info = info;
    // The limit of 3 keeps any later underscores in the variant: "en_US" gives language "en",
    // country "US", empty variant, while "a_b_c_d" gives variant "c_d".
    String[] parts = info.getName().split("_", 3);
    _locale = new Locale(parts[0], parts.length > 1 ? parts[1] : "", parts.length > 2 ? parts[2] : "");
  }

  public Locale getLocale()
  {
    return _locale;
  }

  public int getId()
  {
    return _info.getId();
  }

  public boolean isSupported()
  {
    return _info.isSupported();
  }

  public boolean isOuiSupported()
  {
    return _info.isOuiSupported();
  }

  public boolean isOld()
  {
    return _info.isOld();
  }

  public int getReplacedBy()
  {
    return _info.getReplacedBy();
  }

  public String getLegacyName()
  {
    return _info.getLegacyName();
  }
}
