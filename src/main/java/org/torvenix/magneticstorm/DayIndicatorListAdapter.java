/*
 * Builds one row per forecast day for a list. Rows alternate between two background colours and
 * show the row's position in bold as the day label.
 */
package org.torvenix.magneticstorm;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class DayIndicatorListAdapter extends ArrayAdapter<String> {

  private int count;
  private Context mContext;
  private int mItemIndex = -1;

  private static View prevSelectedItem;

  private ArrayList<KPIndexDaily> dailyIndexes;
  
  public DayIndicatorListAdapter(Context context) {
    super(context, R.layout.row_day_indicator);
    mContext = context;
  }

  public void setData(ArrayList<KPIndexDaily> dIndexes) {
    clear();
    for (int i =0; i<dIndexes.size(); i++)
      add("");
    dailyIndexes = dIndexes;
    count = dIndexes.size();
    notifyDataSetChanged();
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    LayoutInflater vi = (LayoutInflater) mContext.getSystemService(
        Context.LAYOUT_INFLATER_SERVICE);
    // A new row is inflated on every call; convertView is ignored.
    View view = vi.inflate(R.layout.row_day_indicator, null);
    int i = dailyIndexes.get(position).kpindexValue;
    
    RelativeLayout outline = (RelativeLayout)view.findViewById(R.id.llDayIndicator);
    // A fixed minimum width in pixels, the same on every screen.
    int absWidth = 648;
    outline.setMinimumWidth(absWidth);
    // Position 0 is Gray, 1 is LightGrey, 2 is Gray again, and so on.
    if (position % 2 == 0) {
      // Change the row color
      outline.setBackgroundResource(R.color.Gray);
    } else {
      outline.setBackgroundResource(R.color.LightGrey);
    }
    
    TextView tvDay = (TextView) view.findViewById(R.id.tvDay);
    tvDay.setTypeface(MainActivity.type_segoeUI_bold);
    // Shows the zero-based position, not a date.
    tvDay.setText(Integer.toString(position));
    
    return view;
  }
}
