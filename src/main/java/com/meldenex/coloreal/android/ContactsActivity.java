/*
 * Shows the distributor contacts stored in the local database as a list and opens a detail screen
 * to add, edit or delete one. The tapped row position, or -1 for a new contact, is kept in the
 * adapter as the selected index before the detail screen starts. When it returns, the result
 * carries either the edited contact as Gson JSON or a delete flag, and that change is applied at
 * the selected index. After each change, all stored distributors are replaced with the adapter's
 * list, the list is sent to the server asynchronously, and it is reloaded from the database.
 */
package com.meldenex.coloreal.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.meldenex.coloreal.R;
import com.meldenex.common.api.Api;
import com.meldenex.common.api.model.requests.AccountsPutDistributorsRequest;
import com.meldenex.common.model.DistributorData;
import com.meldenex.common.model.dao.DistributorDao;

import java.util.List;

public class ContactsActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

  /**
   * Request code that lets onActivityResult match results from the detail screen started in
   * openContact; results with any other code are ignored.
   */
  private final int REQUEST_EDIT = 294;
  private ContactAdapter adapter;
  private ListView listView_menu;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_contacts);

    setSupportActionBar(findViewById(R.id.toolBar));
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    listView_menu = findViewById(R.id.listView_menu);

    List<DistributorData> list = App.get(this).getDao().getDistributorDao().getDistributorsForDistributorId(null);
    // The adapter keeps this same list object in its objects field and edits it in place through
    // setItem and remove.
    adapter = new ContactAdapter(this, list);
    listView_menu.setAdapter(adapter);
    listView_menu.setOnItemClickListener(this);
  }

  /**
   * An index of -1 sends no contact extra, so the detail screen opens empty, and the selected
   * index -1 later makes setItem append rather than replace.
   */
  private void openContact(int index) {
    DistributorData contact;
    if (index == -1) {
      contact = null;
    } else {
      contact = adapter.getItem(index);
    }
    // This must be set before the detail screen starts, because onActivityResult uses it to decide
    // which row to replace or remove.
    adapter.setSelectedIndex(index);

    Intent intent = new Intent(this, ContactDetailActivity.class);
    if (contact != null) {
      String json_data = new Gson().toJson(contact);
      intent.putExtra(ContactDetailActivity.EXTRA_DATA, json_data);
    }
    startActivityForResult(intent, REQUEST_EDIT);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // A cancelled result or a result without data leaves the list untouched.
    if (requestCode == REQUEST_EDIT && resultCode == RESULT_OK && data != null) {


      // The edit extra is checked first, so if a result carried both extras the delete would not
      // run.
      if (data.hasExtra(ContactDetailActivity.EXTRA_DATA)) {
        String json = data.getStringExtra(ContactDetailActivity.EXTRA_DATA);
        adapter.setItem(new Gson().fromJson(json, DistributorData.class));
        updateServerData();
      } else if (data.hasExtra(ContactDetailActivity.EXTRA_DELETE)) {
        adapter.remove();
        updateServerData();
      }
    }
  }

  /**
   * The whole distributor table is rewritten from the adapter list and the full list is pushed to
   * the server. The list is then reloaded, so the adapter shows what was actually stored.
   */
  private void updateServerData() {
    App app = App.get(this);
    DistributorDao dao = app.getDao().getDistributorDao();
    dao.removeDistributors();
    dao.saveDistributors(adapter.objects, false);
    new Api().sendAsync(new AccountsPutDistributorsRequest(app.getSessionManager().getId(), adapter.objects, app.getAppSettings()), true, null);
    // setList swaps the adapter's list reference, so later setItem and remove calls work on the
    // reloaded list.
    adapter.setList(dao.getDistributorsForDistributorId(null));
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    openContact(position);
  }

  @Override
  public boolean onSupportNavigateUp() {
    onBackPressed();
    return super.onSupportNavigateUp();
  }

  public void onButtonAddContactClick(View view) {
    openContact(-1);
  }

  /**
   * getItem and getCount read the objects field instead of ArrayAdapter's own storage, so
   * replacing objects through setList changes what is shown; selectedIndex both highlights a row
   * and is the target of setItem and remove.
   */
  private class ContactAdapter extends ArrayAdapter<DistributorData> {
    List<DistributorData> objects = null;
    int selectedIndex = -1;

    public ContactAdapter(Context context, List<DistributorData> objects) {
      super(context, R.layout.item_contact_menu, R.id.textView_contactName, objects);
      this.objects = objects;
    }

    public void setList(List<DistributorData> list) {
      objects = list;
      notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      // Only a new row is inflated by ArrayAdapter; recycled rows are reused as they are, and
      // their Holder is cached in the view tag.
      if (convertView == null) {
        convertView = super.getView(position, convertView, parent);
      }
      Holder holder = (Holder) convertView.getTag();
      if (holder == null) {
        holder = new Holder(convertView);
      }

      // The background is set for every row, not only the selected one, so a recycled row that was
      // highlighted is reset to the normal color.
      int bgColor = selectedIndex == position? R.color.menu_item_color_selected : R.color.menu_item_color_normal;
      holder.layout_menuItem.setBackgroundColor(getResources().getColor(bgColor));
      holder.textView_contactCompany.setText(getItem(position).company);
      holder.textView_contactName.setText(getItem(position).name);
      convertView.setTag(holder);
      return convertView;
    }

    @Override
    public DistributorData getItem(int position) {
      return objects.get(position);
    }

    @Override
    public int getCount() {
      return objects.size();
    }

    public void setSelectedIndex(int selectedIndex) {
      this.selectedIndex = selectedIndex;
      notifyDataSetChanged();
    }

    public int getSelectedIndex() {
      return selectedIndex;
    }

    /**
     * A null result is ignored; with no selection the contact is appended, otherwise it replaces
     * the selected row. The selection is then found again with indexOf, so a contact appended to a
     * list of 3 becomes selected at index 3.
     */
    public void setItem(DistributorData one) {
      if (one == null) return;

      if (selectedIndex == -1) {
        objects.add(one);
      } else {
        objects.set(selectedIndex, one);
      }

      selectedIndex = objects.indexOf(one);
      updateServerData();
      notifyDataSetChanged();
    }

    /**
     * Does nothing without a selection; after removing, it clears the selection so the next
     * setItem appends.
     */
    public void remove() {
      if (selectedIndex == -1) return;
      objects.remove(selectedIndex);
      selectedIndex = -1;
      updateServerData();
      notifyDataSetChanged();
    }

    private class Holder {
      TextView textView_contactCompany, textView_contactName;
      ViewGroup layout_menuItem;

      Holder(View view) {
        textView_contactCompany = view.findViewById(R.id.textView_contactCompany);
        textView_contactName = view.findViewById(R.id.textView_contactName);
        layout_menuItem = view.findViewById(R.id.layout_menuItem);
      }
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The toolbar home arrow goes back; every other item is still reported as handled.
    switch (item.getItemId()){
      case android.R.id.home:
        this.onBackPressed();
        return true;
    }
    return true;
  }
}
