/*
 * Binds the MultiLanguageAdapter hooks to the profile's languages to learn: the matching add-row
 * id, the profile list that spinner changes are compared with, and an update step. That step
 * passes the new list to UpdateLanguagesToLearnTask and mirrors it into the cached profile.
 */
package it.drasalor.androidapp.view.adapter;

import android.app.Activity;
import android.content.Context;
import android.widget.ListView;

import it.drasalor.androidapp.R;
import it.drasalor.androidapp.controller.backendtask.profiletasks.UpdateLanguagesToLearnTask;
import it.drasalor.androidapp.controller.service.UserProfileService;
import it.drasalor.androidapp.model.Language;
import it.drasalor.androidapp.model.UserProfile;

import java.util.List;

public class LanguageToLearnAdapter extends MultiLanguageAdapter
{
    public LanguageToLearnAdapter(Context context, int resource, ListView lv, Activity activity)
    {
        super(context, resource, lv, activity);
    }

    @Override
    protected int getAddButtonID()
    {
        return R.id.setting_profile_language_learn_add_row;
    }

    @Override
    protected void updateLanguages(List<Language> languages)
    {
        UpdateLanguagesToLearnTask.processLanguagesToLearn(activity, null, languages, false);
        UserProfile profile = UserProfileService.getUserProfile();
        // The cached profile is updated only when one exists, so later comparisons see the new
        // list.
        if (profile != null)
        {
            profile.setLanguagesToLearn(languages);
        }
    }

    @Override
    protected List<Language> getProfileLanguages(UserProfile profile)
    {
        return profile.getLanguagesToLearn();
    }

}
