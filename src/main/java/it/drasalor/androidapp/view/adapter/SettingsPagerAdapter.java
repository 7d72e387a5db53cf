package it.drasalor.androidapp.view.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import it.drasalor.androidapp.view.activity.SettingsActivity;
import it.drasalor.androidapp.view.fragment.SettingsFragmentCommunication;
import it.drasalor.androidapp.view.fragment.SettingsFragmentNotifications;
import it.drasalor.androidapp.view.fragment.SettingsFragmentProfile;

/**
 * Provides the pages of the settings pager.
 */
public class SettingsPagerAdapter extends FragmentPagerAdapter implements
        AdapterEventExtension
{

	/**
	 * Page order: 0 profile, 1 notifications, 2 communication. SettingsActivity's swapPagerTo
	 * methods rely on this order.
	 */
	private static final Class[] PAGES = {
			SettingsFragmentProfile.class,
			SettingsFragmentNotifications.class,
			SettingsFragmentCommunication.class };

	private Context context = null;

	public SettingsPagerAdapter(FragmentManager fm, Context context)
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
	 * The context must be a SettingsActivity, or the cast throws.
	 */
	@Override
	public void onFragmentWillChange(int position)
	{
		((SettingsActivity) context).onSettingsPagerChange(getFragmentClass(position));
	}
}
