/*
 * Shows one distributor's contact details in a form with four text fields and a favourite
 * checkbox. newInstance serialises the distributor to JSON in the arguments, onCreate parses it
 * back into the distributor field, and onCreateView binds the views and fills them through
 * setFormData. A given distributor is shown read-only, while no distributor gives an empty,
 * editable form. Callers can switch editing with enableEditData and read the current entries with
 * getFormData, but only after the views exist.
 */
package com.meldenex.coloreal.android.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import com.google.gson.Gson;
import com.meldenex.coloreal.R;
import com.meldenex.common.model.DistributorData;

public class ContactDetailFragment extends Fragment {

    /**
     * Argument key whose value is the distributor as a Gson JSON string.
     */
    private static final String EXTRA_DISTRIBUTOR = "com.meldenex.coloreal.android.fragments.ContactDetailFragment.EXTRA_DISTRIBUTOR";

    private DistributorData distributor;

    private EditText editText_company;
    private EditText editText_name;
    private EditText editText_email;
    private EditText editText_phone;

    private CheckBox checkBox_favourite;

    /**
     * With a null distributor no arguments are set, so onCreate leaves distributor null and the
     * form opens empty and editable.
     */
    public static ContactDetailFragment newInstance(DistributorData distributor) {
        ContactDetailFragment fragment = new ContactDetailFragment();
        if (distributor != null) {
            Bundle args = new Bundle();
            Gson gson = new Gson();
            args.putString(EXTRA_DISTRIBUTOR, gson.toJson(distributor));
            fragment.setArguments(args);

            fragment.setHasOptionsMenu(false);
        }
        return fragment;
    }

    public ContactDetailFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Parses only when the key is present, so a fragment built from a null distributor or the
        // bare constructor keeps distributor null.
        if (getArguments() != null && getArguments().containsKey(EXTRA_DISTRIBUTOR)) {
            Gson gson = new Gson();
            distributor = gson.fromJson(getArguments().getString(EXTRA_DISTRIBUTOR), DistributorData.class);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_detail_contact, container, false);

        editText_company = v.findViewById(R.id.editText_company);
        editText_name = v.findViewById(R.id.editText_name);
        editText_email = v.findViewById(R.id.editText_email);
        editText_phone = v.findViewById(R.id.editText_phone);

        checkBox_favourite = v.findViewById(R.id.checkBox_favourite);

        // Runs after the views are bound because setFormData writes into them.
        setFormData(distributor);

        return v;
    }

    public void enableEditData(boolean enable) {
        editText_company.setEnabled(enable);
        editText_name.setEnabled(enable);
        editText_email.setEnabled(enable);
        editText_phone.setEnabled(enable);

        checkBox_favourite.setEnabled(enable);
    }

    /**
     * Needs the views to exist.
     */
    public DistributorData getFormData() {
        // Builds a new object from the current field text; note that the constructor takes the
        // name before the company.
        DistributorData data = new DistributorData(editText_name.getText().toString(), editText_company.getText().toString(), editText_email.getText().toString(), editText_phone.getText().toString());
        data.isFavourite = checkBox_favourite.isChecked();
        return data;
    }

    public void setFormData(DistributorData distributor) {
        editText_company.setText((distributor != null ? distributor.company : ""));
        editText_name.setText((distributor != null ? distributor.name : ""));
        editText_email.setText((distributor != null ? distributor.email : ""));
        editText_phone.setText((distributor != null ? distributor.telephone : ""));

        checkBox_favourite.setChecked(distributor != null && distributor.isFavourite);

        // Disables the inputs for an existing distributor and enables them for an empty form.
        enableEditData(distributor == null);
    }
}
