/*
 * Holds the cloud-to-device messaging permission name as a string constant.
 */
package com.hb.coffee;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="com.hb.coffee.permission.C2D_MESSAGE";
  }
}
