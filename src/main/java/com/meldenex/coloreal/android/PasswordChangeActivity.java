/*
 * Lets the signed-in user change their password. onButtonSendClick sends the typed old and new
 * passwords, with the session's account id and the app settings, as an AccountsPutRequest
 * asynchronously; the response either stores the new password in the session and closes the screen
 * or shows the server's message. onButtonSendClick takes a View, the signature used for an onClick
 * binding from a layout.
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
import com.meldenex.common.api.model.requests.AccountsPutRequest;

public class PasswordChangeActivity extends AppCompatActivity {

    private EditText editTextOldPassword;
    private EditText editTextNewPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password_change);


        Toolbar toolbar = findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        editTextOldPassword = findViewById(R.id.editText_oldPass);
        editTextNewPassword = findViewById(R.id.editText_newPass);

    }

    /**
     * Reads both fields at click time and sends them exactly as typed; the outcome is handled only
     * in the listener below.
     */
    public void onButtonSendClick(View view) {

        final String oldPass = editTextOldPassword.getText().toString();
        final String newPass = editTextNewPassword.getText().toString();

        final App app = App.get(this);
        final SessionManager sessionManager = app.getSessionManager();

        Api api = new Api();
        api.sendAsync(new AccountsPutRequest(sessionManager.getId(), oldPass, newPass, app.getAppSettings()),
                new Api.ListenerAdapter() {
                    @Override
                    public void onApiProgress(float progress) {
                        // Ignored
                    }

                    @Override
                    public void onApiResponse(Response response) {
                        // An error code of 0 stores newPass in the session manager and closes the
                        // screen. Any other code shows the response message and leaves the screen
                        // open.
                        if (response.errorCode == Response.ERROR_OK) {
                            sessionManager.savePassword(newPass);
                            finish();
                        } else {
                            Toast.makeText(PasswordChangeActivity.this, response.errorMessage, Toast.LENGTH_LONG).show();
                        }
                    }
                });
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation behaves like the back button, returning to the previous screen rather than
        // to a declared parent.
        onBackPressed();
        return true;
    }
}
