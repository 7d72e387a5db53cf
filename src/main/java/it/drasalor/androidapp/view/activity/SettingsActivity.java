/*
 * Hosts a three-page settings pager and keeps one of three submenu selection bars lit to match the
 * page shown, sending a screen-view hit to the analytics tracker on each resume. onCreate must run
 * first, because it fetches the tracker that onResume uses, sets the window flags before any
 * content is added, and attaches the adapter and the pager helpers. The swapPagerTo methods take a
 * View, so they fit layout click handlers, and they move the pager by index with animation.
 * onSettingsPagerChange takes a fragment class and updates the bars; onCreate calls it once with
 * the profile class so the first state is set.
 */
package it.drasalor.androidapp.view.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import it.drasalor.androidapp.DrasalorApplication;
import it.drasalor.androidapp.R;
import it.drasalor.androidapp.view.adapter.SettingsPagerAdapter;
import it.drasalor.androidapp.view.fragment.SettingsFragmentCommunication;
import it.drasalor.androidapp.view.fragment.SettingsFragmentNotifications;
import it.drasalor.androidapp.view.fragment.SettingsFragmentProfile;
import it.drasalor.androidapp.view.util.ViewPagerUtil;

public class SettingsActivity extends FragmentActivity {
	@Override
	public void onResume(){
        super.onResume();  // Always call the superclass method first
        // mTracker is assigned in onCreate, which the lifecycle always runs before onResume, so it
        // is not null here.
        mTracker.setScreenName("SettingsActivity");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}
	private Tracker mTracker;
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		DrasalorApplication application = (DrasalorApplication) getApplication();
		mTracker = application.getDefaultTracker();
		 
		// Window features must be requested before setContentView; Android throws if content has
		// already been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	
		setContentView(R.layout.activity_settings);
	
		SettingsPagerAdapter pagerAdapter = new SettingsPagerAdapter(getSupportFragmentManager(), this);
		viewPager = (ViewPager) findViewById(R.id.settings_pager);
		viewPager.setAdapter(pagerAdapter);
		
				
		// Both helpers receive the pager after its adapter is set, so they work on the adapter
		// that is already attached.
		ViewPagerUtil.enableSmoothScrolling(viewPager);
		ViewPagerUtil.enableAdapterEventExtension(viewPager, pagerAdapter);
		onSettingsPagerChange(SettingsFragmentProfile.class);
	
	}
	
	
	
    /**
     * dest is compared by class identity, and exactly one bar is made VISIBLE for each of the
     * three known fragment classes. Any other class, or null, matches no branch and leaves all
     * bars as they were.
     */
    public void onSettingsPagerChange(Class dest){
    	if (dest == SettingsFragmentProfile.class) {
    		findViewById(R.id.settings_submenu_profile_selection_bar).setVisibility(View.VISIBLE);
        	findViewById(R.id.settings_submenu_notifications_selection_bar).setVisibility(View.INVISIBLE);
        	findViewById(R.id.settings_submenu_communication_selection_bar).setVisibility(View.INVISIBLE);
		} else if (dest == SettingsFragmentNotifications.class) {
			findViewById(R.id.settings_submenu_profile_selection_bar).setVisibility(View.INVISIBLE);
        	findViewById(R.id.settings_submenu_notifications_selection_bar).setVisibility(View.VISIBLE);
        	findViewById(R.id.settings_submenu_communication_selection_bar).setVisibility(View.INVISIBLE);
		} else if (dest == SettingsFragmentCommunication.class) {
			findViewById(R.id.settings_submenu_profile_selection_bar).setVisibility(View.INVISIBLE);
        	findViewById(R.id.settings_submenu_notifications_selection_bar).setVisibility(View.INVISIBLE);
        	findViewById(R.id.settings_submenu_communication_selection_bar).setVisibility(View.VISIBLE); 
		}
    }

	/**
	 * This field is set in onCreate, and the three swap methods below depend on it, so they can
	 * only run after creation.
	 */
	ViewPager viewPager;


	/**
	 * Pages 0, 1 and 2 are indices into the pager; the fragment at each index is decided by
	 * SettingsPagerAdapter's ordering, so changing that order changes which page these buttons
	 * reach.
	 */
	public void swapPagerToProfile(View view) {
		viewPager.setCurrentItem(0, true);
	}

	public void swapPagerToNotifications(View view) {
		viewPager.setCurrentItem(1, true);
	}

	public void swapPagerToCommunications(View view) {
		viewPager.setCurrentItem(2, true);
	}
}
