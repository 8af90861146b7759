/*
 * Keeps reference counts in a per-home properties file, reading it fresh on every call and
 * rewriting it in full on every update. This means a count reflects whatever is on disk at that
 * moment.
 */
package com.oracle.cie.gdr.installation;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Counts, per home, how many installations reference each component (per qualifier for a
 * replicable one), in inventory/references/&lt;type&gt;.properties.
 */
public class ReferenceCounter {
  public enum RefType {
    /**
     * The constant's name becomes the file name, here components.properties.
     */
    components
  }

  private ReferenceCounter() {
  }

  public static int getReferenceCount(File home, RefType type, String name, String version, String qualifier) {
    String count = load(getFile(home, type)).getProperty(getKey(name, version, qualifier));
    // A missing file or key reads as 0.
    return count != null ? Integer.parseInt(count) : 0;
  }

  /**
   * Adds delta (negative to release) to the count and returns the new count; a count that falls
   * to 0 is removed.
   */
  public static synchronized int updateReferenceCount(File home, RefType type, String name, String version,
                                                      String qualifier, int delta) throws IOException {
    File file = getFile(home, type);
    Properties counts = load(file);
    String key = getKey(name, version, qualifier);
    // The count never goes below zero: with a stored 1 and delta -3, it becomes max(0, -2) = 0,
    // and the key is removed.
    int count = Math.max(0, Integer.parseInt(counts.getProperty(key, "0")) + delta);
    if (count > 0) {
      counts.setProperty(key, Integer.toString(count));
    } else {
      counts.remove(key);
    }
    // The references directory is created on the first update; the whole file is then rewritten.
    file.getParentFile().mkdirs();
    try (OutputStream out = new FileOutputStream(file)) {
      counts.store(out, null);
    }
    return count;
  }

  private static File getFile(File home, RefType type) {
    return new File(home, "inventory" + File.separator + "references" + File.separator + type + ".properties");
  }

  private static String getKey(String name, String version, String qualifier) {
    // A null qualifier drops the suffix: name a, version 1 gives a_1, and with qualifier q it
    // gives a_1_q.
    return name + "_" + version + (qualifier != null ? "_" + qualifier : "");
  }

  private static Properties load(File file) {
    Properties counts = new Properties();
    // A missing file gives empty counts; a read failure surfaces as an unchecked
    // IllegalStateException.
    if (file.isFile()) {
      try (InputStream in = new FileInputStream(file)) {
        counts.load(in);
      } catch (IOException e) {
        throw new IllegalStateException("Unable to read reference counts " + file, e);
      }
    }
    return counts;
  }
}
