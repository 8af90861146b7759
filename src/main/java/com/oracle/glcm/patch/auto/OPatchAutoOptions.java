/*
 * Holds a fixed set of command-line options, keyed by name in registration order. parse assigns
 * values to them from arguments, getOption looks them up by key, and validate enforces the options
 * marked required. An unknown argument or key raises error 68002, and a missing value raises
 * 68001.
 */
package com.oracle.glcm.patch.auto;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The options of a patching run, keyed by name.
 */
public class OPatchAutoOptions {

  public static final String LOG_LEVEL_KEY = "log.level";

  /**
   * Insertion order decides the order in which validate checks options, so the first missing
   * required option is reported.
   */
  private final Map<String, OPatchAutoOption> _options = new LinkedHashMap<String, OPatchAutoOption>();

  public OPatchAutoOptions() {
    add("home", "-oh", false);
    add("instance", "-instance", false);
    add("inventory.pointer.location", "-invPtrLoc", false);
    add("host", "-host", false);
    add("wallet", "-wallet", false);
    add("plan", "-plan", false);
    add("patch.location", "-patch", false);
    add("patch.base.directory", "-phBaseDir", false);
    add("id", "-id", false);
    add("analyze", "-analyze", true);
    add("force.conflict", "-force_conflict", true);
    add("out.of.place", "-outofplace", true);
    add("create.image", "-createimage", true);
    add("apply.image", "-applyimage", true);
    add("image.location", "-image", false);
    add("container", "-container", false);
    add(LOG_LEVEL_KEY, "-logLevel", false);
  }

  private void add(String key, String arg, boolean isSwitch) {
    _options.put(key, new OPatchAutoOption(arg, isSwitch));
  }

  public OPatchAutoOption getOption(String key) throws OPatchAutoException {
    OPatchAutoOption option = _options.get(key);
    if (option == null) {
      throw new OPatchAutoException("68002", key);
    }
    return option;
  }

  /**
   * Sets the options given as arguments, from the index on; a switch takes no value.
   */
  public void parse(String[] args, int from) throws OPatchAutoException {
    for (int i = from; i < args.length; i++) {
      OPatchAutoOption option = null;
      for (OPatchAutoOption candidate : _options.values()) {
        // Matching ignores case, so "-OH" selects home.
        if (candidate.getArg().equalsIgnoreCase(args[i])) {
          option = candidate;
        }
      }
      if (option == null) {
        throw new OPatchAutoException("68002", args[i]);
      }
      // A switch consumes no value, so "-analyze false" fails because "false" is not an option.
      if (option.isSwitch()) {
        option.setValue(Boolean.TRUE.toString());
      } else if (i + 1 < args.length) {
        option.setValue(args[++i]);
      } else {
        // A value option given as the last argument has no value and raises 68001.
        throw new OPatchAutoException("68001", args[i]);
      }
    }
  }

  public void validate() throws OPatchAutoException {
    for (OPatchAutoOption option : _options.values()) {
      option.validate();
    }
  }
}
