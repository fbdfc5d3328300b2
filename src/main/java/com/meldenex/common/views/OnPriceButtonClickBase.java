/*
 * Drives the state of a store item's price button, cloud button, label, spinner and size text,
 * while subclasses supply the actions. The constructor picks a button status with
 * updateDownloadButton and keeps it in updateStatus. That status depends on the item's purchase
 * record, download flags, versions and price. The constructor also shows the item's size in
 * megabytes. Subclasses implement the download, downloaded, stop and refresh hooks and pass
 * download progress to refresh to update the size text. isOnWifi reports whether the Wi-Fi network
 * is connected.
 */
package com.meldenex.common.views;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.meldenex.common.IAppSettings;
import com.meldenex.common.R;
import com.meldenex.common.model.Car;
import com.meldenex.common.model.PurchasableItem;
import com.meldenex.common.model.SelectorData;

import java.util.Date;

public abstract class OnPriceButtonClickBase {

    protected boolean isPurchasing = false;
    protected Activity activity;
    protected PurchasableItem purchasableItem;
    protected float purchasableItemSize;
    protected ProgressBar spinner;
    protected ImageButton priceButton;
    protected ImageButton cloudButton;
    protected TextView priceButtonText;
    protected TextView sizeTextView;
    protected String brandName;
    protected boolean wifiDownload = false;
    protected int RC_REQUEST = 10001;

    /**
     * Button status codes returned by updateDownloadButton and held in updateStatus; STOP
     * overrides the others whenever an update is requested, a purchase is still pending or the
     * item is being deleted.
     */
    public static final int BTN_STATUS_BUY = 0;
    public static final int BTN_STATUS_DOWNLOADED = 1;
    public static final int BTN_STATUS_CLOUD = 2;
    public static final int BTN_STATUS_RESTORE = 3;
    public static final int BTN_STATUS_FREE = 4;
    public static final int BTN_STATUS_UPDATE = 5;
    public static final int BTN_STATUS_STOP = 6;
    protected int updateStatus;

    /**
     * Numeric purchase states compared with iapProductData.status; only the static members are
     * read in this class.
     */
    private static class purchaseStateTypes{
        int purchase_none = 0;
        static int purchase_complete = 1;
        static int purchase_complete_restore = 2;
        static int purchase_in_progress_with_apple = 3;
        static int purchase_in_progress_validating_Local = 4;
        static int purchase_in_progress_validating_WS = 5;
        int purchase_cancel_transaction = 6;
        int purchase_failed = 7;
        int purchase_failed_verification_Local = 8;
        static int purchase_failed_verification_WS = 9;
        int purchase_failed_empty_receipt = 10;
        int purchase_failed_refresh_receipt = 11;
        int purchase_payments_disabled = 12;
        int purchase_failed_general_error = 13;
        static int purchase_complete_for_non_logged_user = 14;
        static int purchase_complete_restore_for_non_logged_user= 15;
    }

    public OnPriceButtonClickBase(Activity activity, PurchasableItem item, ImageButton iButton, ImageButton iCloudButton, TextView priceButtonText, ProgressBar spinner, TextView sizeTextView, boolean isNeedToUpdate, String brandName, IAppSettings appSetting, boolean isProMember) {
        this.activity = activity;
        this.purchasableItem = item;
        this.spinner = spinner;
        this.sizeTextView = sizeTextView;
        this.priceButton = iButton;
        this.cloudButton = iCloudButton;
        this.priceButtonText = priceButtonText;
        this.brandName = brandName;
        // The chosen status also fixes the visibility of both buttons, the label and the spinner.
        this.updateStatus = updateDownloadButton(iButton, iCloudButton, priceButtonText, item, spinner, isNeedToUpdate, appSetting.isUserLoggedIn(), isProMember);
        // Converts bytes to megabytes: a size of 5,242,880 gives 5.0, shown as "5.0 MB".
        this.purchasableItemSize = (float)item.size / 1024f / 1024f;
        sizeTextView.setText(String.format("%1$.1f MB", purchasableItemSize));
    }

    protected int updateDownloadButton(ImageButton iButton, ImageButton iCloudButton, TextView priceButtonText, PurchasableItem item, ProgressBar spinner, boolean isNeedToUpdate, boolean isLoggedIn, boolean isProMember) {
        int status;
        Date date = new Date();
        // Milliseconds since the purchase record last changed, compared below with 60 * 1000, one
        // minute.
        long dtDT = date.getTime() - item.iapProductData.changeDateTime;
        // A server validation pending for over a minute, or a failed server verification, on an
        // unpurchased item switches the button to restore.
        boolean isPurchesInProgressLimitTimeExceeded = dtDT > 60 * 1000 && item.iapProductData.changeDateTime > 0 && !item.isPurchased && item.iapProductData.status == purchaseStateTypes.purchase_in_progress_validating_WS;
        if(item.iapProductData.changeDateTime > 0 && !item.isPurchased && item.iapProductData.status == purchaseStateTypes.purchase_failed_verification_WS)
            isPurchesInProgressLimitTimeExceeded = true;
        // After a minute the store step counts as stalled, which keeps it from holding the button
        // in the stop state below.
        boolean isPurchesAppleInProgressLimitTimeExceeded = dtDT > 60 * 1000 && item.iapProductData.status == purchaseStateTypes.purchase_in_progress_with_apple;

        // Branches are tried in order and the first match wins; for example, a purchased,
        // downloaded item with version_db 2 and version_server 3 reaches UPDATE, while the same
        // item at equal versions reaches DOWNLOADED.
        if(isPurchesInProgressLimitTimeExceeded) {
			status = BTN_STATUS_RESTORE;
		} else if((!item.isDownloaded && isLoggedIn && (item.iapProductData.status == purchaseStateTypes.purchase_complete || item.iapProductData.status == purchaseStateTypes.purchase_complete_restore))
                || (!item.isDownloaded && !isLoggedIn && (item.iapProductData.status == purchaseStateTypes.purchase_in_progress_validating_WS
                    || item.iapProductData.status == purchaseStateTypes.purchase_failed_verification_WS
                    || item.iapProductData.status == purchaseStateTypes.purchase_complete_for_non_logged_user
                    || item.iapProductData.status == purchaseStateTypes.purchase_complete_restore_for_non_logged_user))) {
			// Cloud means a completed purchase not yet downloaded; for a logged-out user, pending
			// or failed server checks and guest completions also count.
			status = BTN_STATUS_CLOUD;
		} else if(item.price > 0 && !item.isPurchased && !item.isDownloaded) {
			status = BTN_STATUS_BUY;
		} else if((item.isPurchased && !item.isDownloaded)) {
			status = BTN_STATUS_CLOUD;
		} else if((item.isPurchased || item.isDownloaded) && item.version_db < item.version_server) {
			status = BTN_STATUS_UPDATE;
		} else if(item.isDownloaded) {
            status = BTN_STATUS_DOWNLOADED;
        } else if(item.price == 0 && !item.isPurchased){
            status = BTN_STATUS_FREE;
        } else {
            // Fallback, reached for example by a negative price on an item neither purchased nor
            // downloaded.
            status = BTN_STATUS_BUY;
        }

        switch (status) {
            case BTN_STATUS_BUY:
                String priceText = item.price_txt;
                // An empty or missing price text shows "..." instead.
                if(priceText == null || priceText.length() == 0) {
                    priceButtonText.setText("...");
                } else {
                    priceButtonText.setText(priceText);
                }
                break;
            case BTN_STATUS_CLOUD:
                // No label text is set, since the cloud state hides the label below.
                break;
            case BTN_STATUS_DOWNLOADED:
                priceButtonText.setText(R.string.swatchStoreOpen);
                break;
            case BTN_STATUS_UPDATE:
                priceButtonText.setText(R.string.swatchStoreOpen);
                break;
            case BTN_STATUS_RESTORE:
                priceButtonText.setText(R.string.storeRestoreSelector);
                break;
            case BTN_STATUS_FREE:
                // Non-pro members get a subscribe prompt on free items, except cars whose brand
                // contains "sample cars" and selectors whose brand contains "car wrapper" or whose
                // series contains "showcase", all compared in lower case. Other item types always
                // show the free label.
                if((item instanceof Car && !((Car)item).brandName.toLowerCase().contains("sample cars") && !isProMember) ||
                        (item instanceof SelectorData && !((SelectorData)item).brandName.toLowerCase().contains("car wrapper") &&
                                !((SelectorData)item).selectorSeries.toLowerCase().contains("showcase") && !isProMember))
                {
                    priceButtonText.setText(R.string.alertViewProMemberSubscribe);
                }
                else {
                    priceButtonText.setText(R.string.selectorStoreFree);
                }
                break;
            default:
                priceButtonText.setText("");
        }

        // The normal layout applies only when no update is requested, the item is not being
        // deleted and no purchase is pending. A purchase counts as pending while its status is one
        // of the three in-progress states, the item is unpurchased and neither one-minute timeout
        // has fired.
        if(!isNeedToUpdate && (!(item.iapProductData != null &&
                (item.iapProductData.status == purchaseStateTypes.purchase_in_progress_with_apple
                    || item.iapProductData.status == purchaseStateTypes.purchase_in_progress_validating_Local
                    || item.iapProductData.status == purchaseStateTypes.purchase_in_progress_validating_WS) &&
                !isPurchesInProgressLimitTimeExceeded &&
                !item.isPurchased && !isPurchesAppleInProgressLimitTimeExceeded)) && !item.isDeleting) {
            spinner.setVisibility(ProgressBar.INVISIBLE);
            // The cloud state shows only the cloud button; every other state shows the price
            // button with its label.
            if(status != BTN_STATUS_CLOUD) {
                iButton.setVisibility(ImageButton.VISIBLE);
                priceButtonText.setVisibility(TextView.VISIBLE);
                iCloudButton.setVisibility(ImageButton.INVISIBLE);
            }
            else
            {
                iCloudButton.setVisibility(ImageButton.VISIBLE);
                iButton.setVisibility(ImageButton.INVISIBLE);
                priceButtonText.setVisibility(TextView.INVISIBLE);
            }
        } else {
            // The returned status becomes STOP, replacing whatever the branches above chose, and
            // the price button shows the stop label.
            status = BTN_STATUS_STOP;
            iCloudButton.setVisibility(ImageButton.INVISIBLE);
            iButton.setVisibility(ImageButton.VISIBLE);
            priceButtonText.setVisibility(TextView.VISIBLE);
            priceButtonText.setText(R.string.stop);
            spinner.setVisibility(ProgressBar.INVISIBLE);
        }
        return status;
    }

    protected boolean isOnWifi(){
        ConnectivityManager conMan = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Asks only about the Wi-Fi network type and returns true when it is connected.
        NetworkInfo netInfo = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        boolean result;
        if (netInfo.isConnected()) {
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Subclass hooks; this class never calls them itself.
     */
    public abstract void doOnDownload();

    public abstract void doWhenDownloaded();

    public abstract void doOnDownloadStop();

    public abstract void doOnButtonStateRefresh();

    /**
     * The argument is treated as a fraction of the item's size: 0.5 of 10,485,760 bytes gives 5.0,
     * formatted with the total megabytes through the progress_size string.
     */
    public void refresh(float downloadedSize) {
        downloadedSize = ((float)purchasableItem.size * downloadedSize) / 1024 / 1024;
        String str = activity.getResources().getString(R.string.progress_size);
        sizeTextView.setText(String.format(str, downloadedSize, this.purchasableItemSize));
    }
}
