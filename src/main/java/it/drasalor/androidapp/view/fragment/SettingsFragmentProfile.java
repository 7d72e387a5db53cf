package it.drasalor.androidapp.view.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import it.drasalor.androidapp.R;
import it.drasalor.androidapp.controller.backendtask.GetProfileDataTask;
import it.drasalor.androidapp.controller.backendtask.profiletasks.UpdateProfileTask;
import it.drasalor.androidapp.controller.backendtask.profiletasks.UploadProfilePicTask;
import it.drasalor.androidapp.controller.service.UserProfileService;
import it.drasalor.androidapp.controller.util.CustomTask;
import it.drasalor.androidapp.model.Country;
import it.drasalor.androidapp.model.Language;
import it.drasalor.androidapp.model.PreferredTime;
import it.drasalor.androidapp.model.UserProfile;
import it.drasalor.androidapp.view.activity.RegistrationActivity;
import it.drasalor.androidapp.view.adapter.LanguageToLearnAdapter;
import it.drasalor.androidapp.view.adapter.LanguageToTeachAdapter;
import it.drasalor.androidapp.view.adapter.MultiLanguageAdapter;
import it.drasalor.androidapp.view.util.Constants;
import it.drasalor.androidapp.view.util.ListViewUtil;

import java.util.LinkedList;
import java.util.List;

/**
 * Settings page 0: the user's own profile. GetProfileDataTask loads the profile with the country
 * and language lists. A picked picture is uploaded at once with UploadProfilePicTask. The language
 * lists are edited through LanguageToLearnAdapter / LanguageToTeachAdapter (at most five rows each,
 * the adapters save a changed or removed row themselves). The save button sends name, description,
 * country, preferred call time and both language lists with UpdateProfileTask, which requests only
 * what differs from the cached profile.
 */
public class SettingsFragmentProfile extends Fragment
{
    /**
     * Request code of the image picker, as in RegistrationActivity.
     */
    private static final int IMAGE_PICKER_SELECT = 999;

    /**
     * The add row of a language list is hidden once the list holds this many entries.
     */
    private static final int MAX_LANGUAGES = 5;

    private ImageView profilePic;
    private EditText nameEdit;
    private EditText descriptionEdit;
    private Spinner countrySpinner;
    private Spinner preferredTimeSpinner;
    private ListView languagesToLearnList;
    private ListView languagesToTeachList;
    private View languageToLearnAddRow;
    private View languageToTeachAddRow;
    private Button saveButton;

    private LanguageToLearnAdapter languageToLearnAdapter;
    private LanguageToTeachAdapter languageToTeachAdapter;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_settings_profile, container, false);

        profilePic = (ImageView) view.findViewById(R.id.settings_profile_image);
        Button changeProfilePic = (Button) view.findViewById(R.id.settings_profile_change_pic);
        nameEdit = (EditText) view.findViewById(R.id.settings_profile_name);
        descriptionEdit = (EditText) view.findViewById(R.id.settings_profile_description);
        countrySpinner = (Spinner) view.findViewById(R.id.settings_profile_country);
        preferredTimeSpinner = (Spinner) view.findViewById(R.id.settings_profile_preferred_time);
        languagesToLearnList = (ListView) view.findViewById(R.id.settings_profile_languages_learn);
        languagesToTeachList = (ListView) view.findViewById(R.id.settings_profile_languages_teach);
        languageToLearnAddRow = view.findViewById(R.id.setting_profile_language_learn_add_row);
        languageToTeachAddRow = view.findViewById(R.id.setting_profile_language_teach_add_row);
        saveButton = (Button) view.findViewById(R.id.settings_profile_save);

        changeProfilePic.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Same picker as RegistrationActivity; the result comes back to onActivityResult.
                Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(pickIntent, IMAGE_PICKER_SELECT);
            }
        });

        languageToLearnAddRow.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                addLanguageRow(languageToLearnAdapter, languagesToLearnList, languageToLearnAddRow);
            }
        });

        languageToTeachAddRow.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                addLanguageRow(languageToTeachAdapter, languagesToTeachList, languageToTeachAddRow);
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                saveProfile();
            }
        });

        // Nothing can be saved before the profile and the lists are loaded.
        saveButton.setEnabled(false);
        languageToLearnAddRow.setVisibility(View.GONE);
        languageToTeachAddRow.setVisibility(View.GONE);

        GetProfileDataTask.processProfileData(getActivity(), new SetProfileDataTask());

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // As in RegistrationActivity: the picked image is shown at once, then uploaded; one that
        // can't be read is neither.
        if (requestCode == IMAGE_PICKER_SELECT && resultCode == Activity.RESULT_OK)
        {
            Bitmap image = RegistrationActivity.getBitmapFromCameraData(data, getActivity());
            if (image == null) return;
            profilePic.setImageBitmap(image);
            new UploadProfilePicTask(getActivity(), image).execute();
        }
    }

    /**
     * Fills the page from the cached profile and the cached country and language lists.
     */
    private void setData()
    {
        Activity activity = getActivity();
        UserProfile profile = UserProfileService.getUserProfile();

        Picasso.with(activity).load(profile.getProfilePic()).into(profilePic);
        nameEdit.setText(profile.getName());
        descriptionEdit.setText(profile.getDescription());

        // Country spinner as in RegistrationActivity: the empty country at index 0 is never sent.
        ArrayAdapter<Country> adapterCountries = new ArrayAdapter<Country>(activity,
                android.R.layout.simple_spinner_item, UserProfileService.getCountriesCopy());
        adapterCountries.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        adapterCountries.insert(Country.getEmptyCountry(), 0);
        countrySpinner.setAdapter(adapterCountries);
        // -1 (not in the list) becomes 0, the empty country.
        countrySpinner.setSelection(UserProfileService.getCountryPosition(profile.getCountry()) + 1);

        // Preferred call time: index 0 is "not set".
        List<PreferredTime> preferredTimes = new LinkedList<PreferredTime>(UserProfileService.getPreferredTimes());
        ArrayAdapter<PreferredTime> adapterPreferredTimes = new ArrayAdapter<PreferredTime>(activity,
                android.R.layout.simple_spinner_item, preferredTimes);
        adapterPreferredTimes.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        preferredTimeSpinner.setAdapter(adapterPreferredTimes);
        // -1 (none or not in the list) becomes 0, "not set".
        preferredTimeSpinner.setSelection(Math.max(preferredTimes.indexOf(profile.getPreferredTime()), 0));

        languageToLearnAdapter = new LanguageToLearnAdapter(activity, R.layout.language_selection_row,
                languagesToLearnList, activity);
        languagesToLearnList.setAdapter(languageToLearnAdapter);
        fillLanguages(languageToLearnAdapter, languagesToLearnList, languageToLearnAddRow, profile.getLanguagesToLearn());

        languageToTeachAdapter = new LanguageToTeachAdapter(activity, R.layout.language_selection_row,
                languagesToTeachList, activity);
        languagesToTeachList.setAdapter(languageToTeachAdapter);
        fillLanguages(languageToTeachAdapter, languagesToTeachList, languageToTeachAddRow, profile.getLanguagesToTeach());

        saveButton.setEnabled(true);
    }

    @SuppressWarnings("unchecked")
    private void fillLanguages(MultiLanguageAdapter adapter, ListView listView, View addRow, List<Language> languages)
    {
        adapter.addAll(languages);
        adapter.notifyDataSetChanged();
        ListViewUtil.setListViewHeightBasedOnItems(listView);
        updateAddRow(adapter, addRow);
    }

    /**
     * Adds a row holding the first language not yet in the list. The adapter saves it once its
     * spinner reports the selection; the save button saves it too.
     */
    @SuppressWarnings("unchecked")
    private void addLanguageRow(MultiLanguageAdapter adapter, ListView listView, View addRow)
    {
        List<Language> selectedLanguages = adapter.getSelectedLanguages();
        Language newLanguage = null;
        for (Language language : UserProfileService.getLanguages())
        {
            if (!selectedLanguages.contains(language))
            {
                newLanguage = language;
                break;
            }
        }
        if (newLanguage == null)
        {
            return;
        }
        adapter.add(newLanguage);
        adapter.notifyDataSetChanged();
        ListViewUtil.setListViewHeightBasedOnItems(listView);
        updateAddRow(adapter, addRow);
    }

    private void updateAddRow(MultiLanguageAdapter adapter, View addRow)
    {
        // The adapter shows the add row again after a removal below five.
        addRow.setVisibility(adapter.getCount() < MAX_LANGUAGES ? View.VISIBLE : View.GONE);
    }

    /**
     * Builds the edited profile and hands it to UpdateProfileTask, which compares it with the
     * cached profile: a null country is skipped, names and descriptions are compared by text, the
     * language lists by position. The picture is not part of it (uploaded on its own when picked).
     */
    @SuppressWarnings("unchecked")
    private void saveProfile()
    {
        UserProfile newProfile = new UserProfile();
        newProfile.setName(nameEdit.getText().toString());
        newProfile.setDescription(descriptionEdit.getText().toString());

        Country country = (Country) countrySpinner.getSelectedItem();
        if (country == null || country.equals(Country.getEmptyCountry()))
        {
            country = null;
        }
        newProfile.setCountry(country);

        newProfile.setPreferredTime((PreferredTime) preferredTimeSpinner.getSelectedItem());
        newProfile.setLanguagesToLearn(languageToLearnAdapter.getSelectedLanguages());
        newProfile.setLanguagesToTeach(languageToTeachAdapter.getSelectedLanguages());

        new UpdateProfileTask(getActivity(), new ProfileSavedTask(), newProfile, null).go();
    }

    private class SetProfileDataTask extends CustomTask
    {
        @Override
        public void execute(boolean success)
        {
            if (success && getActivity() != null)
            {
                setData();
            }
        }
    }

    /**
     * Runs when UpdateProfileTask flagged no error. The profile is loaded again, so the cached
     * profile (which UpdateProfileTask does not change) holds what the backend saved.
     */
    private class ProfileSavedTask extends CustomTask
    {
        @Override
        public void execute(boolean success)
        {
            Toast.makeText(getActivity(), "Saved profile.", Constants.TOAST_LENGTH).show();
            GetProfileDataTask.processProfileData(getActivity(), new SetProfileDataTask());
        }
    }
}
