/*
 * Supplies the fragments of a view pager whose page set depends on the teacher feature toggle, and
 * reports upcoming page changes to the hosting activity by fragment class.
 * getPositionByFragmentClass fixes the page order; getItem and getCount follow it.
 */
package it.drasalor.androidapp.view.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import it.drasalor.androidapp.config.Config;
import it.drasalor.androidapp.view.activity.FullscreenActivity;
import it.drasalor.androidapp.view.fragment.BuddiesFragment;
import it.drasalor.androidapp.view.fragment.MatchesFragment;
import it.drasalor.androidapp.view.fragment.TeacherFragment;

/**
 * Provide views for items in a view pager.
 */
public class MatchesPagerAdapter extends FragmentPagerAdapter implements
        AdapterEventExtension
{

	private Context context = null;

	public MatchesPagerAdapter(FragmentManager fm, Context context)
	{
		super(fm);
		this.context = context;
	}

	/**
	 * With the toggle on, teacher, matches and buddies take positions 0, 1 and 2; with it off,
	 * matches is 0, buddies 1 and teacher -1, so no page maps to it. Any other class gives -1.
	 */
	public static int getPositionByFragmentClass(Class fragmentClass){
		int result = -1;
		if (Config.TEACHER_FEATURE_TOGGLE_STATE && (fragmentClass == TeacherFragment.class))
		{
			result = 0;
		}
		else if(fragmentClass == MatchesFragment.class){
			result = Config.TEACHER_FEATURE_TOGGLE_STATE ? 1:0;
		}
		else if (fragmentClass == BuddiesFragment.class)
		{
			result = Config.TEACHER_FEATURE_TOGGLE_STATE ? 2 : 1;
		}
		return result;
	}

	@Override
	public Fragment getItem(int position)
	{
		Fragment fragment = null;
		// A position that matches none of the three classes leaves the result null.
		if (position == getPositionByFragmentClass(TeacherFragment.class))
		{
			fragment = Fragment.instantiate(context, TeacherFragment.class.getName());
		}
		else if (position == getPositionByFragmentClass(MatchesFragment.class))
		{
			fragment = Fragment.instantiate(context, MatchesFragment.class.getName());
		}
		else if (position == getPositionByFragmentClass(BuddiesFragment.class))
		{
			fragment = Fragment.instantiate(context, BuddiesFragment.class.getName());
		}
		return fragment;
	}

	@Override
	public int getCount()
	{
		// Must agree with the positions above: three pages with the teacher page, two without.
		return Config.TEACHER_FEATURE_TOGGLE_STATE ? 3: 2;
	}

	/**
	 * The context must be a FullscreenActivity; getItem builds a fresh fragment here just to pass
	 * its class.
	 */
	@Override
	public void onFragmentWillChange(int position)
	{
		((FullscreenActivity)context).onMatchesPagerChange(getItem(position).getClass());
	}
}
