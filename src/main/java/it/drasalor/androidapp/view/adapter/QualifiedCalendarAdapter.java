/*
 * Fills a grid of time slots for inviting targetUser, one QualifiedCalendarDayEntry per cell.
 * getView shows the slot's hour and takes its background and text color from colorDefinitions by
 * the entry's quality. Tapping a slot opens an AlertDialog. Blocked, expired or self-suggested
 * slots get only an information message; other slots ask to confirm an invitation. On Ok, a
 * suggestion request is sent with SetCalendarEntryToInvitedTask as its callback, which marks the
 * entry and then either refetches the selectors or restores the entry before redrawing.
 */
package it.drasalor.androidapp.view.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import it.drasalor.androidapp.R;
import it.drasalor.androidapp.controller.backendtask.CreateSuggestionTask;
import it.drasalor.androidapp.controller.backendtask.GetDateTimeSelectorsTask;
import it.drasalor.androidapp.controller.util.CustomTask;
import it.drasalor.androidapp.model.QualifiedCalendarDayEntry;
import it.drasalor.androidapp.model.UserProfile;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class QualifiedCalendarAdapter extends ArrayAdapter{

	/**
	 * Owner of the dialogs and of the selector refetch, kept apart from the context passed to
	 * super.
	 */
	Activity contextActivity;
	LayoutInflater inflater;	
	/**
	 * The user being invited; their name goes into the dialog text and their user id into the
	 * suggestion and refetch requests.
	 */
	UserProfile targetUser;
	
	/**
	 * Locale.ENGLISH keeps AM/PM in English whatever the device locale; hh is a 12-hour clock, so
	 * 14:30 gives 02:30 PM in the dialog.
	 */
	DateFormat dateFormatHoursMinOnly = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
	/**
	 * Cell label with the hour only, so 14:30 shows as 02 PM.
	 */
	DateFormat dateFormatHoursOnly = new SimpleDateFormat("hh a", Locale.ENGLISH);
	/**
	 * Date part of the confirmation message.
	 */
	DateFormat dateFormat = new SimpleDateFormat("d MMM y", Locale.ENGLISH);
	
	/**
	 * Keyed by quality; getView looks up each entry's quality here, and a quality missing from the
	 * map makes get return null and the field access throw.
	 */
	Map<Integer,ColorDefinition> colorDefinitions = new HashMap<Integer,ColorDefinition>();


	public QualifiedCalendarAdapter(Context context, int resource, Activity contextActivity, UserProfile targetUser) {
		super(context,resource);	
		inflater  = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);	
		this.targetUser = targetUser;
		/*
		 * Setup colors
		 */
		colorDefinitions.put(QualifiedCalendarDayEntry.DRASALOR_TIME_QUALITY_GOOD,new ColorDefinition(0xff008017, 	R.drawable.calendar_background_quality_good)); // selectable, own accepted, other accepted
		colorDefinitions.put(QualifiedCalendarDayEntry.DRASALOR_TIME_QUALITY_NORMAL,new ColorDefinition(0xff008017, 	R.drawable.calendar_background_quality_good)); // selectable, -/-,		   other accepted
		colorDefinitions.put(QualifiedCalendarDayEntry.DRASALOR_TIME_QUALITY_BAD,new ColorDefinition(0xffff0000, 	R.drawable.calendar_background_quality_bad));  // red,  occupied, not selectable
		colorDefinitions.put(QualifiedCalendarDayEntry.DRASALOR_TIME_QUALITY_EXPIRED,new ColorDefinition(0xffaaaaaa, 	R.drawable.calendar_background_quality_outdated));  // gray, incorrect,  not selectable
		colorDefinitions.put(QualifiedCalendarDayEntry.DRASALOR_TIME_QUALITY_BLOCKED_DRASALOR,new ColorDefinition(0xff60004d, 	R.drawable.calendar_background_quality_busy));  // busy,  not selectable
		colorDefinitions.put(QualifiedCalendarDayEntry.DRASALOR_TIME_QUALITY_SELF_SUGGESTION,new ColorDefinition(0xff60004d, 	R.drawable.calendar_background_quality_busy));  // busy,  not selectable
		
		this.contextActivity = contextActivity; 
	}

	@Override
	public boolean isEnabled(int position) {
		// Every cell reports itself as enabled.
		return true;
	}

	// Container to avoid findViewById calls on already found views in getView
	public static class DataHolder{
		TextView thisUserDateTime;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		final QualifiedCalendarDayEntry qualifiedCalendarDayEntry = (QualifiedCalendarDayEntry)getItem(position);

		DataHolder data = null;
		// The holder is created only on a fresh inflate; a recycled view is expected to carry one
		// in its tag.
		if(convertView == null) {
			convertView = inflater.inflate(R.layout.calendar_day_entry, null);
			data = new DataHolder();
			data.thisUserDateTime = 	(TextView)convertView.findViewById(R.id.calendar_day_entry_button);	
			convertView.setTag(data);
		}else{
			data = (DataHolder) convertView.getTag();
		}

		data.thisUserDateTime.setText(dateFormatHoursOnly.format(qualifiedCalendarDayEntry.getThisUserDateTime()));

		// The entry rides on the button's tag and is reset on every bind, so the click handler
		// reads the entry this cell shows now.
		data.thisUserDateTime.setTag(qualifiedCalendarDayEntry);

		// Background drawable and text color both come from the same ColorDefinition.
		data.thisUserDateTime.setBackgroundResource(colorDefinitions.get(qualifiedCalendarDayEntry.getQuality()).drawable);
		data.thisUserDateTime.setTextColor(colorDefinitions.get(qualifiedCalendarDayEntry.getQuality()).textColor);

		// No listener is attached to a slot that is expired at bind time.
		if(qualifiedCalendarDayEntry.getQuality()!= QualifiedCalendarDayEntry.DRASALOR_TIME_QUALITY_EXPIRED)
		{
			data.thisUserDateTime.setOnClickListener(new View.OnClickListener() { 
				@Override
				public void onClick(View v) {

					AlertDialog.Builder adb = new AlertDialog.Builder(contextActivity);
					QualifiedCalendarDayEntry calendarDayEntry = (QualifiedCalendarDayEntry)v.getTag();
					// Only these three qualities take the information branch; every other quality,
					// such as GOOD, NORMAL or BAD, reaches the invitation dialog.
					if(calendarDayEntry.getQuality() != QualifiedCalendarDayEntry.DRASALOR_TIME_QUALITY_EXPIRED
							&& calendarDayEntry.getQuality() != QualifiedCalendarDayEntry.DRASALOR_TIME_QUALITY_BLOCKED_DRASALOR
							&& calendarDayEntry.getQuality() != QualifiedCalendarDayEntry.DRASALOR_TIME_QUALITY_SELF_SUGGESTION)
					{
						// Final so the Ok handler can still use the slot time after this method
						// returns.
						final Date suggestionDate = calendarDayEntry.getThisUserDateTime();
						adb.setTitle("New Appointment");
						adb.setMessage(
								"Do you want to invite " + targetUser.getName() + " for a language learning tandem" +
										" on " + dateFormat.format(calendarDayEntry.getThisUserDateTime()) +
										" at " + dateFormatHoursMinOnly.format(calendarDayEntry.getThisUserDateTime()) +
										" ?");

						// Cancel only closes the dialog.
						adb.setNegativeButton("Cancel", null);
						adb.setPositiveButton("Ok", new AlertDialog.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Date.getTime() sends the slot as milliseconds since the epoch.
								CreateSuggestionTask.processCreateSuggestion(getContext(), 
										targetUser.getUserId(), suggestionDate.getTime(), false,
										new SetCalendarEntryToInvitedTask(qualifiedCalendarDayEntry),	null);
							}						
						});		
					}
					else
					{
						adb.setTitle("Information");
						String theMessage = null;
						// The else branch is reached only for these three qualities, so one case
						// always sets theMessage.
						switch(calendarDayEntry.getQuality())
						{
						case QualifiedCalendarDayEntry.DRASALOR_TIME_QUALITY_EXPIRED: {theMessage = "You cannot schedule an appointment in the past.";		break;}
						case QualifiedCalendarDayEntry.DRASALOR_TIME_QUALITY_BLOCKED_DRASALOR: {theMessage = "You cannot schedule an appointment this time";		break;}
						case QualifiedCalendarDayEntry.DRASALOR_TIME_QUALITY_SELF_SUGGESTION: {theMessage = "You cannot schedule an appointment this time";		break;}
						}
						adb.setMessage(theMessage);
						adb.setPositiveButton("OK", null);		
					}

					// The message view exists only once the dialog is shown, so its text size is
					// changed after show().
					AlertDialog ad = adb.show();				
					TextView messageText = (TextView)ad.findViewById(android.R.id.message);
					messageText.setTextSize(14);
				}
			});
		}
		return convertView;
	}

	/**
	 * The constructor marks the entry as quality 5 as soon as Ok is tapped, before the request
	 * returns. On success the selectors are fetched again and the grid is redrawn; on failure the
	 * entry gets its quality back.
	 */
	private class SetCalendarEntryToInvitedTask extends CustomTask {
		QualifiedCalendarDayEntry calendarDayEntry;
		/**
		 * Saved before the overwrite, so a failed request restores exactly the quality the entry
		 * had.
		 */
		int previousQuality;
		public SetCalendarEntryToInvitedTask( QualifiedCalendarDayEntry calendarDayEntry){
			this.calendarDayEntry = calendarDayEntry;
			previousQuality = calendarDayEntry.getThisUserQuality();
			calendarDayEntry.setThisUserQuality(QualifiedCalendarDayEntry.DRASALOR_TIME_QUALITY_SELF_SUGGESTION);
		}
		@Override
		public void execute(boolean success) {
			if(success) {
				// The refetch is given no callback.
				GetDateTimeSelectorsTask.processDateTimeSelector(contextActivity, null, targetUser.getUserId());
			} else {
				calendarDayEntry.setThisUserQuality(previousQuality);
			}
			// Runs on both paths, so the cell is redrawn with its new or restored quality.
			QualifiedCalendarAdapter.this.notifyDataSetChanged();
		}
	}



	/**
	 * Pairs an ARGB text color with the drawable resource id used as a cell's background.
	 */
	public static class ColorDefinition{
		int textColor;
		int drawable;

		public ColorDefinition(int textColor,int drawable) {
			this.textColor = textColor;
			this.drawable = drawable;
		}
	}



}
