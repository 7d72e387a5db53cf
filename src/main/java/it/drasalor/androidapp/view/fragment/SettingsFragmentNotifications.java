package it.drasalor.androidapp.view.fragment;

import android.app.Activity;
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

import java.util.LinkedList;
import java.util.List;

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
     * Each key the backend sent gets a switch; the switch carries its key as tag.
     */
    public static final String[] SETTING_KEYS = {"message", "suggestion", "drasalor"};

    private View view = null;
    private LinearLayout settingsList;
    private final List<Switch> switches = new LinkedList<Switch>();

    /**
     * Set while a switch is turned back by code, so its listener sends nothing.
     */
    private boolean ignoreChanges = false;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        view = inflater.inflate(R.layout.fragment_settings_notifications, container, false);
        settingsList = (LinearLayout) view.findViewById(R.id.settings_notifications_list);

        GetNotificationSettingsTask.processNotificationSettings(getActivity(), new SetNotificationSettingsTask());

        return view;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        view = null;
        switches.clear();
    }

    private void setData()
    {
        Activity activity = getActivity();
        if (view == null || activity == null)
        {
            return;
        }
        settingsList.removeAllViews();
        switches.clear();

        for (String key : SETTING_KEYS)
        {
            final NotificationSetting setting = UserProfileService.getNotificationSettingForKey(key);
            if (setting == null)
            {
                continue;
            }
            final Switch settingSwitch = new Switch(activity);
            settingSwitch.setText(getLabel(key));
            settingSwitch.setTag(key);
            settingSwitch.setChecked(setting.getState() != 0);
            settingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean isChecked)
                {
                    if (ignoreChanges || getActivity() == null)
                    {
                        return;
                    }
                    int oldState = setting.getState();
                    setting.setState(isChecked ? 1 : 0);
                    // One update at a time: the task runs only once at a time and would drop a
                    // second change silently.
                    setSwitchesEnabled(false);
                    UpdateNotificationSettingTask.processUpdateNotificationSetting(getActivity(),
                            new SettingSavedTask(setting, settingSwitch, oldState), setting);
                }
            });
            settingsList.addView(settingSwitch);
            switches.add(settingSwitch);
        }
    }

    private void setSwitchesEnabled(boolean enabled)
    {
        for (Switch settingSwitch : switches)
        {
            settingSwitch.setEnabled(enabled);
        }
    }

    /**
     * The key in readable form, e.g. "suggestion_canceled" gives "Suggestion canceled".
     */
    private static String getLabel(String key)
    {
        String label = key.replace('_', ' ');
        if (label.isEmpty())
        {
            return label;
        }
        return Character.toUpperCase(label.charAt(0)) + label.substring(1);
    }

    private class SetNotificationSettingsTask extends CustomTask
    {
        @Override
        public void execute(boolean success)
        {
            if (success)
            {
                setData();
            }
        }
    }

    /**
     * On failure the setting and its switch go back to the previous state.
     */
    private class SettingSavedTask extends CustomTask
    {
        private final NotificationSetting setting;
        private final Switch settingSwitch;
        private final int oldState;

        SettingSavedTask(NotificationSetting setting, Switch settingSwitch, int oldState)
        {
            this.setting = setting;
            this.settingSwitch = settingSwitch;
            this.oldState = oldState;
        }

        @Override
        public void execute(boolean success)
        {
            if (!success)
            {
                setting.setState(oldState);
                ignoreChanges = true;
                settingSwitch.setChecked(oldState != 0);
                ignoreChanges = false;
            }
            setSwitchesEnabled(true);
        }
    }
}
