/*
 * Holds one forecast day: its date, its overall index and eight three-hour slots.
 */
package org.torvenix.magneticstorm;

import java.util.ArrayList;
import java.util.Date;

public class KPIndexDaily {
  public Date predictDate;
  /**
   * starts and ends pair up by position, and the last slot runs from 21 to 0, meaning midnight.
   */
  int[] starts = new int[] {0, 3, 6, 9, 12, 15, 18, 21};
  int[] ends = new int[] {3, 6, 9, 12, 15, 18, 21, 0};
  public ArrayList<KPIndexHourly> hourly;
  public KPIndexDaily() {
    hourly = new ArrayList<KPIndexHourly> ();
    for (int i=0; i<starts.length; i++) {
      KPIndexHourly ih = new KPIndexHourly();
      ih.startInterval = starts[i];
      ih.endInterval = ends[i];
      // -1 marks a slot that has no value yet.
      ih.hourlyKPIndex = -1;
      hourly.add(ih);
    }
  }
  public int kpindexValue;
}
