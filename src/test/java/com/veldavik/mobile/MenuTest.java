package com.veldavik.mobile;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import host.Host;

public class MenuTest extends AppTest {

    private void show(String tag) {
        settle();
        System.out.println("### " + tag + " " + screen() + (dialog() != null ? "\nDIALOG " + dialogText() : ""));
    }

    private java.util.List<String> labels() {
        ListView menu = Host.top().findViewById(R.id.menu_listview);
        java.util.List<String> out = new java.util.ArrayList<>();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            View row = menu.getAdapter().getView(i, null, menu);
            TextView text = row instanceof TextView ? (TextView) row : row.findViewById(R.id.menu_label);
            out.add(text.getText().toString());
        }
        return out;
    }

    private void tapMenu(String label) {
        View button = Host.top().findViewById(R.id.menuImageView);
        if (button == null || !button.isShown()) button = Host.top().findViewById(R.id.menuButton);
        button.performClick();
        Host.step();
        ListView menu = Host.top().findViewById(R.id.menu_listview);
        int i = labels().indexOf(label);
        menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, i);
        Host.step();
    }

    @Test
    public void explore() {
        signUp();
        System.out.println("### MENU " + labels());
        for (String item : labels()) {
            if (item.startsWith("SECTION") || item.isEmpty() || item.equals("Log out")) continue;
            try {
                tapMenu(item);
                show("ITEM " + item);
                if (dialog() != null) { try { tapInDialog("No"); } catch (Throwable t) {} show("after dialog"); }
            } catch (Throwable t) {
                System.out.println("### FAIL " + item + " " + t);
                t.printStackTrace(System.out);
            }
        }
    }
}
