/*
 * Builds the settings screen's rows from one of two fixed title arrays: a collapsed six-row menu,
 * or an expanded eight-row menu that adds notification time and index rows after row 1. The
 * adapter's own items are blank placeholders whose count matches the active array, and getView
 * takes each title from menu by position. Ticking the checkbox in row 1 calls expandMenu or
 * collapseMenu, which set SettingsActivity.pushOn and rebuild the placeholders. All row clicks go
 * through one shared listener that maps the position to an action, and the help and about rows
 * need the context to be a SettingsActivity.
 */
package org.torvenix.magneticstorm;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.ArrayList;

public class SettingsListAdapter extends ArrayAdapter<String> {

	private ArrayList<KPIndexDaily> dailyIndexes;
	private Context mContext;

	private int mItemIndex = -1;

	enum state {
		menu_collapsed, menu_expanded
	}

	/**
	 * Decides which array is active and how click positions are mapped; menu stays null until
	 * collapseMenu or expandMenu first runs.
	 */
	state menuState = state.menu_collapsed;

	private int count;

	private String[] collapsedMenu = { "Настройки", "Уведомление", // 1
			"Помощь", // 2
			"Оценить приложение", // 3
			"Предложить улучшение",
			"О программе"
	};

	private String[] expandedMenu = { "Настройки", "Уведомление",
			"Время уведомления", // 2
			"Уведомить по достижению индекса", // 3
			"Помощь",
			"Оценить приложение", // 5
			"Предложить улучшение", // 6
			"О программе" // 7
	};

	private String[] menu;
	private String PUSH_DEFAULT_VALUE = "нет";
	private String pushIndex = PUSH_DEFAULT_VALUE;
	private String pushTime = PUSH_DEFAULT_VALUE;

	public SettingsListAdapter(Context context) {

		super(context, R.layout.view_day);
		mContext = context;

	}

	/**
	 * Adds one empty string per title so getCount equals menu.length; menu must already be set.
	 */
	public void setData() {

		clear();
		for (int i = 0; i < menu.length; i++) {
			add("");
		}
		notifyDataSetChanged();

	}

	public void collapseMenu() {
		SettingsActivity.pushOn = false;
		menu = collapsedMenu;
		menuState = state.menu_collapsed;
		setData();
	}

	public void expandMenu() {
		SettingsActivity.pushOn = true;
		menu = expandedMenu;
		menuState = state.menu_expanded;
		setData();
	}

	public void setSelectedItem(View v) {
	}

	public void deselectItem(View v) {
	}

	public void setSelectItem(int index) {
		mItemIndex = index;
		notifyDataSetChanged();
	}

	/**
	 * Null restores the default text, and only non-null values are passed to GAISend; the redraw
	 * shows the value in row 3.
	 */
	public void setPushIndex(String index) {
		if (index == null)
			pushIndex = PUSH_DEFAULT_VALUE;
		else {
			MainActivity.GAISend("Установка индекса уведомления");
			pushIndex = index;
		}
		notifyDataSetChanged();
	}

	public void setPushTime(String time) {
		if (time == null)
			pushTime = PUSH_DEFAULT_VALUE;
		else
			pushTime = time;
		notifyDataSetChanged();
	}

	private View.OnClickListener mOnButtonClicked = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The tag holds the row position set in getView.
			int click_index = (Integer) v.getTag();
			// collapsed menu hides the two push detail rows, so shift to expanded indexes
			if (menuState == state.menu_collapsed)
				if (click_index > 1) {
					// For example, collapsed row 2 (help) becomes 4 and row 5 (about) becomes 7,
					// while rows 0 and 1 stay unchanged.
					click_index += 2;
				}
			switch (click_index) {
			case 4:
				((SettingsActivity) mContext).help();
				break;
			case 5:
				MainActivity.GAISend("Нажатие на \"Оценить приложение\"");
				Uri uri = Uri
						.parse("market://details?id=org.torvenix.magneticstorm");
				Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
				// If no app handles the market scheme, the web store page opens instead.
				try {
					mContext.startActivity(goToMarket);
				} catch (ActivityNotFoundException e) {
					mContext.startActivity(new Intent(
							Intent.ACTION_VIEW,
							Uri.parse("http://play.google.com/store/apps/details?id=org.torvenix.magneticstorm")));
				}
				break;
			case 6:

				MainActivity.GAISend("Нажатие на \"Предложить улучшение\"");

				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("message/rfc822");
				i.putExtra(Intent.EXTRA_EMAIL,
						new String[] { "feedback@mail.example" });
				i.putExtra(Intent.EXTRA_SUBJECT, "user email");
				i.putExtra(Intent.EXTRA_TEXT, "");
				// If no app can send the message, the exception is caught and the click does
				// nothing.
				try {
					mContext.startActivity(Intent.createChooser(i,
							"Send mail..."));
				} catch (ActivityNotFoundException ex) {
				}

				break;
			case 7:
				((SettingsActivity) mContext).about();
				break;
			default:
			}
		}
	};

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new row is inflated on every call and convertView is ignored, so listeners and tags
		// are always set fresh.
		View view = inflater.inflate(R.layout.row_title, null);
		if (position == 1) {
			view = inflater.inflate(R.layout.row_push, null);
			CheckBox cbPush = (CheckBox) view.findViewById(R.id.cbPush);
			// The state is set before the listener is attached, so this call does not expand or
			// collapse the menu.
			cbPush.setChecked(menuState == state.menu_expanded);
			cbPush.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {

					MainActivity.GAISend("Нажатие на \"Уведомление\"");

					if (isChecked)
						expandMenu();
					else
						collapseMenu();
				}
			});
		}

		// In the collapsed menu, positions 2 and 3 keep the title layout and show the help and
		// rating titles.
		if (position == 2 || position == 3) {
			if (menuState == state.menu_expanded) {
				view = inflater.inflate(R.layout.row_push_detail, null);
				TextView tvPushValue = (TextView) view
						.findViewById(R.id.tvRowValue);
				tvPushValue.setTag(position);

				switch (position) {
				case 2:
						tvPushValue.setText(pushTime);
					break;
				case 3:
					tvPushValue.setText(pushIndex);
					break;
				}
			}
		}

		view.setOnClickListener(mOnButtonClicked);
		// The row tag, not the value text's tag, is what the click listener reads.
		view.setTag(position);
		TextView tvRowTitle = (TextView) view.findViewById(R.id.tvRowTitle);

		// Row 0 is the header and gets the bold, larger style.
		if (position == 0) {
			tvRowTitle.setTypeface(MainActivity.type_segoeUI_bold);
			tvRowTitle.setTextSize(24);
		} else {
			tvRowTitle.setTypeface(MainActivity.type_segoeUI);
		}

		tvRowTitle.setText(menu[position]);

		return view;
	}
}
