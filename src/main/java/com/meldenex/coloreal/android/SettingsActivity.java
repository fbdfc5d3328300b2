/*
 * Shows a settings screen as a list whose rows are built from stored preferences, and reacts to
 * taps on each row. onCreate reads the pro flag and sets up the toolbar. It then fills the
 * settingsItems array, which both the adapter and the click listener index by position. A tap
 * opens a chooser dialog, flips a stored flag, starts another activity or opens a PIN change
 * dialog. Every preference change ends in refreshLayout, which rebuilds the array from preferences
 * and has the list redraw. Non-pro users see only the leading rows, because the adapter hides the
 * last two entries.
 */
package com.meldenex.coloreal.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.meldenex.coloreal.R;

import java.util.Locale;

public class SettingsActivity extends AppCompatActivity {


    /**
     * Kinds of row. The adapter and click listener branch on these rather than on position, so
     * what a row does follows its kind wherever it sits in settingsItems.
     */
    enum SETTINGS_ITEMS {CALIBRATE_DISPLAY, SELECTORS_LANGUAGE, APP_LANGUAGE,
        LEFT_HAND_ORIENTATION, NOTIFICATIONS, TUTORIALS, ABOUT, CUSTOMIZE_SETTINGS, CHANGE_PIN}


    /**
     * One list row holds a display label, a value and the kind that decides its layout and tap
     * action. The value is a String for text rows and a Boolean for checkbox rows.
     */
    class SettingItem
    {
        String name;
        Object value;
        SETTINGS_ITEMS item;

        public SettingItem(String name, Object value, SETTINGS_ITEMS item) {
            this.name = name;
            this.value = value;
            this.item = item;
        }

        public SETTINGS_ITEMS getItemType() {
            return item;
        }


        public String GetName() {
            return name;
        }

        public String GetStringValue() {
            // Casts value to String. Text rows call this, and rows with nothing to show carry the
            // empty string.
            return (String)value;
        }

        /**
         * Unboxes value, so it must hold a Boolean or the cast throws ClassCastException.
         */
        public boolean GetBoolValue() {
            return (boolean)value;
        }
    }


    /**
     * Read once in onCreate. refreshLayout does not re-read it, so a change to the pro preference
     * only shows once onCreate runs again.
     */
    private boolean isPro = false;

    SettingsArrayAdapter settingsArrayAdapter;
    ListView listView;

    class SettingsArrayAdapter extends BaseAdapter {


        @Override
        public int getCount() {
            // Hides the last two array entries for non-pro users. With the six-entry array that
            // leaves four rows, dropping customize settings and change PIN, which relies on those
            // two staying at the end of settingsItems.
            if (isPro)
                return settingsItems.length;
            else
                return settingsItems.length - 2;
        }

        @Override
        public Object getItem(int position) {
            return settingsItems[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SettingItem currentItem = (SettingItem) getItem(position);
            // A new row is inflated on every call and convertView is not reused, so each redraw
            // after refreshLayout shows the current values.
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());

            // Checkbox layout for on/off kinds. These rows must carry a Boolean for GetBoolValue.
            if (currentItem.getItemType() == SETTINGS_ITEMS.LEFT_HAND_ORIENTATION ||
                    currentItem.getItemType() == SETTINGS_ITEMS.NOTIFICATIONS||
                    currentItem.getItemType() == SETTINGS_ITEMS.TUTORIALS)
            {
                View rowView = inflater.inflate(R.layout.settings_list_item_with_checkbox, parent, false);
                TextView nameText = rowView.findViewById(R.id.name_text);
                nameText.setText(currentItem.GetName());

                CheckBox checkBox = rowView.findViewById(R.id.value_check_box);
                checkBox.setChecked(currentItem.GetBoolValue());
                return rowView;
            }

            else
            {
                // Every other kind gets a label plus value text, such as the stored language code
                // or the version string on the about row.
                View rowView = inflater.inflate(R.layout.settings_list_item, parent, false);
                TextView nameText = rowView.findViewById(R.id.name_text);

                nameText.setText(currentItem.GetName());

                TextView valueText = rowView.findViewById(R.id.value_text);
                valueText.setText(currentItem.GetStringValue());
                return rowView;
            }

        }
    }

    class SettingsItemClickListener implements AdapterView.OnItemClickListener{

        @Override
        public void onItemClick(AdapterView parent, final View view, int position, long id) {

            // position indexes the array directly, matching getItem's index. Rows hidden by
            // getCount are never displayed, so they cannot be tapped.
            SettingItem clickedItem = settingsItems[position];

            final Resources res = getResources();
            // The chooser lists R.array.language, while the stored value comes from countryCode at
            // the same index. Both arrays must therefore list languages in the same order, and
            // countryCode needs at least as many entries.
            final String[] countryCodes = res.getStringArray(R.array.countryCode);

            if (clickedItem.getItemType() == SETTINGS_ITEMS.SELECTORS_LANGUAGE)
            {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(SettingsActivity.this);
                alertDialog.setItems(R.array.language, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Prefs.get(SettingsActivity.this).setSelectorsLanguage(countryCodes[which]);
                        refreshLayout();
                    }
                });

                alertDialog.create().show();
            }
            else if (clickedItem.getItemType() == SETTINGS_ITEMS.APP_LANGUAGE)
            {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(SettingsActivity.this);
                alertDialog.setItems(R.array.language, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        DisplayMetrics dm = res.getDisplayMetrics();
                        Configuration conf = res.getConfiguration();
                        // Changes the locale on the shared Resources before refreshLayout runs.
                        // That way the rebuilt row labels and title come from the chosen
                        // language's strings, and the code is also saved through Prefs.
                        conf.locale = new Locale(countryCodes[which]);
                        res.updateConfiguration(conf, dm);

                        Prefs.get(SettingsActivity.this).setAppLanguage(countryCodes[which]);

                        refreshLayout();
                    }
                });

                alertDialog.create().show();
            }
            else if (clickedItem.getItemType() == SETTINGS_ITEMS.LEFT_HAND_ORIENTATION)
            {
                //flip pref
                Prefs.get(getBaseContext()).setLeftHandOrientation(!Prefs.get(getBaseContext()).getLeftHandOrientation());
                // Rebuilding the rows makes the checkbox show the flipped preference.
                refreshLayout();
            }
            else if (clickedItem.getItemType() == SETTINGS_ITEMS.NOTIFICATIONS)
            {
                //flip pref
                Prefs.get(getBaseContext()).setNotifications(!Prefs.get(getBaseContext()).getNotifications());
                refreshLayout();
            }
            else if (clickedItem.getItemType() == SETTINGS_ITEMS.TUTORIALS)
            {
                //flip pref
                Prefs.get(getBaseContext()).setShowTutorials(!Prefs.get(getBaseContext()).getShowTutorials());
                refreshLayout();
            }
            else if (clickedItem.getItemType() == SETTINGS_ITEMS.ABOUT)
            {
                Intent intent = new Intent(SettingsActivity.this, AboutActivity.class);
                startActivity(intent);
            }
            else if (clickedItem.getItemType() == SETTINGS_ITEMS.CUSTOMIZE_SETTINGS)
            {
                Intent intent = new Intent(SettingsActivity.this, CustomizeSettingsActivity.class);
                startActivity(intent);
            }
            else if (clickedItem.getItemType() == SETTINGS_ITEMS.CHANGE_PIN)
            {
                // The stored PIN is read when the dialog opens and passed in, so the check
                // compares against the value at that moment.
                String pin = Prefs.get(SettingsActivity.this).getSettingsPin();
                showAlertDialogForPinChange(pin);
            }
        }
    }


    SettingItem settingsItems[];

    @Override
    public boolean onSupportNavigateUp() {
        // Up closes this screen with finish rather than starting a parent activity.
        finish();
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // Must be set before the adapter is attached, because getCount reads it when the list
        // first lays out.
        isPro = App.get(this).getPrefs().getPro();

        Toolbar toolbar = findViewById(R.id.toolBar);

        setSupportActionBar(toolbar);
        // The action bar must exist before initLanguageStrings runs, since that method sets its
        // title.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        initLanguageStrings();

        listView = findViewById(R.id.settings_list);
        settingsArrayAdapter = new SettingsArrayAdapter();
        listView.setAdapter(settingsArrayAdapter);
        listView.setOnItemClickListener(new SettingsItemClickListener());
    }

    private void showAlertDialogForPinChange(final String pin) {

        View dialogView = LayoutInflater.from(this).inflate(R.layout.alert_dialog_change_pin, null);
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setView(dialogView);
        final EditText oldPinEditText = dialogView.findViewById(R.id.old_pin_edit_text);
        final EditText newPinEditText = dialogView.findViewById(R.id.new_pin_edit_text);
        final EditText repeatedPinEditText = dialogView.findViewById(R.id.repeat_pin_edit_text);
        // The positive button gets a null listener here and its real handler is attached in
        // onShow. A failed check then leaves the dialog open instead of the default button
        // handling dismissing it.
        alertBuilder.setCancelable(true)
                .setPositiveButton(R.string.saveDistributorsNavigationBarButton, null)
                .setNegativeButton(R.string.alertCancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        final AlertDialog alertDialog = alertBuilder.create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {


                // getButton only returns the button once the dialog has been shown, so the lookup
                // lives in the show listener.
                Button saveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);

                saveButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        String oldPin = oldPinEditText.getText().toString();
                        String newPin = newPinEditText.getText().toString();
                        String repeatedNewPin = repeatedPinEditText.getText().toString();

                        // Checks run in order and stop at the first failure with a toast. Old and
                        // new PIN both need at least four characters, the old one must equal the
                        // stored PIN, and the new one must equal the repeat. For example, old 1234
                        // and new 98 stops here with the length message.
                        if (oldPin.length() < 4 || newPin.length() < 4){
                            Toast.makeText(SettingsActivity.this, R.string.pinLong, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // The comparison ignores case, so letters typed in either case match the
                        // stored value.
                        if (!oldPin.equalsIgnoreCase(pin)){
                            Toast.makeText(SettingsActivity.this, R.string.pinNotValid, Toast.LENGTH_SHORT).show();
                            return;

                        }

                        // The repeat has no length check of its own, because equality with the
                        // already-checked new PIN covers it.
                        if (!newPin.equalsIgnoreCase(repeatedNewPin)){
                            Toast.makeText(SettingsActivity.this, R.string.pinNotMatch, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        Toast.makeText(SettingsActivity.this, R.string.pinWasChanged, Toast.LENGTH_SHORT).show();
                        // The new PIN is saved and the dialog closed only after every check has
                        // passed.
                        Prefs.get(SettingsActivity.this).setSettingsPin(newPin);
                        alertDialog.dismiss();
                    }
                });
            }
        });
        alertDialog.show();
    }


    /**
     * Builds the row array from current preferences and localized strings and resets the action
     * bar title. It runs at start-up and on every refresh, so labels follow the current locale.
     */
    void initLanguageStrings()
    {
        PackageInfo pInfo = null;
        try {
            // Package info supplies the version name shown on the about row.
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Order matters here: getCount hides the last two entries for non-pro users, so the
        // pro-only rows must stay at the end.
        settingsItems = new SettingItem[]
                {
                        new SettingItem(getString(R.string.settingsSwatchesLanguage), Prefs.get(this).getSelectorsLanguage(), SETTINGS_ITEMS.SELECTORS_LANGUAGE),
                        new SettingItem(getString(R.string.settingsLanguage), Prefs.get(this).getAppLanguage(), SETTINGS_ITEMS.APP_LANGUAGE),
                        new SettingItem(getString(R.string.settingsLeftHanded), Prefs.get(this).getLeftHandOrientation(), SETTINGS_ITEMS.LEFT_HAND_ORIENTATION),
                        new SettingItem(getString(R.string.settingsAbout), getString(R.string.v) + " " + pInfo.versionName, SETTINGS_ITEMS.ABOUT),
                        new SettingItem(getString(R.string.customizeSettings), "", SETTINGS_ITEMS.CUSTOMIZE_SETTINGS),
                        new SettingItem(getString(R.string.settingsChangePin), "", SETTINGS_ITEMS.CHANGE_PIN)
                };

        getSupportActionBar().setTitle(this.getString(R.string.settingsScreenSettings));
    }

    void refreshLayout() {
        initLanguageStrings();
        // The rebuild replaces the array the adapter reads. notifyDataSetChanged then makes the
        // list call getView again for its rows.
        settingsArrayAdapter.notifyDataSetChanged();
    }
}
