/*
 * Turns a list of forecast days into one line-chart row per day. setData stores the list and fills
 * the underlying ArrayAdapter with one empty string per day, so the item count matches. getView
 * then reads the day at the requested position, plots its hourly slot values and fixes the chart's
 * visible range. The selection methods recolour a row's outline and texts with the colour
 * MainActivity returns for the day's index. The last selected view is kept in a static field
 * shared by every instance of this class.
 */
package org.torvenix.magneticstorm;

import android.content.Context;
import android.graphics.Color;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.model.Viewport;
import lecho.lib.hellocharts.view.LineChartView;

public class ChartViewListAdapter extends ArrayAdapter<String> {

  private int count;
  private Context mContext;
  private int mItemIndex = -1;

  private static View prevSelectedItem;

  private ArrayList<KPIndexDaily> dailyIndexes;
  
  public ChartViewListAdapter(Context context) {
    super(context, R.layout.view_chart);
    mContext = context;
  }

  /**
   * The empty strings carry no content; they only make the ArrayAdapter's count equal the number
   * of days, while each row's real data is read from dailyIndexes by position. Clearing first
   * stops repeated calls from adding to the old count.
   */
  public void setData(ArrayList<KPIndexDaily> dIndexes) {
    clear();
    for (int i =0; i<dIndexes.size(); i++)
      add("");
    dailyIndexes = dIndexes;
    count = dIndexes.size();
    notifyDataSetChanged();
  }

  /**
   * Only records the position and asks the list to redraw.
   */
  public void setSelectItem(int position) {
    mItemIndex = position;
    notifyDataSetChanged();
  }
  
  /**
   * The view's tag must be an Integer position into dailyIndexes. The previous selection is
   * reverted first so that one row at most is highlighted: the outline turns white and the texts
   * take the index colour.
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
   * The reverse of setSelectedItem: the index colour goes back to the outline and the texts turn
   * white.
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
  
  private View.OnClickListener mOnButtonClicked = new View.OnClickListener() {
    public void onClick(View v) {
      // Select the clicked day and show its details
      setSelectedItem(v);
      MainActivity.updateInfoBlock(dailyIndexes.get((Integer)v.getTag()));
    }
  };

  
  /**
   * Returns a colour resource id, not a colour value, so callers pass it to getColor or
   * setBackgroundResource.
   */
  public int getColorForIndex(int index) {
    return MainActivity.getColorForIndex(index);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    LayoutInflater vi = (LayoutInflater) mContext.getSystemService(
        Context.LAYOUT_INFLATER_SERVICE);
    // A new row is inflated on every call; convertView is not reused.
    View view = vi.inflate(R.layout.view_chart, null);
    
    Display display = MainActivity.display;
    int width = display.getWidth();
    int height = MainActivity.chartHeight;
    ViewGroup.LayoutParams chartlp = view.getLayoutParams(); 
    
    LineChartView chart = (LineChartView)view.findViewById(R.id.chart_block);
    List<PointValue> values = new ArrayList<PointValue>();
    ViewGroup.LayoutParams lp = chart.getLayoutParams();
    int slot = 0;
    // Slot n becomes point (n, value), so the eight slots land on x 0 to 7. A slot that was never
    // filled keeps the constructor's -1.
    for (KPIndexHourly h : dailyIndexes.get(position).hourly) {
      values.add(new PointValue(slot++, h.hourlyKPIndex));
    }
    Line line = new Line(values).setColor(Color.BLUE).setCubic(true);
    List<Line> lines = new ArrayList<Line>();
    lines.add(line);
    LineChartData data = new LineChartData();
    data.setLines(lines);
    data.setBaseValue(-10);
    chart.setLineChartData(data);
    // The y range is pinned to 0 to 10 and x to 0 to values.size(). With eight slots the right
    // edge is 8, leaving one unit after the last point at x 7, and any -1 value falls below the
    // bottom edge.
    Viewport v = new Viewport(chart.getMaximumViewport());
    v.top = 10f;
    v.left = 0f;
    v.right = values.size();
    v.bottom = 0f;
    chart.setMaximumViewport(v);
    chart.setCurrentViewport(v);
    TextView tvDayLabel = (TextView) view.findViewById(R.id.tvDayLabel);
    // Rows 0, 2, 4 and so on get a gray label; odd rows keep the layout's colour.
    if (position % 2 == 0) {
      // Change the row color
      tvDayLabel.setBackgroundColor(Color.GRAY);
    }
    
    return view;
  }
}
