package com.veldavik.mobile;

import com.veldavik.mobile.activity.LoginActivity;
import com.veldavik.mobile.activity.ZoneActivity;
import com.veldavik.mobile.utils.AppData;

import org.junit.Test;

import host.Host;

public class FamilyTest extends AppTest {

    private void show(String tag) {
        settle();
        System.out.println("### " + tag + " " + screen() + (dialog() != null ? "\nDIALOG " + dialogText() : ""));
    }

    private void buyWallet() {
        menu("Fast pass");
        settle();
        tap("Set up wallet");
        settle();
        tap("Continue");
        settle();
        tap(R.id.ccButton);
        addCard("4111111111111111");
        tapInDialog("OK");
        settle();
    }

    /** Another phone: a new install. */
    private void otherPhone() {
        AppData.clear();
        Host.pointAppAtBackend();
    }

    /** A parker who has an account logs in on a new install. */
    private void logIn(String phone) {
        otherPhone();
        launch();
        await(com.veldavik.mobile.activity.CountrySelectionActivity.class);
        settle();
        tap("Continue");
        await(com.veldavik.mobile.activity.WelcomeActivity.class);
        tap(R.id.signUpLogInButton);
        tapInDialog("Accept");
        await(com.veldavik.mobile.activity.LoginMethodActivity.class);
        tap("Use my phone number");
        await(com.veldavik.mobile.activity.MobileVerificationActivity.class);
        type(R.id.phoneTextBox, phone);
        tap("Text me");
        tapInDialog("Yes");
        await(com.veldavik.mobile.activity.CodeVerificationActivity.class);
        type(R.id.codeTextBox, backend.verificationCode("+1" + phone));
        tap("Verify");
        tapInDialog("OK");
        await(LoginActivity.class);
        type(R.id.pinTextBox, "1234");
        tap("Sign in");
        await(ZoneActivity.class);
        settle();
    }

    private String ownFamily(String name) {
        String phone = signUp();
        buyWallet();
        menu("Family account");
        settle();
        tap("Create a family");
        type(R.id.createFamilyNameTextBox, name);
        type(R.id.createFamilyEmailTextBox, "ana@example.com");
        tap("Add a wallet");
        settle();
        tapItem("Chicago Zone Cash");
        settle();
        tap("Create family");
        tapInDialog("OK");
        settle();
        return phone;
    }

    @Test
    public void explore() {
        String owner = ownFamily("Rivera");
        tapItem("Rivera");
        settle();
        tap("Add member");
        settle();
        type(R.id.inviteMemberNameBox, "Kim");
        type(R.id.emailBox, "kim@example.com");
        tap("Send invite");
        tapInDialog("OK");
        String code = backend.inviteCode("kim@example.com");

        otherPhone();
        String member = signUp();
        menu("Family account");
        settle();
        tap("Join a family");
        type(R.id.joinFamilyTextBox, code);
        tap("Join family");
        settle();
        tap("Continue");
        settle();
        menu("New session");
        show("P0");
        type(R.id.zoneTextBox, "1002");
        tap("Next");
        await(com.veldavik.mobile.activity.SpaceActivity.class);
        type(R.id.spaceTextBox, "7");
        tap("Next");
        await(com.veldavik.mobile.activity.DurationShortcutActivity.class);
        settle();
        ((android.view.ViewGroup) Host.top().findViewById(R.id.rateShortcutsView)).getChildAt(0).findViewById(R.id.shortcutButton).performClick();
        Host.step();
        show("P1");
        tap("Family account");
        show("P2");
        tapItem("Rivera");
        show("P3");
        if (dialog() != null) tapInDialog("Yes");
        show("P4");
        if (dialog() != null) tapInDialog("No thanks");
        show("P5");
        tap("Menu");
        tapItem("Family account");
        show("L1");
        tapItem("Rivera");
        settle();
        tap("Leave family");
        show("L2");
        tapInDialog("Yes");
        show("L3");

        logIn(owner);
        menu("Family account");
        settle();
        tapItem("Rivera");
        settle();
        tap("Edit family");
        show("E1");
        tap("Delete family");
        show("E2");
        tapInDialog("Yes");
        show("E3");
        tapInDialog("OK");
        show("E4");
    }
}
