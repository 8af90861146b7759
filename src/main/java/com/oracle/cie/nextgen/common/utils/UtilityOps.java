package com.oracle.cie.nextgen.common.utils;

import com.oracle.cie.common.util.StringUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.logging.Logger;

/**
 * UtilityOps is a repository for miscellaneous utility functions used by
 * different components inside the installer. They are usually self-contained
 * and have well defined input and outputs.
 */
public class UtilityOps {
  private static final Logger _logger =
    Logger.getLogger(UtilityOps.class.getName());

  public static String getSessionTimeStamp() {
    // Setting the property gives every caller the same stamp. Without it, each call formats the
    // current time, so two calls can differ.
    String timestamp =
      System.getProperty("oracle.installer.timestamp");
    if (StringUtil.isNullOrEmpty(timestamp)) {
      timestamp = getTimeStamp();
    }
    return timestamp;
  }

  /**
   * Get the current time stamp
   * @return formated time string
   */
  public static String getTimeStamp() {
    Date d = new Date();
    SimpleDateFormat df =
      new SimpleDateFormat("yyyy-MM-dd_hh-mm-ssa", Locale.ENGLISH);
    return df.format(d);
  }
}
