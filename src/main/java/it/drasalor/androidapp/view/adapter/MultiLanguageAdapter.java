/*
 * Base for an editable list of languages in which each row is a spinner and a remove button. The
 * current choices are read back from the spinners themselves. Changing a spinner, or confirming a
 * removal, collects every row's selection and hands it to the subclass's updateLanguages.
 * Subclasses also supply the add-row view id and the profile list to compare against. The last row
 * cannot be removed, and the add row is shown again when fewer than five rows remain.
 */
package it.drasalor.androidapp.view.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;

import it.drasalor.androidapp.R;
import it.drasalor.androidapp.controller.service.UserProfileService;
import it.drasalor.androidapp.model.Language;
import it.drasalor.androidapp.model.UserProfile;
import it.drasalor.androidapp.view.util.ListViewUtil;

import java.util.LinkedList;
import java.util.List;

public abstract class MultiLanguageAdapter extends ArrayAdapter
{
    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    /**
     * The list view holding the rows; getSelectedLanguages reads spinner choices from its
     * children.
     */
    ListView lv;
    /**
     * Used to find the add-row view and passed to subclasses for their update calls.
     */
    Activity activity;
    public MultiLanguageAdapter(Context context, int resource, ListView lv, Activity activity)
    {
        super(context, resource);
        this.lv = lv;
        this.activity = activity;
    }

    @Override
    public boolean isEnabled(int position)
    {
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view = convertView;

        final Language language = (Language) getItem(position);
        DataHolder data;
        if (view == null)
        {
            view = inflater.inflate(R.layout.language_selection_row, null); // Create a new view
            data = new DataHolder();
            data.spinner = (Spinner) view.findViewById(R.id.language_spinner); // assign the roles of those objects
            data.removeButton = (ImageButton) view.findViewById(R.id.language_remove_button);

            view.setTag(data);
        }
        else
        {
            data = (DataHolder) view.getTag();
        }

        // Each bind gives the spinner a new adapter over all languages from UserProfileService,
        // then selects the item's language without animation.
        ArrayAdapter<Language> adapterLanguages = new ArrayAdapter<Language>(getContext(),
                android.R.layout.simple_spinner_item, UserProfileService.getLanguages());
        adapterLanguages.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        data.spinner.setAdapter(adapterLanguages);

        int languageSelection = UserProfileService.getLanguagePosition(language);
        data.spinner.setSelection(languageSelection, false);
        // UPDATE LANGUAGE LISTENER
        data.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
            {
                // Every row's choice is compared with the profile list, so an event that changes
                // nothing leads to no update. This includes one fired while rows are rebound,
                // because updateLanguages has already stored the list in the profile. A null
                // profile skips the update.
                List<Language> selectedLanguages = getSelectedLanguages();
                UserProfile profile = UserProfileService.getUserProfile();
                if (profile != null && !Language.listsEqual(selectedLanguages, getProfileLanguages(profile)))
                {
                    updateLanguages(selectedLanguages);
                    // Rebuilds the adapter items from the spinners so the stored items match what
                    // is shown.
                    updateData();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView)
            {
            }
        });

        data.removeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                final AlertDialog.Builder adb = new AlertDialog.Builder(getContext());
                // With a single row only an information dialog is offered, keeping at least one
                // entry.
                if (getCount() == 1)
                { // can't delete last entry
                    adb.setTitle("Information");
                    adb.setMessage("One entry is required!");
                    adb.setPositiveButton("Ok", null);
                }
                else
                {
                    adb.setTitle("Delete?");
                    adb.setMessage("Are you sure you want to delete " + language.getDisplayName() + "?");
                    adb.setNegativeButton("Cancel", null);
                    adb.setPositiveButton("Ok", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Selections are read before the row is removed, while rows still line
                            // up with items; List.remove then drops the first element equal to the
                            // language, as the adapter's own remove does.
                            List<Language> selectedLanguages = getSelectedLanguages();
                            remove(language);
                            selectedLanguages.remove(language);
                            // Shrinks the list view to its new row count.
                            ListViewUtil.setListViewHeightBasedOnItems(lv);
                            // Below five rows the add-row view is made visible again; for example
                            // removing one of five rows leaves four and shows it.
                            if (getCount() < 5)
                            { // Show add button again
                                activity.findViewById(getAddButtonID()).setVisibility(View.VISIBLE);
                            }
                            updateLanguages(selectedLanguages);
                            notifyDataSetChanged();
                        }
                    });
                }
                adb.show();
            }
        });

        return view;
    }

    /**
     * Returns one language per item, in order, taken from the spinner's current choice rather than
     * the item; off-screen rows come from newly built views and so report the item's stored
     * language.
     */
    public List<Language> getSelectedLanguages()
    {
        List<Language> selectedLanguages = new LinkedList<Language>();
        int count = getCount();
        for (int currentIndex = 0; currentIndex < count; currentIndex++)
        {
            Spinner spinner = (Spinner) getViewByPosition(currentIndex, lv).findViewById(R.id.language_spinner);
            selectedLanguages.add((Language) spinner.getSelectedItem());
        }
        return selectedLanguages;
    }

    public void updateData()
    {
        List<Language> languages = getSelectedLanguages();
        clear();
        addAll(languages);
        notifyDataSetChanged();
    }

    /**
     * Example: first visible position 2 with three children covers positions 2 to 4, so pos 3 is
     * child 1; pos 6 lies outside and gets a view built by the adapter without a convertView.
     */
    public View getViewByPosition(int pos, ListView listView)
    {
        final int firstListItemPosition = listView.getFirstVisiblePosition();
        final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

        if (pos < firstListItemPosition || pos > lastListItemPosition)
        {
            return listView.getAdapter().getView(pos, null, listView);
        }
        else
        {
            final int childIndex = pos - firstListItemPosition;
            return listView.getChildAt(childIndex);
        }
    }
    /**
     * Id of the add-row view in the activity.
     */
    protected abstract int getAddButtonID();
    /**
     * Stores the new selection; called with every row's choice after a change or removal.
     */
    protected abstract void updateLanguages(List<Language> languages);
    /**
     * The profile list that the spinner handler compares against.
     */
    protected abstract List<Language> getProfileLanguages(UserProfile profile);

    /**
     * Kept in a row's tag so a reused view keeps its spinner and remove button.
     */
    public static class DataHolder
    {
        public Spinner spinner = null;
        public ImageButton removeButton = null;

    }
}
