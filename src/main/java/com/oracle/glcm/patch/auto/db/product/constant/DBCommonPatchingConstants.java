package com.oracle.glcm.patch.auto.db.product.constant;

import java.io.File;

public class DBCommonPatchingConstants {

  /** The script of the tool in a home; its owner owns what the plug-in writes there. */
  public static final String OPATCHAUTO_DB_SCRIPT = "opatchauto" + File.separator + "bin" + File.separator + "opatchauto.sh";

  /** The folder, relative to a home, of the files the plug-in shares between the hosts. */
  public static final String OPATCH_AUTO_DBTMP_INSTANCE = File.separator + "opatchauto" + File.separator + "dbtmp" + File.separator;
}
