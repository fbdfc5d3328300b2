/*
 * Handles clicks on a selector's price button. It first requires stored account data. Off Wi-Fi it
 * asks before downloading unless the status is 1 or 6 or the user already agreed. It then switches
 * on the inherited updateStatus to purchase, call doOnDownload or doWhenDownloaded, offer an
 * update, or stop. A purchase queries inventory through the helper from App.getSelectorsIab, runs
 * the billing flow, then consumes the purchase and sends it to the server; a verified purchase
 * marks the selector in the DAO and starts the download. The inherited isPurchasing flag is set
 * when the flow launches and cleared when it finishes.
 */
package com.meldenex.coloreal.android.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.meldenex.coloreal.R;
import com.meldenex.coloreal.android.AccountActivity;
import com.meldenex.coloreal.android.App;
import com.meldenex.coloreal.android.Prefs;
import com.meldenex.common.api.Api;
import com.meldenex.common.api.Response;
import com.meldenex.common.api.model.requests.AccountsPutPurchasesRequest;
import com.meldenex.common.model.PurchasableItem;
import com.meldenex.common.model.SelectorData;
import com.meldenex.common.utils.iab.IabHelper;
import com.meldenex.common.utils.iab.IabResult;
import com.meldenex.common.utils.iab.Inventory;
import com.meldenex.common.utils.iab.Purchase;
import com.meldenex.common.views.OnPriceButtonClickBase;

import java.util.logging.Logger;

/**
 * price listener for selector screen
 */
public abstract class OnPriceButtonClickListener extends OnPriceButtonClickBase implements View.OnClickListener {

    private static final Logger LOG = Logger.getLogger(OnPriceButtonClickListener.class.getName());

    /**
     * Assigned in launchPurchase from App.getSelectorsIab and null before that; both billing
     * callbacks check it for null, so a callback that runs before the assignment skips the
     * purchase flow or the consume.
     */
    IabHelper iabHelper = null;

    public OnPriceButtonClickListener(Activity context, PurchasableItem purchasableItem, ImageButton priceButton, ImageButton cloudButton,
                               TextView priceButtonText, ProgressBar spinner, TextView percentageDownloadedTextView, boolean wifiDownload,
                               String pack_version) {
        // The app settings and pro flag given to the base are read once here; onClick reads the
        // pro flag again on every click.
        super(context, purchasableItem, priceButton, cloudButton, priceButtonText, spinner, percentageDownloadedTextView, wifiDownload,
                pack_version, App.get(context).getAppSettings(), Prefs.get(context).getPro());
    }

    /**
     * Price button onClick listener
     *
     * @param v view
     */
    @Override
    public void onClick(View v) {
        // With no stored account data the click ends here, and the login prompt's positive button
        // opens AccountActivity.
        if (App.get(activity).getPrefs().getAccountData() == null) {
            new AlertDialog.Builder(activity)
                    .setMessage(R.string.alertLoginToContinue)
                    .setNegativeButton(R.string.alertCancel, null)
                    .setPositiveButton(R.string.registerScrRegister, (dialog, which) ->
                            activity.startActivity(
                                    new Intent(activity, AccountActivity.class))).show();
            return;
        }

        if (updateStatus != 1 &&
                updateStatus != 6 && !isOnWifi() && !wifiDownload) {
            android.support.v7.app.AlertDialog.Builder builder =
                    new android.support.v7.app.AlertDialog.Builder(activity);
            builder.setTitle(activity.getString(R.string.updateIsAvalaibleSelectorScreen))
                    .setMessage(R.string.alertWiFi)
                    .setPositiveButton(activity.getString(R.string.alertDownload),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    wifiDownload = true;
                                    // The button is clicked again in code, so onClick runs once
                                    // more and now passes the Wi-Fi check.
                                    priceButton.performClick();
                                }
                            })
                    .setNegativeButton(activity.getString(R.string.alertCancel),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    wifiDownload = false;
                                    dialog.dismiss();
                                }
                            });
            android.support.v7.app.AlertDialog dialog = builder.create();
            dialog.show();
            return;
        }

        boolean isPro = Prefs.get(activity).getPro();
        // Cleared on every click that gets past the checks, so a single consent covers only one
        // click.
        wifiDownload = false;
        // Any status not listed here, such as 3, makes the click do nothing.
        switch (updateStatus) {
            case 0:
                // The button is redrawn and the status updateDownloadButton returns is stored
                // before the purchase starts.
                updateStatus =
                        updateDownloadButton(priceButton, cloudButton, priceButtonText,
                                purchasableItem, spinner, true, false, isPro);

                processPurchase();
                break;
            case 1:
                doWhenDownloaded();
                break;
            case 2:
            case 4:
                updateStatus =
                        updateDownloadButton(priceButton, cloudButton, priceButtonText,
                                purchasableItem, spinner, true, false, isPro);
                doOnDownload();
                break;
            case 5:
                // Status 5 leaves updateStatus unchanged; Yes calls doOnDownload and the other
                // button calls doWhenDownloaded.
                String alert = activity.getString(R.string.updateIsAvailableMessageSelectorScreen);
                android.support.v7.app.AlertDialog.Builder builder2 =
                        new android.support.v7.app.AlertDialog.Builder(activity);
                builder2.setTitle(activity.getString(R.string.updateIsAvalaibleSelectorScreen))
                        .setMessage(alert)
                        .setPositiveButton(activity.getString(R.string.Yes),
                                (dialog1, which) -> doOnDownload())
                        .setNegativeButton(activity
                                        .getString(R.string.updateIsAvailableNotNowSelectorScreen),
                                (dialog1, which) -> doWhenDownloaded());

                android.support.v7.app.AlertDialog dialog2 = builder2.create();
                dialog2.show();
                break;
            case 6:
                // Same redraw as status 0 but with the first flag false, after which the download
                // is stopped.
                updateStatus =
                        updateDownloadButton(
                                priceButton,
                                cloudButton,
                                priceButtonText,
                                purchasableItem,
                                spinner,
                                false,
                                false, isPro);

                doOnDownloadStop();
                break;
        }
    }


    /**
     * Checks if user is logged in. Else shows account alert.
     */
    private void processPurchase() {
        // A purchase is launched only when the session manager reports a login and none is in
        // flight, so a second click during a purchase shows the sign-in alert instead.
        if (App.get(activity).getSessionManager().isUserLoggedIn() && !isPurchasing) {
            launchPurchase();
        } else {
            showAccountAlert();
        }
    }

    /**
     * Getter for select SKU item id
     *
     * @return sku item id
     */
    private String getSkuItem() {
        // For a SelectorData with id 42 this gives "com.meldenex.coloreal.42"; any other item
        // type gives null.
        return purchasableItem instanceof SelectorData ?
                "com.meldenex.coloreal." + String.valueOf(((SelectorData) purchasableItem).id) : null;
    }

    /**
     * Launches purchase flow.
     */
    private void launchPurchase() {
        // Set before the asynchronous inventory query, so further clicks cannot launch a second
        // flow; mPurchaseFinishedListener clears it.
        isPurchasing = true;
        iabHelper =
                App.getSelectorsIab(activity,
                        (result, inventory) -> {
                            if (result.isFailure()) {
                                LOG.severe("Inventory query failed");
                                showResult(activity.getString(R.string.purchase_not_available));
                            } else {
                                // Check if user has bought selectors
                                Purchase gasPremiumPurchase = inventory.getPurchase(getSkuItem());
                                LOG.fine("Is PREMIUM :" + gasPremiumPurchase);
                                if (iabHelper != null) {
                                    // The result of the flow comes back through
                                    // mPurchaseFinishedListener, tagged with the inherited
                                    // RC_REQUEST code.
                                    iabHelper.launchPurchaseFlow(activity, getSkuItem(), RC_REQUEST,
                                            mPurchaseFinishedListener);
                                }
                            }
                        });
    }

    /**
     * Shows account alert.
     */
    private void showAccountAlert() {
        new AlertDialog.Builder(activity)
                .setMessage("You have to be signed in.")
                .setPositiveButton(R.string.alertOkBtn, null)
                .setCancelable(true).show();
        // Called because onClick already redrew the button through updateDownloadButton before
        // processPurchase ran.
        doOnDownloadStop();
    }

    /**
     * Shows a short toast message.
     *
     * @param toastMsg message
     */
    private void showResult(String toastMsg) {
        Toast.makeText(activity, toastMsg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Sends purchase data to server.
     *
     * @param data      purchase data
     * @param signature signature
     */
    private void sendVerificationToServer(String data, String signature) {
        // Reads the account's serverId; onClick returned early when account data was null, so it
        // is present on this path.
        AccountsPutPurchasesRequest request =
                new AccountsPutPurchasesRequest(
                        App.get(activity).getPrefs().getAccountData().serverId,
                        data,
                        signature,
                        true,
                        App.get(activity).getAppSettings());
        new Api().sendAsync(request, new Api.ListenerAdapter() {
            @Override
            public void onApiProgress(float percent) {
            }

            @Override
            public void onApiResponse(Response response) {
                // An errorCode of 0 is success: the selector is updated in the DAO by id and
                // version_db with the flags false and true, and then the download starts. On an
                // error, only a log entry is made.
                if (response.errorCode != 0) {
                    LOG.severe("Server verification error." + response.errorMessage);
                } else {
                    LOG.fine("Server verification successful.");
                    App.get(activity)
                            .getDao()
                            .getSelectorDao()
                            .updateSelectorWithHasDownloadedSelectors(false, true,
                                    ((SelectorData) purchasableItem).id,
                                    ((SelectorData) purchasableItem).version_db);
                    doOnDownload();
                }
            }
        });
    }

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper
            .OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

            LOG.info("Purchase finished: " + result + ", purchase: " + purchase);

            // Cleared before the result is checked, so both failure and success allow a new
            // purchase.
            isPurchasing = false;

            if (result.isFailure()) {
                LOG.severe("Purchase failed");
                showResult(activity.getString(R.string.purchase_failed));

                doOnDownloadStop();
                return;
            }

            LOG.fine("Purchase successful.");

            // getSkuItem returns null for anything other than SelectorData, so equals is false and
            // nothing follows; this is why the SelectorData casts in sendVerificationToServer
            // hold.
            if (purchase.getSku().equals(getSkuItem())) {
                LOG.fine("subscription purchased.");

                if (iabHelper != null) {
                    // The consume and the server verification are both started here, and neither
                    // waits for the other.
                    iabHelper.consumeAsync(purchase, mConsumeFinishedListener);
                }

                sendVerificationToServer(purchase.getOriginalJson(), purchase.getSignature());
                doOnButtonStateRefresh();
            }
        }
    };

    /**
     * Only logs the consume result; the purchase outcome does not depend on it.
     */
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper
            .OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            if (result.isSuccess()) {
                LOG.fine("purchase consumed");
            } else {
                LOG.severe("purchase consume error");
            }
        }
    };
}
