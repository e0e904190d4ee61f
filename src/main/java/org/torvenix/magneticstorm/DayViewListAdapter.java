/*
 * Builds one clickable card per forecast day, showing its index, its date and its weekday on a
 * background coloured by the index. A click highlights the card through setSelectedItem and passes
 * the day to MainActivity.updateInfoBlock. The static prevSelectedItem keeps the single
 * highlighted card, and getView hands that same view back for its position instead of building a
 * new one. setSelectItem marks a position so the card built there next is highlighted.
 */
package org.torvenix.magneticstorm;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class DayViewListAdapter extends ArrayAdapter<String> {

  private int count;
  private Context mContext;
  private int mItemIndex = -1;

  private static View prevSelectedItem;

  private ArrayList<KPIndexDaily> dailyIndexes;
  
  public DayViewListAdapter(Context context) {
    super(context, R.layout.view_day);
    mContext = context;
  }

  public void setData(ArrayList<KPIndexDaily> dIndexes) {
    // Clearing first keeps the item count equal to dIndexes.size() across repeated calls, and the
    // selected card of the old data is dropped so that every card is built from the new data.
    clear();
    prevSelectedItem = null;
    for (int i =0; i<dIndexes.size(); i++)
      add("");
    dailyIndexes = dIndexes;
    count = dIndexes.size();
    notifyDataSetChanged();
  }

  /**
   * The highlight is applied in getView when the card at this position is built; the default -1
   * matches no position.
   */
  public void setSelectItem(int position) {
    mItemIndex = position;
    notifyDataSetChanged();
  }
  
  /**
   * The view's tag must be an Integer position into dailyIndexes. The old card is reverted before
   * the new one is marked, so one card at most is highlighted: a white outline with text in the
   * index colour.
   */
  public void setSelectedItem(View selectedItem) {
    if (prevSelectedItem != null) {
      deselectItem(prevSelectedItem);
    }
    LinearLayout selected_outline = (LinearLayout)selectedItem.findViewById(R.id.outline);
    selected_outline.setBackgroundResource(R.color.White);
    int i = dailyIndexes.get((Integer)selectedItem.getTag()).kpindexValue;
    int color = mContext.getResources().getColor(getColorForIndex(i));
    TextView tvIndexValue = (TextView)selectedItem.findViewById(R.id.tvIndexValue);
    tvIndexValue.setTextColor(color);
    TextView tvDayMonth = (TextView)selectedItem.findViewById(R.id.tvDayMonth);
    tvDayMonth.setTextColor(color);
    TextView tvWeekDay = (TextView)selectedItem.findViewById(R.id.tvWeekDay);
    tvWeekDay.setTextColor(color);
    prevSelectedItem = selectedItem;
  }
  /**
   * Puts back the index-coloured background and white text used by unselected cards.
   */
  public void deselectItem(View unselectedItem) {
    LinearLayout selected_outline = (LinearLayout)unselectedItem.findViewById(R.id.outline);
    int i = dailyIndexes.get((Integer)unselectedItem.getTag()).kpindexValue;
    selected_outline.setBackgroundResource(getColorForIndex(i));
    int color = mContext.getResources().getColor(R.color.White);
    TextView tvIndexValue = (TextView)unselectedItem.findViewById(R.id.tvIndexValue);
    tvIndexValue.setTextColor(color);
    TextView tvDayMonth = (TextView)unselectedItem.findViewById(R.id.tvDayMonth);
    tvDayMonth.setTextColor(color);
    TextView tvWeekDay = (TextView)unselectedItem.findViewById(R.id.tvWeekDay);
    tvWeekDay.setTextColor(color);
  }  
  
  /**
   * This listener is attached only in getView, which sets the tag it reads.
   */
  private View.OnClickListener mOnButtonClicked = new View.OnClickListener() {
    public void onClick(View v) {
      // Select the clicked day and show its details
      setSelectedItem(v);
      MainActivity.updateInfoBlock(dailyIndexes.get((Integer)v.getTag()));
    }
  };

  
  /**
   * Returns a colour resource id that callers resolve with getColor or setBackgroundResource.
   */
  public int getColorForIndex(int index) {
    return MainActivity.getColorForIndex(index);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    LayoutInflater vi = (LayoutInflater) mContext.getSystemService(
        Context.LAYOUT_INFLATER_SERVICE);
    View view = vi.inflate(R.layout.view_day, null);
    
    // The selected card is returned as it is so its highlight survives list rebuilds until setData
    // is called again. Every other card is built fresh.
    if (prevSelectedItem != null && (Integer)prevSelectedItem.getTag() == position) {
      view = prevSelectedItem;
    } else {
      view.setOnClickListener(mOnButtonClicked); 
      // The position tag lets the selection methods and the click listener find the day in
      // dailyIndexes.
      view.setTag(position);

      int i = dailyIndexes.get(position).kpindexValue;
      
      LinearLayout outline = (LinearLayout)view.findViewById(R.id.outline);
      outline.setBackgroundResource(getColorForIndex(i));
      
      TextView tvIndexValue = (TextView) view.findViewById(R.id.tvIndexValue);
      tvIndexValue.setTypeface(MainActivity.type_segoeUI_bold);
      // Plain setTextSize takes scaled-pixel units.
      tvIndexValue.setTextSize(60);
      tvIndexValue.setText(Integer.toString(i));
      TextView tvDayMonth = (TextView) view.findViewById(R.id.tvDayMonth);
      tvDayMonth.setTypeface(MainActivity.type_segoeUI);
      tvDayMonth.setTextSize(20);
      // Formats the date as day and abbreviated month in the default locale, then cuts it to six
      // characters. A six-character result such as "05 Jan" stays unchanged, and Math.min stops
      // shorter strings from throwing.
      SimpleDateFormat format = new SimpleDateFormat("dd LLL");
      String dayAndMonth = format.format(dailyIndexes.get(position).predictDate);
      String dayAndMonth_short = dayAndMonth.substring(0, Math.min(dayAndMonth.length(), 6));
      tvDayMonth.setText(dayAndMonth_short);
      TextView tvWeekDay = (TextView) view.findViewById(R.id.tvWeekDay);
      tvWeekDay.setTypeface(MainActivity.type_segoeUI);
      tvWeekDay.setTextSize(10);
      SimpleDateFormat formatDOW = new SimpleDateFormat("EEEE");
      String dayOfWeek = formatDOW.format(dailyIndexes.get(position).predictDate);
      // Upper-cases only the first letter, so "monday" becomes "Monday".
      String dayOfWeek_capitalized = dayOfWeek.substring(0, 1).toUpperCase() + dayOfWeek.substring(1);
      tvWeekDay.setText(dayOfWeek_capitalized);
      
      // A card built fresh at the marked position is highlighted here, and it then becomes the
      // card kept in prevSelectedItem.
      if (mItemIndex == position) {
        setSelectedItem(view);
      }
    }
    return view;
  }
}
