/*
 * Lets the user choose which color selectors are visible. Each stored swatch selector is shown
 * with its logo, its brand and series name, and a checkbox. The visible set is read from Prefs on
 * create; when that set is null, every selector starts checked. Taps and the reset button only
 * change the in-memory items and set isDirty, and the checked ids are written back to Prefs in
 * onDestroy only when something changed. Logo images are requested from the server each time a row
 * is built.
 */
package com.meldenex.coloreal.android;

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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.meldenex.coloreal.R;
import com.meldenex.common.api.Api;
import com.meldenex.common.api.Response;
import com.meldenex.common.api.model.requests.ImageGetRequest;
import com.meldenex.common.api.model.responses.ImageResponse;
import com.meldenex.common.model.SelectorData;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class CustomizeSettingsSelectorActivity extends AppCompatActivity {

    /**
     * Stays false if the user only looked, so the stored visible set, including a null one, is
     * left as it was.
     */
    boolean isDirty = false;

    ListView listView;
    CustomizeSettingsArrayAdapter customizeSettingsArrayAdapter;
    List<CustomizeSettingItem> customizeSettingItems;

    @Override
    public boolean onSupportNavigateUp(){
        finish();
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // For example, with three listed items where the second is unchecked, the saved set holds
        // the ids of the first and third. Selectors that are never listed are never in the set.
        if (isDirty) {

            HashSet<Long> visibleSelectors = new HashSet<Long>();

            for (CustomizeSettingItem item: customizeSettingItems) {
                if (item.getValue()) {
                    visibleSelectors.add(item.getId());
                }
            }

            Prefs.get(this).setVisibleSelectors(new VisibleSelectors(visibleSelectors));
        }
    }

    /**
     * Wrapper for the visible-id set kept in Prefs; onCreate treats a null items set as every
     * selector visible.
     */
    public static class VisibleSelectors {
        public HashSet<Long> items;

        public VisibleSelectors(HashSet<Long> items) {
            this.items = items;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customize_settings_selector);
        Toolbar mToolbar = findViewById(R.id.toolBar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.customizeSelectors));

        Button btnResetAll = mToolbar.findViewById(R.id.resetAll);
        btnResetAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Marks the screen changed, so onDestroy saves the ids of every listed selector.
                isDirty = true;
                for (CustomizeSettingItem item: customizeSettingItems) {
                    item.value = true;
                }
                customizeSettingsArrayAdapter.notifyDataSetChanged();
            }
        });

        // The list is filled only after the adapter is attached, so the notifyDataSetChanged call
        // below redraws the rows once the items are loaded.
        customizeSettingItems = new ArrayList<>();
        listView = findViewById(R.id.settings_customization_list);
        customizeSettingsArrayAdapter = new CustomizeSettingsArrayAdapter();
        listView.setAdapter(customizeSettingsArrayAdapter);

        listView.setOnItemClickListener(new CustomizeSettingsItemClickListener());
        listView.setItemsCanFocus(true);

        VisibleSelectors visibles = Prefs.get(this).getVisibleSelectors();
        List<SelectorData> all = App.get(this).getDao().getSelectorDao().getAllSwatches();
        for (SelectorData sel: all) {
            boolean isVisible;
            if (visibles.items == null) {
                isVisible = true;
            } else {
                isVisible = visibles.items.contains(sel.id);
            }

            if (! sel.brandName.equalsIgnoreCase("Jtest")) { // test selector is never listed
                // The label is the brand name and the series joined by a space, and the logo blob
                // key is kept so each row can fetch its image.
                customizeSettingItems.add(new CustomizeSettingItem(sel.imageLogoBlobKey, String.format("%s %s", sel.brandName, sel.selectorSeries), sel.id, isVisible));
            }
        }
        customizeSettingsArrayAdapter.notifyDataSetChanged();
    }

    class CustomizeSettingsItemClickListener implements AdapterView.OnItemClickListener  {

        @Override
        public void onItemClick(AdapterView parent, View v, int position, long id) {
            isDirty = true;
            // toArray copies the list only to reach the position; the item object is shared, so
            // flipping its value changes the list entry.
            CustomizeSettingItem item = (CustomizeSettingItem) customizeSettingItems.toArray()[position];
            item.value = ! item.value;

            CheckBox cb = v.findViewById(R.id.value_check_box);
            cb.setChecked(item.value);
        }
    }

    class CustomizeSettingsArrayAdapter extends BaseAdapter {
        public int getCount() {
            return customizeSettingItems.size();
        }

        public Object getItem(int position) {
            return customizeSettingItems.toArray()[position];
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            CustomizeSettingItem item = (CustomizeSettingItem) customizeSettingItems.toArray()[position];
            View itemView;

            // A new view is inflated on every call. The image arrives asynchronously, and the
            // listener sets the bitmap on this row's view only for an OK response, so a failed
            // request leaves the image empty.
            itemView = inflater.inflate(R.layout.customize_settings_selectors_list_item, parent, false);
            Api api = new Api();
            Api.ListenerAdapter listener = new Api.ListenerAdapter() {
                @Override
                public void onApiResponse(Response response) {

                    if(response.errorCode == Response.ERROR_OK) {
                        ImageResponse r = (ImageResponse) response.data;
                        ((ImageView) itemView.findViewById(R.id.image_view)).setImageBitmap(r.image);
                    }
                }
            };
            // One request is sent on every getView call, so rows that are redrawn fetch their logo
            // again.
            api.sendAsync(new ImageGetRequest(item.getImage(), App.get(CustomizeSettingsSelectorActivity.this).getAppSettings()), listener);

            ((TextView) itemView.findViewById(R.id.name_text)).setText(item.getName());
            ((CheckBox) itemView.findViewById(R.id.value_check_box)).setChecked(item.getValue());

            return itemView;
        }
    }

    /**
     * One selector row; id is the SelectorData id that goes into the saved visible set.
     */
    class CustomizeSettingItem {
        String image;
        String name;
        Boolean value;
        long id;

        public CustomizeSettingItem(String image, String name,  long id, Boolean value) {
            this.image = image;
            this.name = name;
            this.id = id;
            this.value = value;
        }

        public String getImage() { return image; }
        public String getName() { return name; }
        public long getId() { return id; }
        public Boolean getValue() { return value; }
    }
}
