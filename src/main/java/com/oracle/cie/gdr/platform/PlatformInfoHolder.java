package com.oracle.cie.gdr.platform;

/**
 * One entry of the platform catalogue: a platform, with the group (operating system family) it
 * belongs to, or a platform group.
 */
public class PlatformInfoHolder
{
  private final int _id;
  private final String _name;
  private final String _group;

  public PlatformInfoHolder(int id, String name, String group)
  {
    _id = id;
    _name = name;
    _group = group;
  }

  public int getId()
  {
    return _id;
  }

  public String getName()
  {
    return _name;
  }

  /**
   * @return the name of the platform's group, null for a group.
   */
  public String getGroup()
  {
    return _group;
  }

  public boolean isGroup()
  {
    return _group == null;
  }

  @Override
  public boolean equals(Object o)
  {
    return o instanceof PlatformInfoHolder && ((PlatformInfoHolder) o)._id == _id;
  }

  @Override
  public int hashCode()
  {
    return _id;
  }

  @Override
  public String toString()
  {
    return _name;
  }
}
