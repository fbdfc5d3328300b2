/*
 * Supplies the rows of a navigation drawer list. It builds a flat list of entries, some of them
 * divider rows, from the stored account data and per-item preferences, and getView inflates either
 * a divider layout or an item layout for each position. Whether the premium period is still
 * running decides the list: without it most entries are shown, and with it an entry appears only
 * when its custom setting is on. The list is built in the constructor and rebuilt by refreshMenu,
 * which also tells the attached list to redraw.
 */
package com.meldenex.coloreal.android;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meldenex.coloreal.R;
import com.meldenex.common.model.AccountData;

import java.util.ArrayList;
import java.util.List;

public class DrawerMenuAdapter extends BaseAdapter
{
    /**
     * View type codes returned by getItemViewType. They must stay in the range 0 to
     * getViewTypeCount() - 1, which is why there are exactly two and the count returns 2.
     */
    private static final int TYPE_DIVIDER = 0;
    private static final int TYPE_ITEM = 1;

    /**
     * Identifies each entry. Divider marks separator rows, which getView draws with the divider
     * layout and no text or icon.
     */
    public enum MenuItem {MyColoreal, Selectors, MyContacts, News, BecomePro, Settings, Feedback, Logout, Divider}
    /**
     * Replaced as a whole by refreshMenu. Positions passed to getItem and getView index straight
     * into this list.
     */
    private List<DrawerMenuItem> drawerMenuItems;
    private Context context;

    public DrawerMenuAdapter(Context context) {
        this.context = context;
        drawerMenuItems = getMenuItems();
    }

    /**
     * One drawer entry: a label, an icon resource and its MenuItem kind. Divider entries are
     * created with a null label and drawable 0, and only the item branch of getView reads these
     * fields, so dividers never use them.
     */
    public static class DrawerMenuItem {
        private String name;
        private int drawable;
        private MenuItem menuItem;

        public DrawerMenuItem(String name, MenuItem menuItem, int drawable) {
            this.name = name;
            this.menuItem = menuItem;
            this.drawable = drawable;
        }

        public String GetName() {
            return name;
        }

        public int GetDrawable() {
            return drawable;
        }

        public MenuItem getMenuItem() {
            return menuItem;
        }
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getCount() {
        return drawerMenuItems.size();
    }

    public Object getItem(int position) {
        return drawerMenuItems.get(position);
    }

    /**
     * Uses the position as the id, so ids shift whenever refreshMenu changes which entries are
     * present.
     */
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        DrawerMenuItem item = (DrawerMenuItem) getItem(position);
        // Only the kind decides the view type, so every Divider entry shares one layout and all
        // other entries share the item layout.
        return item.menuItem == MenuItem.Divider ? TYPE_DIVIDER : TYPE_ITEM;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        View view;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        switch (type) {
            case TYPE_DIVIDER:
                view = inflater.inflate(R.layout.drawer_list_divider, parent, false);
                // The first divider spans the full width
                if (position == 1) {
                    // The check goes by index, not by counting dividers. When the MyColoreal entry
                    // leads the list, its divider sits at index 1 and gets a full-width line
                    // because the right margin is dropped.
                    View separatorLine = view.findViewById(R.id.separator_line);
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) separatorLine.getLayoutParams();
                    params.rightMargin = 0;
                    separatorLine.setLayoutParams(params);
                }
                break;
            default:
                view = inflater.inflate(R.layout.drawer_list_item, parent, false);
                TextView view_name = view.findViewById(R.id.drawer_list_tem_text);
                view_name.setText(drawerMenuItems.get(position).GetName());
                // Per-kind extras: BecomePro gets its own text colour, and MyColoreal fills the
                // secondary line with the stored user login.
                switch (drawerMenuItems.get(position).getMenuItem()) {
                    case BecomePro:
                        view_name.setTextColor(ContextCompat.getColor(context, R.color.colorBecomePro));
                        break;
                    case MyColoreal:
                        TextView textView_email = view.findViewById(R.id.drawer_list_tem_email);
                        textView_email.setText(App.get(context).getAppSettings().getUserLogin());
                        break;
                }

                // The secondary line shows only on the MyColoreal row and only while a user is
                // logged in. Every other row hides it, and so does MyColoreal when logged out,
                // even though its text may have been set above.
                view.findViewById(R.id.drawer_list_tem_email).
                        setVisibility(drawerMenuItems.get(position).getMenuItem() == MenuItem.MyColoreal
                                && App.get(context).getAppSettings().isUserLoggedIn() ? View.VISIBLE : View.GONE);

                ((ImageView) view.findViewById(R.id.imageView_menuIcon)).setImageResource(drawerMenuItems.get(position).GetDrawable());

                // The badge view is null-checked in each branch, so an item layout without a badge
                // still renders.
                TextView textView_badge = view.findViewById(R.id.textView_badge);
                if (drawerMenuItems.get(position).getMenuItem() == MenuItem.News) {
                    int newsCount = App.get(context).getPrefs().getCountOfViewedNews();
                    List<Long> badges = App.get(context).getPrefs().getBadges();

                    // The badge shows getCountOfViewedNews minus the number of stored badges. For
                    // example, a count of 5 with 3 badges shows 2, and with no badge list it shows
                    // 5. A count of 0, or one equal to the list size, hides the badge.
                    if (newsCount > 0 && (badges == null || newsCount != badges.size())) {
                        if (textView_badge != null) {
                            if (badges != null) {
                                textView_badge.setText(String.format("%s", newsCount - badges.size()));
                            } else {
                                textView_badge.setText(String.format("%s", newsCount));
                            }
                            textView_badge.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (textView_badge != null) {
                            textView_badge.setVisibility(View.GONE);
                        }
                    }
                }
                else {
                    if (textView_badge != null) {
                        textView_badge.setVisibility(View.GONE);
                    }
                }

                break;
        }
        return view;
    }

    /**
     * Re-reads account data and preferences so that a change in premium status or custom settings
     * changes which entries appear, then notifies the list to redraw.
     */
    public void refreshMenu() {
        drawerMenuItems = getMenuItems();
        notifyDataSetChanged();
    }

    private List<DrawerMenuItem> getMenuItems() {
        AccountData accountData = App.get(context).getPrefs().getAccountData();
        // Premium counts as active only while premiumAccountUntil is later than
        // System.currentTimeMillis(). Missing account data or a missing end time counts as not
        // paid.
        boolean paymentDone = accountData != null
                && accountData.premiumAccountUntil != null
                && accountData.premiumAccountUntil > System.currentTimeMillis();

        List<DrawerMenuItem> items = new ArrayList<>();

        // MyColoreal and its divider appear when premium is not active or when its custom setting
        // is on. The same test guards Selectors, MyContacts, News and Feedback below.
        if ((!"white".equals("spandex")) && (!paymentDone || Prefs.get(context).getCustomSettingsItem(MenuItem.MyColoreal))) {
            items.add(new DrawerMenuItem(
                    context.getString(R.string.menuMyPromoColors),
                    MenuItem.MyColoreal,
                    R.drawable.mycoloreal
            ));

            items.add(new DrawerMenuItem(null, MenuItem.Divider, 0));
        }

        // Set by either Selectors or MyContacts, so one divider follows the pair when at least one
        // of them is added, and none when both are left out.
        boolean isSelectorsAdded = false;
        if (!paymentDone || Prefs.get(context).getCustomSettingsItem(MenuItem.Selectors)) {
            isSelectorsAdded = true;
            items.add(new DrawerMenuItem(
                    context.getString("white".equals("spandex") ? R.string.colorBooks : R.string.menuSwatches),
                    MenuItem.Selectors,
                    R.drawable.selectors
            ));
        }

        if (!paymentDone || Prefs.get(context).getCustomSettingsItem(MenuItem.MyContacts)) {
            isSelectorsAdded = true;
            items.add(new DrawerMenuItem(
                    context.getString(R.string.menuMyContacts),
                    MenuItem.MyContacts,
                    R.drawable.mycontacts
            ));
        }

        if (isSelectorsAdded) {
            items.add(new DrawerMenuItem(null, MenuItem.Divider, 0));
        }

        if (!paymentDone || Prefs.get(context).getCustomSettingsItem(MenuItem.News)) {
            items.add(new DrawerMenuItem(
                    context.getString(R.string.leftViewNews),
                    MenuItem.News,
                    R.drawable.news
            ));

            items.add(new DrawerMenuItem(null, MenuItem.Divider, 0));
        }

        // BecomePro is stricter than the other entries: premium must be inactive, its custom
        // setting must be on, and Prefs must hold no account data at all.
        if (!paymentDone && Prefs.get(context).getCustomSettingsItem(MenuItem.BecomePro)
                && Prefs.get(context).getAccountData() == null) {
            items.add(new DrawerMenuItem(
                    context.getString(R.string.menuBecomePro),
                    MenuItem.BecomePro,
                    R.drawable.becomepro
            ));

            items.add(new DrawerMenuItem(null, MenuItem.Divider, 0));
        }

        // Settings has no condition, so the list always contains at least this entry.
        items.add(new DrawerMenuItem(
                context.getString(R.string.menuSettings),
                MenuItem.Settings,
                R.drawable.settings
        ));

        if (!paymentDone || Prefs.get(context).getCustomSettingsItem(MenuItem.Feedback)) {
            items.add(new DrawerMenuItem(
                    context.getString(R.string.leftSceneSendFeedback),
                    MenuItem.Feedback,
                    R.drawable.feedback
            ));
        }

        if ("white".equals("spandex")) {
            items.add(new DrawerMenuItem(
                    context.getString(R.string.settingsLogOut),
                    MenuItem.Logout,
                    R.drawable.power
            ));
        }

        return items;
    }
}
