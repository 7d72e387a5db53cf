package it.drasalor.androidapp.view.util;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

public class ListViewUtil {

	/**
	 * Sets the ListView's layout height to the sum of its rows' measured heights, the dividers
	 * between them and its vertical padding, so a ListView inside a ScrollView shows every row.
	 * Changes nothing when the ListView has no adapter or no layout params.
	 */
	public static void setListViewHeightBasedOnItems(ListView listView) {
		ListAdapter listAdapter = listView.getAdapter();
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		if (listAdapter == null || params == null) {
			return;
		}

		// Rows are measured at the list's width once it is laid out, so wrapped text counts. Before
		// that the width is unknown and left unbounded.
		int width = listView.getWidth() - listView.getPaddingLeft() - listView.getPaddingRight();
		int widthSpec = width > 0
				? View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST)
				: View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

		int numberOfItems = listAdapter.getCount();
		int totalItemsHeight = 0;
		for (int position = 0; position < numberOfItems; position++) {
			View item = listAdapter.getView(position, null, listView);
			item.measure(widthSpec, heightSpec);
			totalItemsHeight += item.getMeasuredHeight();
		}

		int totalDividersHeight = listView.getDividerHeight() * Math.max(0, numberOfItems - 1);
		params.height = totalItemsHeight + totalDividersHeight
				+ listView.getPaddingTop() + listView.getPaddingBottom();
		listView.setLayoutParams(params);
		listView.requestLayout();
	}
}
