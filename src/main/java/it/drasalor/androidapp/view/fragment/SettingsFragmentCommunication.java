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
    private EditText emailEdit;
    private Button sendConfirmationButton;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_settings_communication, container, false);

        emailEdit = (EditText) view.findViewById(R.id.settings_communication_email);
        Button saveEmailButton = (Button) view.findViewById(R.id.settings_communication_save_email);
        sendConfirmationButton = (Button) view.findViewById(R.id.settings_communication_send_confirmation);

        saveEmailButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                UpdateEmailTask.processUpdateEmail(getActivity(), new EmailSavedTask(),
                        emailEdit.getText().toString(), "");
            }
        });

        sendConfirmationButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The task shows its own toast for both outcomes.
                SendConfirmationMailTask.processSendConfirmationMail(getActivity(), null);
            }
        });

        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The address may have been verified outside the app (the link in the mail).
        GetUserProfileTask.processUserProfile(getActivity(), new SetProfileTask());
    }

    private void setData()
    {
        UserProfile profile = UserProfileService.getUserProfile();
        emailEdit.setText(profile.getEmail());
        sendConfirmationButton.setVisibility(profile.isEmailVerified() ? View.GONE : View.VISIBLE);
    }

    private class SetProfileTask extends CustomTask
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
     * A saved address is loaded back with its verification state.
     */
    private class EmailSavedTask extends CustomTask
    {
        @Override
        public void execute(boolean success)
        {
            if (success && getActivity() != null)
            {
                GetUserProfileTask.processUserProfile(getActivity(), new SetProfileTask());
            }
        }
    }
}
