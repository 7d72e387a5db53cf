/*
 * Lists Teacher items as rows showing the teacher's user profile: a circle-cropped picture, online
 * state, name, year of birth, country and the languages taught. getView builds a row on first use
 * and keeps its child views in a DataHolder tag for reuse. A tap on the picture starts
 * UserpageActivity for that profile.
 */
package it.drasalor.androidapp.view.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import it.drasalor.androidapp.R;
import it.drasalor.androidapp.model.Language;
import it.drasalor.androidapp.model.Teacher;
import it.drasalor.androidapp.model.UserProfile;
import it.drasalor.androidapp.view.activity.UserpageActivity;
import it.drasalor.androidapp.view.util.CircleTransform;

public class TeacherProfileAdapter extends ArrayAdapter {
	/**
	 * Field initialisers run after the super constructor, so getContext() is set here.
	 */
	LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	public TeacherProfileAdapter(Context context, int resource) {
		super(context, resource);
	}

    @Override
    public boolean isEnabled(int position) {
    	return true;
    }
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		
		DataHolder data;
		
		// Items must be Teacher instances; the cast fails for any other type.
		Teacher teacherEntry = (Teacher) this.getItem(position);
        final UserProfile userProfileEntry = teacherEntry.getUserProfile();

		
		// Only a null view is inflated. A non-null view is taken as one this adapter inflated, so
		// its tag must be a DataHolder.
		if (view == null) {
			view = inflater.inflate(R.layout.teacher_listing_short_description, null);
        	data = new DataHolder();
        	data.image = (ImageView) view.findViewById(R.id.description_user_image);
        	data.onlineState = (ImageView) view.findViewById(R.id.description_user_online);
        	data.userName = (TextView) view.findViewById(R.id.description_username);
        	data.userYearOfBirth = (TextView) view.findViewById(R.id.description_user_year_of_birth);
        	data.userCountry = (TextView) view.findViewById(R.id.description_user_county);
        	data.userTeach = (TextView) view.findViewById(R.id.description_user_language_teach);
            view.setTag(data);
        } else {
        	data = (DataHolder) view.getTag();
        }

        // Picasso loads the picture asynchronously and crops it to a circle with CircleTransform.
        Picasso.with(getContext()).load(userProfileEntry.getProfilePic()).transform(new CircleTransform()).into(data.image);
        
        final View rowView = view;
        
        // The listener is replaced on every bind, so a recycled row opens the profile it now
        // shows.
        data.image.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
		        openUserpage(rowView, userProfileEntry);
			}
		});
        data.userName.setText(userProfileEntry.getName());
        data.onlineState.setImageResource(userProfileEntry.getIsOnline()?R.mipmap.user_online_circle:R.mipmap.user_offline_circle);        
        data.userCountry.setText(userProfileEntry.getCountry().getDisplayName());
        data.userYearOfBirth.setText(userProfileEntry.getYearOfBirth().toString());
        data.userTeach.setText(Language.fromLanguagesToString(userProfileEntry.getLanguagesToTeach()));
		return view;
	}
	
	/**
	 * Starts UserpageActivity with the profile's id under the "userId" extra.
	 */
	private void openUserpage(View view, UserProfile userProfile) {
		Intent intent = new Intent(getContext(), UserpageActivity.class);
		Bundle b = new Bundle();
		b.putInt("userId", userProfile.getId());
		intent.putExtras(b);
		getContext().startActivity(intent);
	}
    
	public static class DataHolder {
		public ImageView image = null;
		public ImageView onlineState = null;
		public TextView userName = null;
		public TextView userYearOfBirth = null;
		public TextView userCountry = null;
		public TextView userTeach = null;
	}

}
