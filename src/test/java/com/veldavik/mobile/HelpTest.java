package com.veldavik.mobile;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.veldavik.mobile.utils.AppData;

import org.junit.Test;

import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import host.Host;

public class HelpTest extends AppTest {

    private void show(String tag) {
        settle();
        System.out.println("### " + tag + " " + screen() + (dialog() != null ? "\nDIALOG " + dialogText() : ""));
    }

    private void tapMenu(String label) {
        View button = Host.top().findViewById(R.id.menuImageView);
        if (button == null || !button.isShown()) button = Host.top().findViewById(R.id.menuButton);
        button.performClick();
        Host.step();
        ListView menu = Host.top().findViewById(R.id.menu_listview);
        for (int i = 0; i < menu.getCount(); i++) {
            View row = menu.getAdapter().getView(i, null, menu);
            if (menu.getAdapter().getItemViewType(i) == 0 && label.contentEquals(((TextView) row.findViewById(R.id.menu_label)).getText())) {
                menu.performItemClick(row, i, i);
                Host.step();
                return;
            }
        }
        throw new AssertionError("no menu item " + label);
    }

    private void agent(String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(backend.baseUrl() + "/agent/publish?channel=chicago_chatsupport").openConnection(Proxy.NO_PROXY);
        c.setDoOutput(true);
        c.setRequestMethod("POST");
        c.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        System.out.println("### agent " + c.getResponseCode());
        c.disconnect();
    }

    @Test
    public void explore() throws Exception {
        signUp();
        tapMenu("Help");
        show("HELP");
        tap("Chat with support");
        show("CHAT");
        tapInDialog("Yes");
        show("CHAT2");
        show("CHAT3");
        String id = AppData.getString("PARKER_ID");
        agent("{\"publish_type\":\"chat_accepted\",\"to_user_id\":\"" + id + "\",\"to_user_type\":\"user\"}");
        Host.runUntil(a -> dialog() != null && dialogText().contains("Connected"), 30000);
        show("CHAT4");
        tapInDialog("OK");
        type(R.id.messageTextField, "My meter is broken");
        tap("Send");
        show("CHAT5");
        agent("{\"publish_type\":\"chat_message\",\"message\":\"We will look\",\"to_user_id\":\"" + id + "\",\"to_user_type\":\"user\"}");
        Host.runUntil(a -> screen().contains("We will look"), 30000);
        show("CHAT6");
        agent("{\"publish_type\":\"chat_end\",\"to_user_id\":\"" + id + "\",\"to_user_type\":\"user\"}");
        Host.runUntil(a -> dialog() != null && dialogText().contains("closed"), 30000);
        show("CHAT7");
    }

    @Test
    public void explore2() throws Exception {
        signUp();
        tapMenu("Help");
        View call = Host.top().findViewById(R.id.callButtonView);
        call.performClick();
        System.out.println("### CALL next=" + org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        show("CALL");
        android.content.ComponentName dialer = new android.content.ComponentName("com.android.dialer", "com.android.dialer.Dial");
        android.content.IntentFilter filter = new android.content.IntentFilter(android.content.Intent.ACTION_DIAL);
        filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("tel");
        org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(dialer);
        org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(dialer, filter);
        tapInDialog("OK");
        call.performClick();
        System.out.println("### CALL2 next=" + org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        Host.step();
        tap("Fix a parking session");
        show("FIX");
        tapInDialog("OK");
        show("FIX2");
        tapMenu("Report a problem");
        show("REPORT");
        tap("Send report");
        show("R1");
        tapInDialog("OK");
        type(R.id.emailAddressInput, "nobody");
        tap("Send report");
        show("R2");
        tapInDialog("OK");
        type(R.id.emailAddressInput, "ann@example.com");
        tap("Send report");
        show("R3");
        tapInDialog("OK");
        type(R.id.commentsText, "The map froze");
        tap("Send report");
        Host.runUntil(a -> dialog() != null && dialogText().contains("sent"), 30000);
        show("R4");
        tapMenu("Help");
        tap("Frequently asked questions");
        show("FAQ");
        android.webkit.WebView web = Host.top().findViewById(R.id.faqWebView);
        System.out.println("### FAQ url=" + org.robolectric.Shadows.shadowOf(web).getLastLoadedUrl());
        System.out.println("### client " + org.robolectric.Shadows.shadowOf(web).getWebViewClient() + " dlg " + dialog());
        java.lang.reflect.Field f = com.veldavik.mobile.activity.PActivity.class.getDeclaredField("spinner"); f.setAccessible(true);
        System.out.println("### spinner " + f.get(Host.top()) + " top " + Host.top() + " web " + web.getContext());
        org.robolectric.Shadows.shadowOf(web).getWebViewClient().onPageFinished(web, "x");
        System.out.println("### spinner " + f.get(Host.top()));
        System.out.println("### client " + org.robolectric.Shadows.shadowOf(web).getWebViewClient() + " dlg " + dialog());
        show("FAQ2");
    }
}
