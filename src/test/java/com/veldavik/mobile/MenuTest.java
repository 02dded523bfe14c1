/*
 * Checks the side menu's rows and the screen each item opens. rows reads every label by asking the
 * list adapter to build that row, using the row itself when it is a TextView and otherwise its
 * menu_label child. tapMenuItem opens the menu and performs an item click on the first row of view
 * type 0 whose label matches. The first test walks the items in order, checking each opened
 * activity's class and fromSideMenu extra, and ends logged out; the second checks that a link row
 * starts a view intent for a backend page.
 */
package com.veldavik.mobile;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;


import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The side menu (PActivity, MenuHelper, PSlideMenuItems, SlideMenuAdapter) and its links. */
public class MenuTest extends AppTest {

    private ListView menuList() {
        return Host.top().findViewById(R.id.menu_listview);
    }

    /** The labels of the menu's rows as they show, section headers included. */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < menuList().getCount(); i++) {
            // Passing null as the recycled view makes the adapter build a fresh row for each
            // position, independent of what is on screen.
            View row = menuList().getAdapter().getView(i, null, menuList());
            rows.add(((TextView) (row instanceof TextView ? row : row.findViewById(R.id.menu_label))).getText().toString());
        }
        return rows;
    }

    /** Taps the screen's menu button, then the menu's item (not a section header) with the given label. */
    private void tapMenuItem(String label) {
        settle();
        tap("Menu");
        assertTrue(menuList().isShown());
        for (int i = 0; i < menuList().getCount(); i++) {
            View row = menuList().getAdapter().getView(i, null, menuList());
            // View type 0 limits the match to items, skipping section headers; Help appears twice
            // in the rows, once as a header and once as an item, and only the item is tapped.
            if (menuList().getAdapter().getItemViewType(i) == 0 && label.equals(rows().get(i))) {
                // The position is passed as the row id as well.
                menuList().performItemClick(row, i, i);
                return;
            }
        }
        throw new AssertionError("no menu item " + label);
    }

    @Test
    public void eachItemOfAParkersMenuOpensItsScreen() {
        signUp();
        tap("Menu");
        // The list ends with two rows whose label text is empty.
        assertEquals(Arrays.asList("Parking", "New session", "Find parking", "Parking history", "Scan ticket", "Gated parking", "Fast pass", "Permits",
                "Pay a citation", "Settings", "Profile", "Payment", "Options", "Wallet", "Family account", "Vehicles", "Links", "Chicago parking rules",
                "Help", "Help", "Chat support", "Report a problem", "FAQ", "Terms and conditions", "Privacy policy", "Log out", "", ""), rows());
        tap("Menu");

        String[][] items = {{"Find parking", "ParkingMapActivity"}, {"New session", "ZoneActivity"}, {"Parking history", "ParkerHistoryActivity"},
                {"Scan ticket", "GatedScanTicketActivity"}, {"Gated parking", "GatedParkingEntryActivity"}, {"Fast pass", "FastPassActivity"},
                {"Permits", "PermitActivity"}, {"Pay a citation", "PayCitationActivity"}, {"Profile", "ProfilePreviewActivity"},
                {"Payment", "CardPreviewActivity"}, {"Options", "OptionsActivity"}, {"Wallet", "ZoneCashAccountListActivity"},
                {"Family account", "FamilyAccountStartActivity"}, {"Vehicles", "VehicleListActivity"}, {"Help", "HelpActivity"},
                {"Chat support", "ChatActivity"}, {"Report a problem", "SendLogReportActivity"}, {"FAQ", "FAQActivity"},
                {"Terms and conditions", "TermsActivity"}, {"Privacy policy", "PrivacyActivity"}, {"Log out", "LoginActivity"}};
        // Each item is tapped from whatever screen the previous one opened, so Log out stays last:
        // it ends the session and lands on the login screen, which the final assertion checks
        // through the logged-in flag.
        for (String[] item : items) {
            tapMenuItem(item[0]);
            Host.step();
            assertEquals(item[0], item[1], Host.top().getClass().getSimpleName());
            // Every item except Log out must open its screen with fromSideMenu set to true.
            assertTrue(item[0], Host.top().getIntent().getBooleanExtra("fromSideMenu", false) || item[0].equals("Log out"));
            if (item[0].equals("Chat support")) {
                // The chat screen opens with a dialog, answered No before the next menu tap.
                tapInDialog("No");
            }
        }
        assertFalse(com.veldavik.mobile.utils.AppData.getBoolean("USER_IS_LOGGED_IN"));
    }

    @Test
    public void linkRowOpensItsPageInTheBrowser() {
        signUp();
        tapMenuItem("Chicago parking rules");
        // The link does not open an app screen; Robolectric records the started intent, which must
        // be a view action on the backend's rules page.
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(backend.baseUrl() + "/pages/rules", view.getDataString());
    }
}
