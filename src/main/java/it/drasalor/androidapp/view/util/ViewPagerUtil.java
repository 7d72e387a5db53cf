package it.drasalor.androidapp.view.util;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import it.drasalor.androidapp.view.adapter.AdapterEventExtension;

import java.lang.reflect.Field;

public class ViewPagerUtil {

	private static final String TAG = "ViewPagerUtil";
	/**
	 * Page changes take at least this long, in milliseconds.
	 */
	private static final int MIN_SCROLL_DURATION = 400;

	/**
	 * Gives the pager a decelerating scroller with a minimum duration, so switching pages from
	 * the submenu glides instead of jumping. ViewPager has no setter for its scroller, so the
	 * private field is replaced; if that fails the pager keeps its own scrolling.
	 */
	public static void enableSmoothScrolling(ViewPager viewPager) {
		try {
			Field scrollerField = ViewPager.class.getDeclaredField("mScroller");
			scrollerField.setAccessible(true);
			scrollerField.set(viewPager, new SmoothScroller(viewPager.getContext()));
		} catch (Exception e) {
			Log.w(TAG, "smooth scrolling not available", e);
		}
	}

	/**
	 * Calls onFragmentWillChange with the new position whenever the pager selects another page,
	 * whether by swipe or by setCurrentItem. It is not called for the page shown first; the
	 * activities mark that one themselves. The listener replaces the one set by an earlier call,
	 * so building a new adapter on every resume does not stack listeners.
	 */
	@SuppressWarnings("deprecation")
	public static void enableAdapterEventExtension(ViewPager viewPager,
			final AdapterEventExtension adapterEventExtension) {
		viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				adapterEventExtension.onFragmentWillChange(position);
			}
		});
	}

	private static class SmoothScroller extends Scroller {

		public SmoothScroller(Context context) {
			super(context, new DecelerateInterpolator());
		}

		@Override
		public void startScroll(int startX, int startY, int dx, int dy, int duration) {
			super.startScroll(startX, startY, dx, dy, Math.max(duration, MIN_SCROLL_DURATION));
		}
	}
}
