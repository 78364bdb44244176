/*
 * Integer ids that setVariable matches against; theme is 1.
 */
package com.altero.pugpigbolt;

/**
 * Ids of the bindable variables of the layouts, as DataBinderMapperImpl names them.
 */
public class BR {
  public static final int _all = 0;

  public static final int theme = 1;
}
