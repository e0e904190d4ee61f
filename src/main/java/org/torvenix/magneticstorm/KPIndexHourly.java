/*
 * One three-hour slot: its start hour, end hour and index value.
 */
package org.torvenix.magneticstorm;

public class KPIndexHourly {
  public int startInterval;
  public int endInterval;
  public int hourlyKPIndex;
}
