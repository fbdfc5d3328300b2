package com.meldenex.coloreal.android;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.meldenex.coloreal.R;
import com.meldenex.common.api.Api;
import com.meldenex.common.api.Response;
import com.meldenex.common.api.model.requests.AccountsGetRequest;
import com.meldenex.common.api.model.requests.AccountsPostRequest;
import com.meldenex.common.api.model.requests.RequestBase;
import com.meldenex.common.api.model.responses.AccountsResponse;
import com.meldenex.common.model.AccountData;

/**
 * The account screen. Signed out, it registers or signs in with an e-mail and a password and leads
 * to the forgotten password screen. Signed in, it shows the account, leads to the password change
 * and the contacts, and signs out.
 */
public class AccountActivity extends AppCompatActivity {

    private EditText editTextEmail;
    private EditText editTextPassword;
    private CheckBox checkBoxGdpr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);
        setSupportActionBar(findViewById(R.id.toolBar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        editTextEmail = findViewById(R.id.editText_email);
        editTextPassword = findViewById(R.id.editText_password);
        checkBoxGdpr = findViewById(R.id.checkBox_gdpr);
        showAccount();
    }

    /**
     * Shows the sign-in form while signed out, otherwise the stored account.
     */
    private void showAccount() {
        SessionManager sessionManager = App.get(this).getSessionManager();
        boolean signedIn = sessionManager.isUserLoggedIn();
        findViewById(R.id.layout_signedOut).setVisibility(signedIn ? View.GONE : View.VISIBLE);
        findViewById(R.id.layout_signedIn).setVisibility(signedIn ? View.VISIBLE : View.GONE);
        if (signedIn) {
            ((TextView) findViewById(R.id.textView_login)).setText(sessionManager.getLogin());
            String premiumUntil = sessionManager.premiumUntil();
            ((TextView) findViewById(R.id.textView_premiumUntil)).setText(premiumUntil == null
                    ? getString(R.string.accountNoPremium) : getString(R.string.accountPremiumUntil, premiumUntil));
        }
    }

    public void onButtonRegisterClick(View view) {
        send(new AccountsPostRequest(null, editTextEmail.getText().toString(), editTextPassword.getText().toString(),
                checkBoxGdpr.isChecked(), App.get(this).getAppSettings()));
    }

    public void onButtonSignInClick(View view) {
        AccountsGetRequest request = new AccountsGetRequest(null, App.get(this).getAppSettings());
        request.setLoginAndPassword(editTextEmail.getText().toString(), editTextPassword.getText().toString());
        send(request);
    }

    /**
     * Both requests answer with the account, which is stored as the session. Pro follows the
     * account's premium date.
     */
    private void send(RequestBase request) {
        new Api().sendAsync(request, new Api.ListenerAdapter() {
            @Override
            public void onApiResponse(Response response) {
                if (response.errorCode == Response.ERROR_OK) {
                    AccountData accountData = ((AccountsResponse) response.data).accountData;
                    App.get(AccountActivity.this).getSessionManager().save(accountData, true);
                    Prefs.get(AccountActivity.this).setIsPro(accountData.premiumAccountUntil > System.currentTimeMillis());
                    showAccount();
                } else {
                    Toast.makeText(AccountActivity.this, response.errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    public void onButtonForgotPasswordClick(View view) {
        startActivity(new Intent(this, ForgotPasswordActivity.class));
    }

    public void onButtonPasswordChangeClick(View view) {
        startActivity(new Intent(this, PasswordChangeActivity.class));
    }

    public void onButtonContactsClick(View view) {
        startActivity(new Intent(this, ContactsActivity.class));
    }

    /**
     * The session is cleared at once; the form comes back when the downloaded selectors are removed.
     */
    public void onButtonSignOutClick(View view) {
        App.get(this).getSessionManager().logout();
        new DeletingDataAsyncTask(this, noActiveDownloads -> showAccount()).execute();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
