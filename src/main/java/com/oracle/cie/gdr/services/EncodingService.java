package com.oracle.cie.gdr.services;

import java.util.Collection;
import java.util.LinkedHashSet;

/**
 * Decodes the id lists of target names, such as the "1_5_7" of a locale target "l_1_5_7": decimal
 * ids separated by underscores.
 */
public class EncodingService
{
  public static Collection<Integer> decode(String encoded)
  {
    Collection<Integer> ids = new LinkedHashSet<Integer>();
    for(String id : encoded.split("_"))
    {
      if(id.length() > 0)
      {
        ids.add(Integer.valueOf(id));
      }
    }
    return ids;
  }
}
