/*
 * Collects free-text feedback and posts it to the server. The activity listens to its own text
 * field, and onTextChanged enables the send menu item only while the field is non-empty. Tapping
 * send shows a blocking progress dialog and sends a FeedbackPostRequest carrying the stored login
 * and password. The response callback closes the screen on success or shows a server-error toast.
 */
package com.meldenex.coloreal.android;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import com.meldenex.coloreal.R;
import com.meldenex.common.IAppSettings;
import com.meldenex.common.api.Api;
import com.meldenex.common.api.Response;
import com.meldenex.common.api.model.requests.FeedbackPostRequest;

public class FeedbackActivity extends AppCompatActivity implements TextWatcher
{
    private EditText feedbackText;
    /**
     * Captured in onCreateOptionsMenu and stays null until the options menu has been created.
     */
    private MenuItem sendFeedback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        final Toolbar toolbar = findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        feedbackText = findViewById(R.id.feedbackText);
        feedbackText.addTextChangedListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.sendFeedback) {

            // Not cancelable, so the dialog stays up until the API callback dismisses it, whatever
            // the outcome.
            final ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getString(R.string.feedbacksHUD));
            progressDialog.show();

            IAppSettings appSettings = App.get(this).getAppSettings();
            // The text is sent as typed, and the send item is only enabled while that text is
            // non-empty. The stored login and password are attached to the request separately.
            FeedbackPostRequest apiRequest = new FeedbackPostRequest(feedbackText.getText().toString(), appSettings);
            apiRequest.setLoginAndPassword(appSettings.getUserLogin(), appSettings.getUserPassword());

            new Api().sendAsync(apiRequest, new Api.ListenerAdapter() {
                @Override
                public void onApiResponse(Response apiResponse) {
                    progressDialog.dismiss();
                    if (apiResponse.errorCode == Response.ERROR_OK) {
                        finish();
                    }
                    else {
                        // On any error code other than ERROR_OK the screen stays open with the
                        // text intact, so the user can send again.
                        Toast.makeText(getBaseContext(), getString(R.string.HUDServerError), Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onApiProgress(float v) {}
            });
        }

        // Falls through to the superclass for every item, including sendFeedback after the request
        // has started.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.action_bar_feedback_activity, menu);
        // Kept so onTextChanged can toggle it. Text restored before the menu exists enables it here.
        sendFeedback = menu.findItem(R.id.sendFeedback);
        sendFeedback.setEnabled(!TextUtils.isEmpty(feedbackText.getText()));
        return true;
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow behaves like the back button.
        onBackPressed();
        return true;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // The null check covers text changes that arrive before the menu exists.
        if (sendFeedback != null) sendFeedback.setEnabled(!TextUtils.isEmpty(feedbackText.getText()));
    }

    @Override
    public void afterTextChanged(Editable s) {}
}
