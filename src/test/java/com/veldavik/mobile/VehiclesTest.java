package com.veldavik.mobile;

import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;

import host.Host;

public class VehiclesTest extends AppTest {

    /** The side-menu item may lie below the fold: the user scrolls the menu to it first. */
    private void menuItem(String label) {
        tap(R.id.menuImageView);
        ListView list = Host.top().findViewById(R.id.menu_listview);
        for (int i = 0; i < list.getCount(); i++) {
            TextView row = list.getAdapter().getView(i, null, list).findViewById(R.id.menu_label);
            if (row != null && label.contentEquals(row.getText())) {
                list.setSelection(i);
            }
        }
        Host.step();
        tapItem(label);
    }

    private void show(String tag) {
        settle();
        System.out.println("### " + tag + " " + screen() + (dialog() != null ? "\nDIALOG " + dialogText() : ""));
    }

    @Test
    public void explore() {
        signUp();
        java.util.concurrent.atomic.AtomicBoolean saved = new java.util.concurrent.atomic.AtomicBoolean();
        com.veldavik.mobile.server.PRestService.saveParkerVehicle(new java.util.HashMap<String, String>() {{
            put("lpn", "OLD123");
            put("state", "IL");
            put("friendlyName", "Old car");
        }}, response -> saved.set(true), response -> { throw new AssertionError(String.valueOf(response)); });
        Host.runUntil(activity -> saved.get(), 30000);
        type(R.id.zoneTextBox, "1001");
        tap("Next");
        await(com.veldavik.mobile.activity.VehicleListActivity.class);
        show("T1");
        tapItem("OLD123 (IL) - Old car");
        show("T2");
        tapInDialog("OK");
        show("T3");
        select(Host.top().findViewById(R.id.typeSpinner), "Car");
        tap("Update vehicle");
        tapInDialog("Yes");
        show("T4");
    }
}
