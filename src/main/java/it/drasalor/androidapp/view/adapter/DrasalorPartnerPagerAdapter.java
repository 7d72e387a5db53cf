package it.drasalor.androidapp.view.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import it.drasalor.androidapp.view.activity.DrasalorPartnerActivity;
import it.drasalor.androidapp.view.fragment.DrasalorPartnerFragmentMissedCalls;
import it.drasalor.androidapp.view.fragment.DrasalorPartnerFragmentUpcomingQuazzels;
import it.drasalor.androidapp.view.fragment.DrasalorPartnerFragmentUpcomingSuggestions;

/**
 * Provides the pages of the appointments pager.
 */
public class DrasalorPartnerPagerAdapter extends FragmentPagerAdapter implements
        AdapterEventExtension
{

	/**
	 * Page order: 0 missed calls, 1 upcoming quazzels, 2 upcoming suggestions (the "new" tab).
	 * DrasalorPartnerActivity's swapPagerTo methods rely on this order.
	 */
	private static final Class[] PAGES = {
			DrasalorPartnerFragmentMissedCalls.class,
			DrasalorPartnerFragmentUpcomingQuazzels.class,
			DrasalorPartnerFragmentUpcomingSuggestions.class };

	private Context context = null;

	public DrasalorPartnerPagerAdapter(FragmentManager fm, Context context)
	{
		super(fm);
		this.context = context;
	}

	/**
	 * The page's fragment class, or null for a position outside the pages.
	 */
	private static Class getFragmentClass(int position)
	{
		return (position >= 0 && position < PAGES.length) ? PAGES[position] : null;
	}

	/**
	 * The activity builds a new adapter on every resume. The fragment manager then finds the
	 * existing fragments by position, so each position must always give the same class.
	 */
	@Override
	public Fragment getItem(int position)
	{
		// Positions that match no page give null.
		Fragment fragment = null;
		Class fragmentClass = getFragmentClass(position);
		if (fragmentClass != null)
		{
			fragment = Fragment.instantiate(context, fragmentClass.getName());
		}
		return fragment;
	}

	@Override
	public int getCount()
	{
		return PAGES.length;
	}

	/**
	 * The context must be a DrasalorPartnerActivity, or the cast throws.
	 */
	@Override
	public void onFragmentWillChange(int position)
	{
		((DrasalorPartnerActivity) context).onDrasalorPartnerPagerChange(getFragmentClass(position));
	}
}
