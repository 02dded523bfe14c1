/*
 * Help screen that shows or hides each support option according to operator settings and routes
 * each button to its flow. Dispute and session-fix explanations lead to parking history; the other
 * buttons open the phone dialer for the help number, chat, the FAQ and the log-report screen. The
 * version label joins a localized prefix with the app version.
 */
package com.veldavik.mobile.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.veldavik.mobile.MobileApp;
import com.veldavik.mobile.R;
import com.veldavik.mobile.slidemenu.PSlideMenuItems;
import com.veldavik.mobile.utils.PhoneNumberUtils;
import com.veldavik.mobile.utils.Router;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.Utils;
import com.veldavik.mobile.utils.ViewUtils;
import com.veldavik.mobile.utils.Whitelabel;

import java.util.HashMap;

public class HelpActivity extends PActivity
{
    // # Life cycle functions ------------------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        setupUI(findViewById(R.id.parent));
        initComponents();
    }

    /**
     * Initializes the component for activity
     */
    private void initComponents()
    {
        setMenuEnabled(true);

        // Dispute and session-fix read named boolean flags through Whitelabel. Call and chat
        // compare integer flags from MobileApp with 1, so any other value hides those buttons.
        findViewById(R.id.disputeTicketView).setVisibility(Whitelabel.getOperatorSettings().isEnabled("disputeticketenabled") ? View.VISIBLE : View.GONE);
        findViewById(R.id.callButtonView).setVisibility(MobileApp.getOperatorSettings().isCallEnabled() == 1 ? View.VISIBLE : View.GONE);
        findViewById(R.id.chatRequestButtonView).setVisibility(MobileApp.getOperatorSettings().isChatEnabled() == 1 ? View.VISIBLE : View.GONE);
        findViewById(R.id.fixSessionView).setVisibility(Whitelabel.getOperatorSettings().isEnabled("sessionfixenabled") ? View.VISIBLE : View.GONE);

        ((TextView) findViewById(R.id.app_version_label)).setText(Strings.get(R.string.ha_version) + " " + Utils.getAppVersion());
    }

    // # Button Click functions -----------------------------------------------------------------------------------

    public void onFixSessionButtonClick(View view)
    {
        // The explanatory alert comes first, and only its callback opens parking history from the
        // root with the PARKING click type. The dispute button reaches the same screen with the
        // same parameter; only the alert text differs.
        ViewUtils.alert(this, Strings.get(R.string.ha_fix_session_process_title), Strings.get(R.string.ha_fix_session_process_message), () -> Router.goFromRoot(ParkerHistoryActivity.class, new HashMap<String, Object>()
        {{
            this.put("clicktype", PSlideMenuItems.ClickType.PARKING);
        }}));
    }

    public void onDisputeTicketButtonClick(View view)
    {
        ViewUtils.alert(this, Strings.get(R.string.ha_dispute_process_title), Strings.get(R.string.ha_dispute_process_message), () -> Router.goFromRoot(ParkerHistoryActivity.class, new HashMap<String, Object>()
        {{
            this.put("clicktype", PSlideMenuItems.ClickType.PARKING);
        }}));
    }

    public void onCallButtonClick(View view)
    {
        callHelpNumber();
    }

    private void callHelpNumber()
    {
        String helpnumber    = MobileApp.getOperatorSettings().getHelpnumber();
        // An empty help number shows the generic API error instead of dialing.
        if(!helpnumber.isEmpty())
        {
            PackageManager packageManager   = getPackageManager();
            // ACTION_DIAL opens the dialer with the number filled in but does not place the call.
            Intent intent                   = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + helpnumber));
            // resolveActivity returns null when no installed app handles dialing. In that case the
            // number is shown in an alert, formatted for the operator's country ISO code.
            if (intent.resolveActivity(packageManager) != null)
            {
                startActivity(intent);
            }
            else
            {
                ViewUtils.alert(this, Strings.get(R.string.ha_call_us), PhoneNumberUtils.formatPhoneNumber(helpnumber, Whitelabel.getOperatorSettings().getString("country_iso_code")));
            }
        }
        else
        {
            ViewUtils.showApiErrorMessage();
        }
    }

    public void onChatRequestClick(View v)
    {
        // Both the chat and log-report screens receive fromHelpActivity=true.
        Router.go(ChatActivity.class, new HashMap<String, Object>(){{this.put("fromHelpActivity", true);}});
    }

    public void onFAQButtonClick(View view)
    {
        Router.go(FAQActivity.class);
    }

    public void onBugClick(View v)
    {
        Router.go(SendLogReportActivity.class, new HashMap<String, Object>(){{put("fromHelpActivity", true);}});
    }
}
