package com.meldenex.coloreal.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.meldenex.coloreal.R;
import com.meldenex.coloreal.android.views.OnPriceButtonClickListener;
import com.meldenex.common.UpdateManager;
import com.meldenex.common.api.Api;
import com.meldenex.common.api.Response;
import com.meldenex.common.api.model.requests.ImageGetRequest;
import com.meldenex.common.enums.FileDownloadType;
import com.meldenex.common.model.SelectorData;
import com.meldenex.common.utils.iab.IabHelper;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashSet;

/**
 * The selector store: lists the server's selectors that the user left visible, each with its logo,
 * brand, series, size and price button, and downloads, stops, buys and opens them.
 */
public class SelectorsActivity extends AppCompatActivity {

    private LinearLayout selectorsList;
    private BroadcastReceiver updateReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selectors);
        Toolbar toolbar = findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.menuSwatches);
        selectorsList = findViewById(R.id.selectors_list);

        // The update manager reports fetched selectors and started or finished downloads; each
        // may change a row's state.
        updateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                showSelectors();
            }
        };
        getApplication().registerReceiver(updateReceiver, new IntentFilter(UpdateManager.ACTION_INFO));

        showSelectors();
        App.get(this).getUpdateManager().updateSwatchesWithSwatchId(null, false, null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getApplication().unregisterReceiver(updateReceiver);
        App.get(this).getUpdateManager().unregisterAllSelectorsListeners(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A purchase flow's result belongs to the billing helper that started it.
        IabHelper iabHelper = App.getSelectorsIab();
        if (iabHelper == null || !iabHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * Rebuilds one row per selector that the settings leave visible (all of them until the user
     * chose), from the database.
     */
    private void showSelectors() {
        App app = App.get(this);
        app.getUpdateManager().unregisterAllSelectorsListeners(this);
        selectorsList.removeAllViews();
        HashSet<Long> visible = app.getPrefs().getVisibleSelectors().items;
        for (SelectorData selector : app.getDao().getSelectorDao().getSwatchesListForSelectorStoreSearch(null, false)) {
            if (visible == null || visible.contains(selector.id)) {
                selectorsList.addView(createRow(selector));
            }
        }
    }

    private View createRow(final SelectorData selector) {
        final App app = App.get(this);
        final UpdateManager updateManager = app.getUpdateManager();
        View row = getLayoutInflater().inflate(R.layout.selectors_list_item, selectorsList, false);

        // Shown through the view itself: loads of the same address that are not bound to a view
        // cancel each other, and the update manager loads the logos too.
        ImageLoader.getInstance().displayImage(new ImageGetRequest(selector.imageLogoBlobKey, app.getAppSettings()).getURL(),
                (ImageView) row.findViewById(R.id.selector_logo));
        ((TextView) row.findViewById(R.id.selector_brand)).setText(selector.brandName);
        ((TextView) row.findViewById(R.id.selector_series)).setText(selector.selectorSeries);

        // A selector still in the download queue starts with its button on stop.
        boolean downloading = !app.getDao().getDownloadDao().getFilesDownloadProgress(selector.id, FileDownloadType.Selector).isEmpty();
        ImageButton priceButton = (ImageButton) row.findViewById(R.id.selector_price_button);
        ImageButton cloudButton = (ImageButton) row.findViewById(R.id.selector_cloud_button);
        OnPriceButtonClickListener listener = new OnPriceButtonClickListener(this, selector, priceButton, cloudButton,
                (TextView) row.findViewById(R.id.selector_price_text), (ProgressBar) row.findViewById(R.id.selector_spinner),
                (TextView) row.findViewById(R.id.selector_size), downloading, selector.brandName) {

            @Override
            public void doOnDownload() {
                updateManager.registerSelectorListener(selector.id, this::refresh, SelectorsActivity.this);
                // Success is broadcast; the listener hears of failures.
                updateManager.updateSwatchesWithSwatchId(selector.id, true, new Api.ListenerAdapter() {
                    @Override
                    public void onApiResponse(Response response) {
                        showSelectors();
                    }
                });
            }

            @Override
            public void doWhenDownloaded() {
                // The main screen shows the selected selector's foils.
                app.getPrefs().setSelectedSelector(selector.id);
                finish();
            }

            @Override
            public void doOnDownloadStop() {
                updateManager.stopDownloadSwatches(selector.id);
                showSelectors();
            }

            @Override
            public void doOnButtonStateRefresh() {
                showSelectors();
            }
        };
        if (downloading) {
            updateManager.registerSelectorListener(selector.id, listener::refresh, this);
        }
        priceButton.setOnClickListener(listener);
        cloudButton.setOnClickListener(listener);
        return row;
    }
}
