/*
 * Asks the server to reset the password for an email address the user types. onButtonSendClick
 * sends the text as typed, with no local check. The response either closes the screen with a
 * success toast or leaves it open with a server-error toast so the user can retry.
 */
package com.meldenex.coloreal.android;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.meldenex.coloreal.R;
import com.meldenex.common.api.Api;
import com.meldenex.common.api.Response;
import com.meldenex.common.api.model.requests.ForgottenPasswordPostRequest;

public class ForgotPasswordActivity extends AppCompatActivity {

    private EditText editTextEmail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);
        final Toolbar toolbar = findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        editTextEmail = findViewById(R.id.editText_email);
    }

    /**
     * Public with a single View parameter, the form an android:onClick layout attribute requires.
     */
    public void onButtonSendClick(View v) {
        String email = editTextEmail.getText().toString();

        new Api().sendAsync(new ForgottenPasswordPostRequest(email, App.get(this).getAppSettings()), new Api.ListenerAdapter() {
            @Override
            public void onApiResponse(Response apiResponse) {
                if (apiResponse.errorCode == Response.ERROR_OK) {
                    // Joins the success message and the wait-for-mail detail with one space into a
                    // single toast.
                    String toastText = getString(R.string.resetPswdSuccessfullyHUDtext) + " "
                            + getString(R.string.pleaseWaitForMailHUDdetail);

                    Toast.makeText(ForgotPasswordActivity.this, toastText, Toast.LENGTH_LONG).show();
                    finish();
                } else {
                    Toast.makeText(ForgotPasswordActivity.this, R.string.HUDServerError, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onApiProgress(float v) {}
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
