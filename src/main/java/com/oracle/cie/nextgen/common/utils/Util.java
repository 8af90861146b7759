package com.oracle.cie.nextgen.common.utils;

import com.oracle.cie.common.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Map;
import java.util.Objects;

/**
 * Null-safe helpers for strings, arrays, collections and files used by the inputs layer.
 */
public class Util {

  private Util() {
  }

  public static boolean equals(String s1, String s2) {
    return Objects.equals(s1, s2);
  }

  public static boolean isEmpty(String[] array) {
    return array == null || array.length == 0;
  }

  public static boolean isEmpty(Collection<?> collection) {
    return collection == null || collection.isEmpty();
  }

  public static boolean isEmpty(Map<?, ?> map) {
    return map == null || map.isEmpty();
  }

  public static boolean isNullOrBlank(String s, boolean trim) {
    return StringUtil.isNullOrEmpty(s, trim);
  }

  /**
   * Joins the strings for a message, e.g. "a, b".
   */
  public static String getString(Collection<String> strings) {
    return strings == null ? "" : String.join(", ", strings);
  }

  /**
   * Gives a list value in its command-line form, e.g. {"a", "b"} gives "{a,b}".
   */
  public static String getInputString(String[] values) {
    return "{" + String.join(",", values) + "}";
  }

  /**
   * Splits a comma-separated list of paths, as given in a system property; null or blank gives null.
   */
  public static String[] getStringArray(String value) {
    return isNullOrBlank(value, true) ? null : value.trim().split("\\s*,\\s*");
  }

  public static boolean isFileExists(String path) {
    return path != null && new File(path).exists();
  }

  /**
   * True when the path exists and is a directory (isDir) or a plain file (!isDir).
   */
  public static boolean isFileExists(String path, boolean isDir) {
    return isFileExists(path) && new File(path).isDirectory() == isDir;
  }

  public static String getCanonicalPath(String path) {
    File f = new File(path);
    try {
      return f.getCanonicalPath();
    } catch (IOException e) {
      return f.getAbsolutePath();
    }
  }
}
