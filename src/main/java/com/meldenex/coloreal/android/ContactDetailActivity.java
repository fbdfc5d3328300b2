package com.meldenex.coloreal.android;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.google.gson.Gson;
import com.meldenex.coloreal.R;
import com.meldenex.coloreal.android.fragments.ContactDetailFragment;
import com.meldenex.common.model.DistributorData;

/**
 * Hosts ContactDetailFragment for the contact ContactsActivity sends in EXTRA_DATA (none for a new
 * one). Save returns the form in EXTRA_DATA, Delete returns EXTRA_DELETE.
 */
public class ContactDetailActivity extends AppCompatActivity {

    public static final String EXTRA_DATA = "com.meldenex.coloreal.android.ContactDetailActivity.EXTRA_DATA";
    public static final String EXTRA_DELETE = "com.meldenex.coloreal.android.ContactDetailActivity.EXTRA_DELETE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_detail);
        setSupportActionBar(findViewById(R.id.toolBar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // A re-created activity gets its fragment back from the fragment manager.
        if (savedInstanceState == null) {
            DistributorData distributor = new Gson().fromJson(getIntent().getStringExtra(EXTRA_DATA), DistributorData.class);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.contactDetail_container, ContactDetailFragment.newInstance(distributor)).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.action_bar_contact_detail, menu);
        // A new contact opens editable and has nothing to delete.
        boolean existing = getIntent().hasExtra(EXTRA_DATA);
        menu.findItem(R.id.editContact).setVisible(existing);
        menu.findItem(R.id.deleteContact).setVisible(existing);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        ContactDetailFragment fragment = (ContactDetailFragment) getSupportFragmentManager().findFragmentById(R.id.contactDetail_container);
        switch (item.getItemId()) {
            case R.id.editContact:
                fragment.enableEditData(true);
                return true;
            case R.id.saveContact:
                setResult(RESULT_OK, new Intent().putExtra(EXTRA_DATA, new Gson().toJson(fragment.getFormData())));
                finish();
                return true;
            case R.id.deleteContact:
                setResult(RESULT_OK, new Intent().putExtra(EXTRA_DELETE, true));
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
