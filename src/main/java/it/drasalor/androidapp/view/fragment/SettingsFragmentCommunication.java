package it.drasalor.androidapp.view.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import it.drasalor.androidapp.R;
import it.drasalor.androidapp.controller.backendtask.SendConfirmationMailTask;
import it.drasalor.androidapp.controller.backendtask.profiletasks.GetUserProfileTask;
import it.drasalor.androidapp.controller.backendtask.profiletasks.UpdateEmailTask;
import it.drasalor.androidapp.controller.service.UserProfileService;
import it.drasalor.androidapp.controller.util.CustomTask;
import it.drasalor.androidapp.model.UserProfile;

/**
 * Settings page 2: the e-mail address. The save button sends it with UpdateEmailTask (whose toast
 * asks for the confirmation link when the backend needs one). While the profile's e-mail is not
 * verified, a button asks for the confirmation mail again with SendConfirmationMailTask. The
 * profile is loaded again with GetUserProfileTask on every resume and after a saved address.
 */
public class SettingsFragmentCommunication extends Fragment
{
    private View view = null;
    private EditText emailEdit;
    private Button sendConfirmationButton;

    /**
     * The address last shown from the profile. A reload replaces the field's text only while the
     * user has not edited it.
     */
    private String shownEmail = null;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        view = inflater.inflate(R.layout.fragment_settings_communication, container, false);

        emailEdit = (EditText) view.findViewById(R.id.settings_communication_email);
        Button saveEmailButton = (Button) view.findViewById(R.id.settings_communication_save_email);
        sendConfirmationButton = (Button) view.findViewById(R.id.settings_communication_send_confirmation);

        saveEmailButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (getActivity() != null)
                {
                    UpdateEmailTask.processUpdateEmail(getActivity(), new EmailSavedTask(),
                            emailEdit.getText().toString(), "");
                }
            }
        });

        sendConfirmationButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (getActivity() != null)
                {
                    // The task shows its own toast for both outcomes.
                    SendConfirmationMailTask.processSendConfirmationMail(getActivity(), null);
                }
            }
        });

        shownEmail = null;
        // The profile cached at sign-in fills the page until the reload in onResume answers.
        setData(true);

        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The address may have been verified outside the app (the link in the mail).
        GetUserProfileTask.processUserProfile(getActivity(), new SetProfileTask(false));
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        view = null;
    }

    private void setData(boolean replaceEmail)
    {
        UserProfile profile = UserProfileService.getUserProfile();
        if (view == null || profile == null)
        {
            return;
        }
        String email = profile.getEmail() == null ? "" : profile.getEmail();
        String currentText = emailEdit.getText().toString();
        if (replaceEmail || shownEmail == null || currentText.equals(shownEmail))
        {
            emailEdit.setText(email);
        }
        shownEmail = email;

        sendConfirmationButton.setVisibility(profile.isEmailVerified() ? View.GONE : View.VISIBLE);
    }

    private class SetProfileTask extends CustomTask
    {
        private final boolean replaceEmail;

        SetProfileTask(boolean replaceEmail)
        {
            this.replaceEmail = replaceEmail;
        }

        @Override
        public void execute(boolean success)
        {
            if (success)
            {
                setData(replaceEmail);
            }
        }
    }

    /**
     * A saved address is loaded back with its verification state, which shows the confirmation
     * button when the new address is not verified yet.
     */
    private class EmailSavedTask extends CustomTask
    {
        @Override
        public void execute(boolean success)
        {
            if (success && getActivity() != null)
            {
                GetUserProfileTask.processUserProfile(getActivity(), new SetProfileTask(true));
            }
        }
    }
}
