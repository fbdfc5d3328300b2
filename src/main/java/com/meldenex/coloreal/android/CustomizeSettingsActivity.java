/*
 * Lists five drawer menu entries with checkboxes whose values are stored in Prefs, except the
 * Selectors entry, which opens the per-selector visibility screen. initLanguageStrings builds the
 * item array from Prefs, and both the adapter and the click listener index into that array by row
 * position. Tapping a checkbox row flips the item, updates its checkbox directly and writes the
 * new value to Prefs. The toolbar reset button turns every entry back on and marks all selectors
 * visible again, except those of the test brand.
 */
package com.meldenex.coloreal.android;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.meldenex.coloreal.R;
import com.meldenex.common.model.SelectorData;

import java.util.HashSet;
import java.util.List;

public class CustomizeSettingsActivity extends AppCompatActivity {

    ListView listView;
    CustomizeSettingsArrayAdapter customizeSettingsArrayAdapter;
    CustomizeSettingItem[] customizeSettingItems;

    @Override
    public boolean onSupportNavigateUp(){
        finish();
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customize_settings);
        Toolbar mToolbar = findViewById(R.id.toolBar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Button btnResetAll = mToolbar.findViewById(R.id.resetAll);
        btnResetAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The loop is bounded by getCount, which is the array length, so the Selectors
                // entry is also set to true and saved.
                for (int i = 0; i < customizeSettingsArrayAdapter.getCount(); i++) {
                    CustomizeSettingItem item = customizeSettingItems[i];
                    item.value = true;
                    Prefs.get(CustomizeSettingsActivity.this).setCustomSettingsItem(item.type, item.value);
                }
                customizeSettingsArrayAdapter.notifyDataSetChanged();
                // Selector visibility is stored separately from the menu flags, so it is reset by
                // its own step.
                resetAllSelectors();
            }
        });

        // This must run before the adapter is created and attached, because getCount reads the
        // array it fills.
        initLanguageStrings();
        listView = findViewById(R.id.settings_customization_list);
        customizeSettingsArrayAdapter = new CustomizeSettingsArrayAdapter();
        listView.setAdapter(customizeSettingsArrayAdapter);

        listView.setOnItemClickListener(new CustomizeSettingsItemClickListener());
        listView.setItemsCanFocus(true);

    }

    /**
     * Collects the ids of every swatch except those whose brand name equals Jtest, ignoring case.
     * This is the same filter the selector screen uses, so after a reset every row that screen
     * lists shows as checked.
     */
    private void resetAllSelectors() {
        List<SelectorData> all = App.get(CustomizeSettingsActivity.this).getDao().getSelectorDao().getAllSwatches();
        HashSet<Long> visibleSelectors = new HashSet<Long>();
        for (SelectorData sel: all) {
            if (! sel.brandName.equalsIgnoreCase("Jtest")) {
                visibleSelectors.add(sel.id);
            }
        }
        Prefs.get(this).setVisibleSelectors(new CustomizeSettingsSelectorActivity.VisibleSelectors(visibleSelectors));
    }

    class CustomizeSettingsItemClickListener implements AdapterView.OnItemClickListener  {

        @Override
        public void onItemClick(AdapterView parent, View v, int position, long id) {
            CustomizeSettingItem item = customizeSettingItems[position];
            // The Selectors row has no checkbox and only opens the selector screen; every other
            // row toggles its flag.
            if (item.type == DrawerMenuAdapter.MenuItem.Selectors) {
                Intent intent = new Intent(CustomizeSettingsActivity.this, CustomizeSettingsSelectorActivity.class);
                startActivity(intent);
            } else {
                item.value = ! item.value;

                // The checkbox in the tapped row is updated directly instead of redrawing the
                // whole list.
                CheckBox cb = v.findViewById(R.id.value_check_box);
                cb.setChecked(item.value);
                Prefs.get(CustomizeSettingsActivity.this).setCustomSettingsItem(item.type, item.value);
            }
        }
    }

    void initLanguageStrings() {

        // The array order is the row order, and each item's starting value is read from Prefs
        // under its menu type.
        customizeSettingItems = new CustomizeSettingItem[] {
            new CustomizeSettingItem(getString(R.string.menuMyPromoColors), Prefs.get(this).getCustomSettingsItem(DrawerMenuAdapter.MenuItem.MyColoreal), DrawerMenuAdapter.MenuItem.MyColoreal),
            new CustomizeSettingItem(getString(R.string.menuSwatches), Prefs.get(this).getCustomSettingsItem(DrawerMenuAdapter.MenuItem.Selectors), DrawerMenuAdapter.MenuItem.Selectors),
            new CustomizeSettingItem(getString(R.string.menuMyContacts), Prefs.get(this).getCustomSettingsItem(DrawerMenuAdapter.MenuItem.MyContacts), DrawerMenuAdapter.MenuItem.MyContacts),
            new CustomizeSettingItem(getString(R.string.leftViewNews), Prefs.get(this).getCustomSettingsItem(DrawerMenuAdapter.MenuItem.News), DrawerMenuAdapter.MenuItem.News),
            new CustomizeSettingItem(getString(R.string.leftSceneSendFeedback), Prefs.get(this).getCustomSettingsItem(DrawerMenuAdapter.MenuItem.Feedback), DrawerMenuAdapter.MenuItem.Feedback)
        };
        getSupportActionBar().setTitle(getString(R.string.customizeSettings));
    }


    class CustomizeSettingsArrayAdapter extends BaseAdapter {
        public int getCount() {
            return customizeSettingItems.length;
        }

        public Object getItem(int position) {
            return customizeSettingItems[position];
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * A new row view is inflated on every call without reusing convertView. The Selectors row
         * uses the plain layout with an empty value text, and all others use the checkbox layout.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            CustomizeSettingItem item = customizeSettingItems[position];
            View itemView;

            if (item.type ==  DrawerMenuAdapter.MenuItem.Selectors) {
                itemView = inflater.inflate(R.layout.settings_list_item, parent, false);
                ((TextView) itemView.findViewById(R.id.name_text)).setText(item.GetName());
                ((TextView) itemView.findViewById(R.id.value_text)).setText("");
            }
            else {
                itemView = inflater.inflate(R.layout.settings_list_item_with_checkbox, parent, false);
                ((TextView) itemView.findViewById(R.id.name_text)).setText(item.GetName());
                ((CheckBox) itemView.findViewById(R.id.value_check_box)).setChecked(item.GetValue());
            }
            return itemView;
        }
    }

    /**
     * One row of the list: a label, the current on/off value, and the menu type that is both the
     * Prefs key and the trigger for the Selectors row.
     */
    class CustomizeSettingItem {
        String name;
        Boolean value;

        DrawerMenuAdapter.MenuItem type;

        public CustomizeSettingItem(String Name, Boolean Value, DrawerMenuAdapter.MenuItem type) {
            name = Name;
            value = Value;
            this.type = type;
        }

        public String GetName() { return name; }
        public Boolean GetValue() { return value; }
    }
}
