/*
 * Clears downloaded or purchased selector data on a background thread while keeping the default
 * selector. It then reports on the main thread whether any deletion returned a true flag.
 * doInBackground walks all swatches, asks UpdateManager to delete each qualifying one and ORs the
 * returned flags together. onPostExecute shows a toast when the combined flag is true and passes
 * the inverted flag to the callback.
 */
package com.meldenex.coloreal.android;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.meldenex.coloreal.R;
import com.meldenex.common.UpdateManager;
import com.meldenex.common.model.SelectorData;
import com.meldenex.common.model.dao.Dao;

import java.util.List;

public class DeletingDataAsyncTask extends AsyncTask<Void, Void, Boolean> {
    @FunctionalInterface
    public interface Callback {
        void accept(boolean noActiveDownloads);
    }

    private final App app;
    private final Callback callback;

    public DeletingDataAsyncTask(Context context, Callback callback) {
        app = App.get(context);
        this.callback = callback;
    }

    protected Boolean doInBackground(Void... params) {
        Prefs prefs = app.getPrefs();
        Dao dao = app.getDao();
        UpdateManager updateManager = app.getUpdateManager();
        boolean activeDownloads = false;
        // Kept in a local copy, so after a fallback it holds the default id, which the loop skips,
        // and Prefs is rewritten at most once.
        long selectedSelectorId = prefs.getSelectedSelector();

        List<SelectorData> selectorDatas = dao.getSelectorDao().getAllSwatches();
        for (int i=0;i < selectorDatas.size();i++) {
            SelectorData selectorData = selectorDatas.get(i);
            if(selectorData.isDownloaded || selectorData.isPurchased) {

                // the default selector is never removed
                if (selectorData.id != Consts.DEFAULT_SELECTORS[0]) {
                    // The |= keeps the result true once any call returns true, while the remaining
                    // selectors are still processed.
                    activeDownloads |= updateManager.deleteSelectorDataOnLogOut(selectorData.id);

                    // a removed selector can't stay selected, fall back to the default one
                    if (selectedSelectorId == selectorData.id) {
                        selectedSelectorId = Consts.DEFAULT_SELECTORS[0];
                        prefs.setSelectedSelector(selectedSelectorId);
                    }
                }
            }
        }
        return activeDownloads;
    }

    protected void onPostExecute(Boolean activeDownloads) {

        if (activeDownloads) {
            Toast.makeText(app, R.string.removeActiveDownloadingSelectorHud,
                    Toast.LENGTH_LONG).show();
        }
        callback.accept(!activeDownloads); //activeDownloads == true means noActiveDownloads == false
    }
}
