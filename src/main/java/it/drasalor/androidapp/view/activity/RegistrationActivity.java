/*
 * Drives the sign-up profile screen: it fetches the profile first and keeps the window hidden
 * until that succeeds, then binds the picture, username, email, country, year of birth, and teach
 * and learn language fields. Each change is sent by its own backend update task, whose CustomTask
 * callback reports success to onPostSetProfileData. That method records a FieldStatus per Field in
 * fieldMap, colours the field label and calls checkForCompletion. The complete-signup section is
 * shown only when every Field has a non-error status and no username or email edit is pending.
 * Completing sign-up removes the GCM registration id and starts initial data loading.
 */
package it.drasalor.androidapp.view.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.squareup.picasso.Picasso;

import it.drasalor.androidapp.DrasalorApplication;
import it.drasalor.androidapp.R;
import it.drasalor.androidapp.controller.backendtask.CompleteSignupTask;
import it.drasalor.androidapp.controller.backendtask.GetProfileDataTask;
import it.drasalor.androidapp.controller.backendtask.InitDataTask;
import it.drasalor.androidapp.controller.backendtask.profiletasks.UpdateCountryTask;
import it.drasalor.androidapp.controller.backendtask.profiletasks.UpdateEmailTask;
import it.drasalor.androidapp.controller.backendtask.profiletasks.UpdateLanguagesToLearnTask;
import it.drasalor.androidapp.controller.backendtask.profiletasks.UpdateLanguagesToTeachTask;
import it.drasalor.androidapp.controller.backendtask.profiletasks.UpdateUsernameTask;
import it.drasalor.androidapp.controller.backendtask.profiletasks.UpdateYearOfBirthTask;
import it.drasalor.androidapp.controller.backendtask.profiletasks.UploadProfilePicTask;
import it.drasalor.androidapp.controller.service.BackendService;
import it.drasalor.androidapp.controller.service.UserProfileService;
import it.drasalor.androidapp.controller.service.notification.GCMRegistrationService;
import it.drasalor.androidapp.controller.util.CustomTask;
import it.drasalor.androidapp.controller.util.LoadInitialActivityTask;
import it.drasalor.androidapp.model.Country;
import it.drasalor.androidapp.model.Language;
import it.drasalor.androidapp.model.UserProfile;
import it.drasalor.androidapp.model.YearOfBirth;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class RegistrationActivity extends FragmentActivity {

	/**
	 * Request code for the gallery pick started by the change-picture button; onActivityResult
	 * acts only on results carrying it.
	 */
	private static final int IMAGE_PICKER_SELECT = 999;
	private EditText userNameEdit;
	private EditText emailEdit;

	/**
	 * Latest backend result per field, filled lazily by onPostSetProfileData; a Field with no
	 * entry counts as not yet saved, which keeps the complete-signup section hidden.
	 */
	private final HashMap<Field, FieldStatus> fieldMap = new HashMap<Field, FieldStatus>();

	private static final String GENERAL_ERROR = "Error saving. Please try again.";
	private static final String GENERAL_SUCCESS = "Saved field.";

	/**
	 * These two strings are passed to the username and email update tasks and captured by
	 * SetUserNameTask and SetEmailTask as the status text reported when the save finishes.
	 */
	private String userNameStatus = "";
	private String emailStatus = "";
	private ImageView profilePic;
	private TextView userNameLabel;
	private TextView emailLabel;
	private TextView countryLabel;
	private TextView yearOfBirthLabel;
	private TextView languageToTeachLabel;
	private TextView languageToLearnLabel;
	private RelativeLayout completeSignupSection;
	/**
	 * Last value sent for each text field, keyed by Field; compared with the current text to
	 * decide whether an edit still needs saving.
	 */
	private Map oldValues = new HashMap();
	/**
	 * False while the username or email text differs from what was last sent; checkForCompletion
	 * then hides the complete-signup section even if every field is saved.
	 */
	boolean completionAllowed = true;
	private Tracker mTracker;


	/**
	 * Common landing point of every field callback. It creates the field's status on first report
	 * and marks an error only for an explicit false, so a null leaves it clean and gives the
	 * neutral label colour. It then recolours the label and re-evaluates whether sign-up can be
	 * completed.
	 */
	private void onPostSetProfileData(Boolean success, Field field, String statusText, TextView fieldLabel) {
		FieldStatus fieldStatus = fieldMap.get(field);

		if(fieldStatus ==null) {
			fieldStatus = new FieldStatus();
			fieldMap.put(field, fieldStatus);
		}

		fieldStatus.hasError = success != null && !success;
		fieldStatus.statusText = statusText;

		updateTextColor(success, fieldLabel);
		onSubmitChange(fieldStatus);
		checkForCompletion();
	}

	private void onSubmitChange(FieldStatus fieldStatus) {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful result from this activity's image picker request is handled. The
		// picked image is shown immediately, then uploaded; one that can't be read is neither.
		if (requestCode == IMAGE_PICKER_SELECT && resultCode == RESULT_OK) {
			Bitmap image = getBitmapFromCameraData(data, this);
			if (image == null) return;
			profilePic.setImageBitmap(image);
			new UploadProfilePicTask(this, image).execute();
		}
	}

	/**
	 * Resolves the picked content Uri to a file path through the MediaStore DATA column of the
	 * first row, then decodes that file. Without that column or row, or a decodable file, it
	 * returns null.
	 */
	public static Bitmap getBitmapFromCameraData(Intent data, Context context) {
		Uri selectedImage = data.getData();
		String[] filePathColumn = {MediaStore.Images.Media.DATA};
		Cursor cursor = context.getContentResolver().query(selectedImage,filePathColumn, null, null, null);
		int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
		String picturePath = cursor.moveToFirst() && columnIndex >= 0 ? cursor.getString(columnIndex) : null;
		// The cursor is closed before decoding, since only the path string is needed from it.
		cursor.close();
		return BitmapFactory.decodeFile(picturePath);
	}

	@Override
	public void onResume()
	{
		// A screen view hit is sent on every resume, so returning from the image picker or the
		// browser also counts a view.
		super.onResume();
		mTracker.setScreenName("RegistrationActivity");
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DrasalorApplication application = (DrasalorApplication) getApplication();
		// The tracker is set here, before onResume first runs and uses it.
		mTracker = application.getDefaultTracker();
		setContentView(R.layout.activity_registration);
		// Profile loading is asynchronous; SetProfileDataTask calls setData only on success, and
		// every view field stays null until then.
		GetProfileDataTask.processProfileData(this, new SetProfileDataTask());

		// The window stays hidden until setData shows it; if profile loading fails it remains
		// hidden.
		setVisible(false);
	}

	/**
	 * For example, with five fields reported OK and USERNAME still missing from fieldMap, the loop
	 * stops at USERNAME and the section becomes invisible. With all six OK but completionAllowed
	 * false after a fresh keystroke, it is also invisible.
	 */
	private void checkForCompletion() {
		boolean isComplete = true;

		for(Field field : Field.values()) {
			FieldStatus fieldStatus = fieldMap.get(field);
			if(fieldStatus == null || fieldStatus.hasError) {
				isComplete = false;
				break;
			}
		}

		if(isComplete && completionAllowed){
			completeSignupSection.setVisibility(View.VISIBLE);
		} else {
			completeSignupSection.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Null means no verdict and uses the bright text colour; true gives green, false red.
	 */
	private void updateTextColor(Boolean isValid, TextView textView) {
		if(isValid == null) {
			textView.setTextColor(getResources().getColor(R.color.drasalor_ci_text_bright));
		} else if(isValid) {
			textView.setTextColor(getResources().getColor(R.color.drasalor_ci_text_green));
		} else {
			textView.setTextColor(getResources().getColor(R.color.drasalor_ci_text_red));
		}
	}

	private void setData() {
		setVisible(true);
		UserProfile userProfile = UserProfileService.getUserProfile();

		profilePic = (ImageView) findViewById(R.id.registration_user_image);
		final  TextView profilePicLabel = (TextView)findViewById(R.id.registration_profile_pic_label);
		final Button changeProfilePic = (Button) findViewById(R.id.registration_change_profile_pic);
		userNameEdit = (EditText) findViewById(R.id.registration_user_name);
		userNameLabel = (TextView)findViewById(R.id.registration_user_name_label);
		emailLabel = (TextView)findViewById(R.id.registration_email_label);
		emailEdit = (EditText) findViewById(R.id.registration_email);
		Spinner countrySpinner = (Spinner) findViewById(R.id.registration_country);
		countryLabel = (TextView)findViewById(R.id.registration_country_label);
		Spinner yearOfBirthSpinner = (Spinner) findViewById(R.id.registration_year_of_birth);
		yearOfBirthLabel = (TextView)findViewById(R.id.registration_year_of_birth_label);
		Spinner languageToTeachSpinner = (Spinner) findViewById(R.id.registration_language_teach);
		languageToTeachLabel = (TextView)findViewById(R.id.registration_language_teach_label);
		Spinner languageToLearnSpinner = (Spinner) findViewById(R.id.registration_language_learn);
		languageToLearnLabel = (TextView)findViewById(R.id.registration_language_learn_label);
		Button termsAndConditions = (Button) findViewById(R.id.registration_terms_and_conditions);

		Button completeSignupButton = (Button) findViewById(R.id.registration_complete_signup);
		// Starts the sign-up completion request; CompleteSignupResultTask handles its outcome.
		completeSignupButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CompleteSignupTask.processCompleteSignup(RegistrationActivity.this, new CompleteSignupResultTask());
			}
		});

		completeSignupSection = (RelativeLayout)findViewById(R.id.registration_complete_signup_section);
		// Hidden until checkForCompletion finds every field saved without error.
		completeSignupSection.setVisibility(View.INVISIBLE);

		Picasso.with(this).load(userProfile.getProfilePic()).into(profilePic);
		// The picture label is marked valid up front, whatever the load or a later upload does;
		// the picture is not a Field value, so it never affects completion.
		updateTextColor(true, profilePicLabel);

		changeProfilePic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
						Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
						// The pick result arrives in onActivityResult tagged with
						// IMAGE_PICKER_SELECT.
						startActivityForResult(pickIntent, IMAGE_PICKER_SELECT);
			}
		});

		initUserNameEdit();
		// A missing and an empty stored email both become null, so the edit starts blank and the
		// value recorded for EMAIL is null.
		String initialEmail = null;

		if(userProfile.getEmail() != null && !userProfile.getEmail().isEmpty()) {
			initialEmail = userProfile.getEmail();
		}
		initEmailEdit(initialEmail);

		// Each spinner starts on an inserted placeholder, so no update is sent until the user
		// picks a real entry.
		initCountrySpinner(countrySpinner);
		initYearsOfBirthSpinner(yearOfBirthSpinner);
		initLanguageToTeachSpinner(languageToTeachSpinner);
		initLanguageToLearnSpinner(languageToLearnSpinner);

		termsAndConditions.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The URL from BackendService is opened by whatever app handles ACTION_VIEW.
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(BackendService.getTermsAndConditionsURL() ));
				startActivity(browserIntent);
			}
		});

	}

	/**
	 * Sends the current email text as it is, including an empty string; the result comes back
	 * through SetEmailTask under Field.EMAIL.
	 */
	public void saveEmail() {

		String emailText = emailEdit.getText().toString();

		if (emailText.isEmpty()) {
			UpdateEmailTask.processUpdateEmail(this, new SetEmailTask(emailStatus), emailEdit.getText().toString(), emailStatus);
		} else {
			UpdateEmailTask.processUpdateEmail(this, new SetEmailTask(emailStatus), emailEdit.getText().toString(), emailStatus);
		}
	}

	/**
	 * A field with no recorded value, never saved or saved as null, never counts as equal, so the
	 * first username edit always triggers a save.
	 */
	private boolean isFieldEqualToSavedValue(Field theField, String currentValue) {
		return oldValues.get(theField) != null && oldValues.get(theField).equals(currentValue);
	}

	/**
	 * Called on focus loss. The text is recorded as sent before the request returns, so leaving
	 * the field again without typing does not resend it. completionAllowed is reset because the
	 * current text now matches the recorded value.
	 */
	public void saveUsernameIfUnsaved() {
		String usernameText = userNameEdit.getText().toString();

		if (!isFieldEqualToSavedValue(Field.USERNAME, usernameText)) {
			oldValues.put(Field.USERNAME, usernameText);
			completionAllowed = true;
			saveUsername();
		}
	}

	/**
	 * Same rule as the username: a save is sent only for text that differs from the recorded
	 * value.
	 */
	public void saveEmailIfUnsaved() {
		String emailText = emailEdit.getText().toString();

		if (!isFieldEqualToSavedValue(Field.EMAIL, emailText)) {
			oldValues.put(Field.EMAIL, emailText);
			completionAllowed = true;
			saveEmail();
		}
	}


	private void initEmailEdit(String initialEmail) {

		// The text is set before the watcher is attached, so this does not change
		// completionAllowed. The immediate save gives EMAIL a fieldMap entry on load without the
		// user touching the field.
		emailEdit.setText(initialEmail);
		oldValues.put(Field.EMAIL, initialEmail);

		saveEmail();

		emailEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;

				// Done saves directly without recording the text in oldValues; the focus loss
				// caused by clearFocus then goes through saveEmailIfUnsaved, which compares
				// against the older recorded value.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					saveEmail();
					v.clearFocus();
					handled = true;
				}

				return handled;
			}
		});

		emailEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Any keystroke blocks completion until the text again matches the last sent
				// value: with "abc" recorded, typing "abcd" hides the section, and deleting back
				// to "abc" allows it again.
				completionAllowed = isFieldEqualToSavedValue(Field.EMAIL, emailEdit.getText().toString());

				checkForCompletion();

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		emailEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Leaving the field saves only if the text changed from the recorded value.
				if (!hasFocus) {
					saveEmailIfUnsaved();
					v.clearFocus();
				}
			}
		});

	}

	/**
	 * Nothing is preset or saved here, so USERNAME has no fieldMap entry until the user first
	 * saves a name.
	 */
	private void initUserNameEdit() {


		userNameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;

				if (actionId == EditorInfo.IME_ACTION_DONE) {
					// As with email, Done saves without updating oldValues before focus is
					// cleared.
					saveUsername();
					v.clearFocus();
					handled = true;
				}

				return handled;
			}
		});

		userNameEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Same rule as the email watcher, against the recorded username.
				completionAllowed = isFieldEqualToSavedValue(Field.USERNAME, userNameEdit.getText().toString());
				checkForCompletion();

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		userNameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					saveUsernameIfUnsaved();
					v.clearFocus();
				}
			}
		});

	}

	/**
	 * Always sends; the result comes back through SetUserNameTask under Field.USERNAME.
	 */
	public void saveUsername() {
		UpdateUsernameTask.processUpdateUsername(this, new SetUserNameTask(userNameStatus), userNameEdit.getText().toString(), userNameStatus);
	}

	private void initLanguageToLearnSpinner(final Spinner languageToLearnSpinner) {
		ArrayAdapter<Language> adapterLanguageLearn = new ArrayAdapter<Language>(this, android.R.layout.simple_spinner_item, UserProfileService.getLanguagesCopy());
		adapterLanguageLearn.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// The empty language sits at position 0 as the placeholder choice.
		adapterLanguageLearn.insert(Language.getEmptyLanguage(), 0);
		languageToLearnSpinner.setAdapter(adapterLanguageLearn);

		languageToLearnSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
				Language language = (Language) languageToLearnSpinner.getSelectedItem();
				// Only a real choice is sent, wrapped as a one-element list; the placeholder sends
				// nothing but still clears focus on the text fields.
				if (!language.equals(Language.getEmptyLanguage())) {
					List<Language> languages = new LinkedList<Language>();
					languages.add(language);
					UpdateLanguagesToLearnTask.processLanguagesToLearn(RegistrationActivity.this, new SetLanguageToLearnTask(), languages, true);
				}

				clearFocusOnFields();

			}

			public void onNothingSelected(AdapterView<?> adapterView) {
				clearFocusOnFields();

			}

		});

	}


	private void initLanguageToTeachSpinner(final Spinner languageToTeachSpinner) {
		ArrayAdapter<Language> adapterLanguageTeach = new ArrayAdapter<Language>(this, android.R.layout.simple_spinner_item, UserProfileService.getLanguagesCopy());
		adapterLanguageTeach.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Same placeholder at position 0 as the learn spinner.
		adapterLanguageTeach.insert(Language.getEmptyLanguage(), 0);
		languageToTeachSpinner.setAdapter(adapterLanguageTeach);

		languageToTeachSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
				Language language = (Language) languageToTeachSpinner.getSelectedItem();
				// Only a real choice is sent, as a one-element list.
				if (!language.equals(Language.getEmptyLanguage())) {
					List<Language> languages = new LinkedList<Language>();
					languages.add(language);
					UpdateLanguagesToTeachTask.processLanguagesToTeach(RegistrationActivity.this, new SetLanguageToTeachTask(), languages, true);
				}

				clearFocusOnFields();

			}

			public void onNothingSelected(AdapterView<?> adapterView) {
				clearFocusOnFields();

			}

		});

	}

	/**
	 * Clearing focus fires the edits' focus listeners, which save unsaved text, so spinner picks
	 * also flush pending username and email edits.
	 */
	private void clearFocusOnFields() {
		userNameEdit.clearFocus();
		emailEdit.clearFocus();
	}

	private void initYearsOfBirthSpinner(final Spinner yearOfBirthSpinner) {

		ArrayAdapter<YearOfBirth> adapterYearsOfBirth = new ArrayAdapter<YearOfBirth>(this, android.R.layout.simple_spinner_item, UserProfileService.getYearsOfBirthCopy());
		adapterYearsOfBirth.insert(YearOfBirth.getEmptyYearOfBirth(), 0);
		yearOfBirthSpinner.setAdapter(adapterYearsOfBirth);

		yearOfBirthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
				YearOfBirth yearOfBirth = (YearOfBirth) yearOfBirthSpinner.getSelectedItem();
				// Here focus is cleared only after a real year is chosen, not on the placeholder.
				if (!yearOfBirth.equals(YearOfBirth.getEmptyYearOfBirth())) {
					UpdateYearOfBirthTask.processUpdateYearOfBirth(RegistrationActivity.this, new SetYearOfBirthTask(), yearOfBirth, true);
					clearFocusOnFields();
				}
			}

			public void onNothingSelected(AdapterView<?> adapterView) {
				clearFocusOnFields();

			}

		});

	}

	private void initCountrySpinner(final Spinner countrySpinner) {
		ArrayAdapter<Country> adapterCountries = new ArrayAdapter<Country>(this, android.R.layout.simple_spinner_item, UserProfileService.getCountriesCopy());
		adapterCountries.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		adapterCountries.insert(Country.getEmptyCountry(), 0);
		countrySpinner.setAdapter(adapterCountries);

		countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
				Country country = (Country) countrySpinner.getSelectedItem();
				// The placeholder country sends no update.
				if (!country.equals(Country.getEmptyCountry())) {
					UpdateCountryTask.processUpdateCountry(RegistrationActivity.this, new SetCountryTask(), country, true);
				}

				clearFocusOnFields();
			}

			public void onNothingSelected(AdapterView<?> adapterView) {
				clearFocusOnFields();

			}

		});
	}

	/**
	 * Every value needs a non-error entry in fieldMap before sign-up can be completed; adding a
	 * value adds a required field.
	 */
	private enum Field {
		USERNAME, EMAIL, YEAR_OF_BIRTH, COUNTRY, LANGUAGE_TO_TEACH, LANGUAGE_TO_LEARN;
	}

	/**
	 * hasError is true only after a reported failure; statusText holds the message from the latest
	 * report.
	 */
	private class FieldStatus {

		public boolean hasError;
		public String statusText;
	}

	/**
	 * The spinner-field callbacks report the shared success or error message together with their
	 * own field and label.
	 */
	private class SetLanguageToLearnTask extends CustomTask{

		@Override
		public void execute(boolean success) {
			RegistrationActivity.this.onPostSetProfileData(success, Field.LANGUAGE_TO_LEARN, success ? GENERAL_SUCCESS : GENERAL_ERROR, languageToLearnLabel);
		}
	}

	private class SetLanguageToTeachTask extends CustomTask{

		@Override
		public void execute(boolean success) {
			RegistrationActivity.this.onPostSetProfileData(success, Field.LANGUAGE_TO_TEACH, success ? GENERAL_SUCCESS : GENERAL_ERROR, languageToTeachLabel);
		}
	}

	private class SetCountryTask extends CustomTask{

		@Override
		public void execute(boolean success) {
			RegistrationActivity.this.onPostSetProfileData(success, Field.COUNTRY, success ? GENERAL_SUCCESS : GENERAL_ERROR, countryLabel);
		}
	}

	private class SetYearOfBirthTask extends CustomTask{

		@Override
		public void execute(boolean success) {
			RegistrationActivity.this.onPostSetProfileData(success, Field.YEAR_OF_BIRTH, success ? GENERAL_SUCCESS : GENERAL_ERROR, yearOfBirthLabel);
		}
	}

	/**
	 * Reports the status text chosen when the save started, not the shared messages.
	 */
	private class SetEmailTask extends CustomTask{

		public String statusMessage;

		public SetEmailTask(String statusMessage){
			this.statusMessage = statusMessage;
		}

		@Override
		public void execute(boolean success) {
			RegistrationActivity.this.onPostSetProfileData(success, Field.EMAIL, statusMessage, emailLabel);
		}
	}

	/**
	 * Like SetEmailTask, reports the status text captured when the save started.
	 */
	private class SetUserNameTask extends CustomTask{

		public String statusMessage;

		public SetUserNameTask(String statusMessage){
			this.statusMessage = statusMessage;
		}

		@Override
		public void execute(boolean success) {
			RegistrationActivity.this.onPostSetProfileData(success, Field.USERNAME, statusMessage, userNameLabel);
		}
	}

	/**
	 * Runs after the profile fetch; on failure the screen is never built.
	 */
	private class SetProfileDataTask extends CustomTask{

		@Override
		public void execute(boolean success) {
			if(success) {
				RegistrationActivity.this.setData();
			}
		}
	}

	/**
	 * On success it removes the stored GCM registration id and starts InitDataTask with a
	 * LoadInitialActivityTask as its follow-up. On failure nothing on this screen changes.
	 */
	private class CompleteSignupResultTask extends CustomTask {

		@Override
		public void execute(boolean success) {
			if(success) {
				new GCMRegistrationService(RegistrationActivity.this).removeRegistrationId();
				new InitDataTask(RegistrationActivity.this, new LoadInitialActivityTask(RegistrationActivity.this)).go();
			}
		}
	}
}
