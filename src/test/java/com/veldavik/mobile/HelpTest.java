/*
 * Exercises the help area and the pages reached from it: the list of help options, call support
 * with and without a phone dialer, a support chat driven from the agent side through the backend's
 * HTTP endpoint, a chat that expires, leaving a chat through the side menu, the field checks on
 * the problem report form, and the FAQ, terms and privacy web pages. Help is opened by walking the
 * side menu's adapter rows. Every test signs up first; the agent's messages are addressed to the
 * PARKER_ID value read from AppData.
 */
package com.veldavik.mobile;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.veldavik.mobile.activity.ChatActivity;
import com.veldavik.mobile.activity.FAQActivity;
import com.veldavik.mobile.activity.HelpActivity;
import com.veldavik.mobile.activity.ParkerHistoryActivity;
import com.veldavik.mobile.activity.PrivacyActivity;
import com.veldavik.mobile.activity.SendLogReportActivity;
import com.veldavik.mobile.activity.TermsActivity;
import com.veldavik.mobile.utils.AppData;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The help screen, call support, chat with support, problem reports, FAQ/terms/privacy pages. */
public class HelpTest extends AppTest {

    /** Opens the side menu and taps its Help item (the Help section's header shows the same word). */
    private void openHelp() {
        // Only rows of view type 0 are compared, so the header row with the same word is skipped.
        // Each row is built from the adapter because the ListView may not have laid out every
        // child.
        tap(R.id.menuImageView);
        ListView menu = Host.top().findViewById(R.id.menu_listview);
        for (int i = 0; i < menu.getCount(); i++) {
            View row = menu.getAdapter().getView(i, null, menu);
            if (menu.getAdapter().getItemViewType(i) == 0 && "Help".contentEquals(((TextView) row.findViewById(R.id.menu_label)).getText())) {
                // Runs the list's item click for the matching row. Host.step runs before await
                // checks that HelpActivity is on top, and the loop stops at the first match.
                menu.performItemClick(row, i, i);
                Host.step();
                break;
            }
        }
        await(HelpActivity.class);
    }

    /** The support agent's console: publishes a message on the chat support channel. */
    private void agent(String publishType, String message) throws Exception {
        // Posts straight to the backend's agent endpoint for the chicago_chatsupport channel, with
        // no proxy.
        HttpURLConnection post = (HttpURLConnection) new URL(backend.baseUrl() + "/agent/publish?channel=chicago_chatsupport").openConnection(Proxy.NO_PROXY);
        post.setDoOutput(true);
        // The JSON body is built by joining strings, so publishType and message must contain no
        // double quote or backslash. PARKER_ID is read at call time, so this is only called after
        // sign-up.
        post.getOutputStream().write(("{\"publish_type\":\"" + publishType + "\",\"message\":\"" + message
                + "\",\"to_user_id\":\"" + AppData.getString("PARKER_ID") + "\",\"to_user_type\":\"user\"}").getBytes(StandardCharsets.UTF_8));
        // Any status other than 200 fails the test here, not later as a dialog that never appears.
        assertEquals(200, post.getResponseCode());
    }

    private void startChat() throws Exception {
        signUp();
        openHelp();
        tap("Chat with support");
        await(ChatActivity.class);
        acceptChat();
    }

    /** The parker asks for a chat and the agent accepts it. */
    private void acceptChat() throws Exception {
        // The dialogs come in a fixed order: the question, then the wait notice, and only after
        // the agent's chat_accepted event the connected notice.
        awaitDialog("Do you want to chat with a support agent?");
        tapInDialog("Yes");
        awaitDialog("Please wait while we connect you to a support agent.");
        agent("chat_accepted", "");
        awaitDialog("You are now chatting with a support agent.");
        tapInDialog("OK");
    }

    @Test
    public void helpScreenOffersTheEnabledOptionsAndFixSessionOpensHistory() {
        signUp();
        openHelp();
        // Option order and the version line are matched as one block, so adding, removing or
        // reordering a help option breaks this assertion.
        assertTrue(screen(), screen().contains("Fix a parking session\n  [button] Dispute a ticket\n  [button] Call us\n  [button] Chat with support\n"
                + "  [button] Frequently asked questions\n  [button] Report a problem\n  Version 7.1.2"));
        tap("Fix a parking session");
        assertTrue(dialogText().contains("Choose the parking session you want to fix from your parking history."));
        tapInDialog("OK");
        await(ParkerHistoryActivity.class);
    }

    @Test
    public void callSupportDialsTheHelpNumberOrShowsItWithoutADialer() {
        signUp();
        openHelp();
        tap("Call us");
        // With no activity able to dial, Call us only shows the number in a dialog.
        assertEquals("Call us\n1 (312) 555-0100\nOK\n", dialogText());
        tapInDialog("OK");

        ComponentName dialer = new ComponentName("com.android.dialer", "com.android.dialer.Dial");
        IntentFilter dial = new IntentFilter(Intent.ACTION_DIAL);
        dial.addCategory(Intent.CATEGORY_DEFAULT);
        dial.addDataScheme("tel");
        // Registers a dialer activity whose filter takes ACTION_DIAL with a tel: URI in the
        // default category, so the same button now resolves to an activity and starts it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(dialer);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(dialer, dial);
        Host.top().findViewById(R.id.callButtonView).performClick();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, started.getAction());
        // The number shown as 1 (312) 555-0100 is dialled as tel:+13125550100: digits only, with a
        // plus before the country code.
        assertEquals("tel:+13125550100", started.getDataString());
    }

    @Test
    public void chatWithAnAgentUntilTheAgentEndsIt() throws Exception {
        startChat();
        type(R.id.messageTextField, "My meter is broken");
        tap("Send");
        assertTrue(screen(), screen().contains("My meter is broken"));
        agent("chat_message", "We will send someone");
        // Agent messages arrive asynchronously, so the screen is polled for up to 30 seconds
        // rather than read once.
        Host.runUntil(activity -> screen().contains("We will send someone"), 30000);
        agent("chat_end", "");
        // An agent's chat_end closes the chat, and OK on its dialog leads to ZoneActivity.
        assertEquals("The chat has ended.\nThe support agent has closed the chat.\nOK\n", awaitDialog("closed"));
        tapInDialog("OK");
        await(com.veldavik.mobile.activity.ZoneActivity.class);
    }

    @Test
    public void quietChatExpiresAndItsTranscriptIsEmailedToSupport() throws Exception {
        startChat();
        type(R.id.messageTextField, "Is anyone there?");
        tap("Send");
        // Waits until the field no longer holds the text, so the send has gone through before the
        // clock is advanced.
        Host.runUntil(activity -> !text(R.id.messageTextField).equals("Is anyone there?"), 30000);
        // Skips 300 seconds of main looper time with no reply; that is enough here for the expiry
        // dialog to appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(300));
        assertTrue(awaitDialog("Chat expired").contains("This chat session has expired. A copy of the conversation was sent to support."));
    }

    @Test
    public void leavingAChatByTheMenuAsksToEndItFirst() throws Exception {
        signUp();
        menu("Chat support");
        acceptChat();
        tap(R.id.menuImageView);
        tapItem("Report a problem");
        // During a chat, leaving through the menu first asks to end it. No keeps ChatActivity on
        // top, while Yes goes on to the report screen.
        assertEquals("End chat\nDo you want to end this chat?\nNo\nYes\n", dialogText());
        tapInDialog("No");
        assertTrue(Host.top() instanceof ChatActivity);
        tap(R.id.menuImageView);
        tapItem("Report a problem");
        tapInDialog("Yes");
        await(SendLogReportActivity.class);
    }

    @Test
    public void problemReportChecksItsFieldsThenUploadsTheLogs() {
        signUp();
        menu("Report a problem");
        await(SendLogReportActivity.class);
        tap("Send report");
        assertEquals("Email address required\nPlease enter your email address.\nOK\n", dialogText());
        tapInDialog("OK");
        // Fields are checked in the order email present, email form, description. An address with
        // no dot after the @ is refused, and the full address moves on to the description check.
        type(R.id.emailAddressInput, "ann@example");
        tap("Send report");
        assertEquals("Invalid email address\nPlease enter a valid email address.\nOK\n", dialogText());
        tapInDialog("OK");
        type(R.id.emailAddressInput, "ann@example.com");
        tap("Send report");
        assertEquals("Description required\nPlease describe the problem.\nOK\n", dialogText());
        tapInDialog("OK");
        type(R.id.commentsText, "The map froze");
        tap("Send report");
        assertEquals("Report sent\nThank you. Your report has been sent.\nOK\n", awaitDialog("Report sent"));
        // A successful send also empties the comments field.
        assertEquals("", text(R.id.commentsText));
    }

    @Test
    public void faqTermsAndPrivacyShowTheOperatorsPages() {
        signUp();
        String[] labels = {"FAQ", "Terms and conditions", "Privacy policy"};
        Class<?>[] screens = {FAQActivity.class, TermsActivity.class, PrivacyActivity.class};
        // Terms and privacy share termsWebView; the four arrays line up by index.
        int[] webViews = {R.id.faqWebView, R.id.termsWebView, R.id.termsWebView};
        String[] pages = {"/pages/faq", "/pages/terms", "/pages/privacy"};
        for (int i = 0; i < labels.length; i++) {
            menu(labels[i]);
            assertTrue(screens[i].isInstance(Host.top()));
            // Each page opened from the menu loads the backend base URL plus its path and shows
            // the menu icon.
            assertEquals(backend.baseUrl() + pages[i], shadowOf((android.webkit.WebView) Host.top().findViewById(webViews[i])).getLastLoadedUrl());
            assertTrue(Host.top().findViewById(R.id.menuImageView).isShown());
            browse(webViews[i]);
            // Browsing each page must leave no dialog open.
            assertTrue(dialog() == null);
        }
        // Reached from Help instead of the menu, the FAQ page shows a back button and hides the
        // menu icon.
        openHelp();
        tap("Frequently asked questions");
        await(FAQActivity.class);
        assertTrue(Host.top().findViewById(R.id.backButton).isShown());
        assertFalse(Host.top().findViewById(R.id.menuImageView).isShown());
    }
}
