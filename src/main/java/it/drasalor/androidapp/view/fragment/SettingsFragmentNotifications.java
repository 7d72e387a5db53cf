package it.drasalor.androidapp.view.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;

import it.drasalor.androidapp.R;
import it.drasalor.androidapp.controller.backendtask.profiletasks.GetNotificationSettingsTask;
import it.drasalor.androidapp.controller.backendtask.profiletasks.UpdateNotificationSettingTask;
import it.drasalor.androidapp.controller.service.UserProfileService;
import it.drasalor.androidapp.controller.util.CustomTask;
import it.drasalor.androidapp.model.NotificationSetting;

/**
 * Settings page 1: the backend's notification settings, one switch each. GetNotificationSettingsTask
 * loads them; a switch change sets the setting's state to 1 (on) or 0 (off) and sends it with
 * UpdateNotificationSettingTask, which shows the outcome in a toast.
 */
public class SettingsFragmentNotifications extends Fragment
{
    /**
     * The stored settings are read back by key only (UserProfileService.getNotificationSettingForKey),
     * so the page asks for the keys of the push kinds in this order: messages, invitations
     * ("suggestion", with their cancellations) and calls ("drasalor", with their cancellations).
     * Each key the backend sent gets a switch.
     */
    public static final String[] SETTING_KEYS = {"message", "suggestion", "drasalor"};

    private View view = null;
    private LinearLayout settingsList;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        view = inflater.inflate(R.layout.fragment_settings_notifications, container, false);
        settingsList = (LinearLayout) view.findViewById(R.id.settings_notifications_list);

        GetNotificationSettingsTask.processNotificationSettings(getActivity(), new SetNotificationSettingsTask());

        return view;
    }

    private void setData()
    {
        settingsList.removeAllViews();

        for (String key : SETTING_KEYS)
        {
            final NotificationSetting setting = UserProfileService.getNotificationSettingForKey(key);
            if (setting == null)
            {
                continue;
            }
            Switch settingSwitch = new Switch(getActivity());
            settingSwitch.setText(Character.toUpperCase(key.charAt(0)) + key.substring(1));
            settingSwitch.setChecked(setting.getState() != 0);
            settingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean isChecked)
                {
                    setting.setState(isChecked ? 1 : 0);
                    UpdateNotificationSettingTask.processUpdateNotificationSetting(getActivity(), null, setting);
                }
            });
            settingsList.addView(settingSwitch);
        }
    }

    private class SetNotificationSettingsTask extends CustomTask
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
}
