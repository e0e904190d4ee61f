/*
 * A plain holder for banner settings: an allow flag, two links and a version number.
 */
package org.torvenix.magneticstorm;

public class KPSettingsItem {
  public boolean banner_allow;
  public String banner_link;
  public String banner_click_link;  
  public int banner_ver;
}
