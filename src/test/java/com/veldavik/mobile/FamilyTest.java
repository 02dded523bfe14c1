/*
 * Drives the family-account screens end to end through the AppTest helpers, acting as one parker
 * after another on the same device. ownFamily signs up, buys a wallet and creates the family
 * "Rivera", then ends on the family list. invite must come next, because it starts by tapping
 * "Rivera" on that list; it returns the code the backend issued for the contact. join and logIn
 * each wipe AppData first, so the test can switch parkers while the backend keeps the family.
 * addRow feeds hand-built items into a list's ArrayAdapter to check how rows render for data the
 * backend never sent.
 */
package com.veldavik.mobile;

import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.veldavik.mobile.activity.FamilyAccountCreateActivity;
import com.veldavik.mobile.activity.FamilyAccountDetailsActivity;
import com.veldavik.mobile.activity.FamilyAccountInviteActivity;
import com.veldavik.mobile.activity.FamilyAccountManageActivity;
import com.veldavik.mobile.activity.FamilyAccountSelectActivity;
import com.veldavik.mobile.activity.FamilyAccountStartActivity;
import com.veldavik.mobile.activity.JoinFamilyAccountActivity;
import com.veldavik.mobile.activity.LoginActivity;
import com.veldavik.mobile.activity.SessionActivity;
import com.veldavik.mobile.activity.ZoneActivity;
import com.veldavik.mobile.activity.ZoneCashHistoryActivity;
import com.veldavik.mobile.utils.AppData;
import com.veldavik.mobile.utils.PFamilyAccountInvite;
import com.veldavik.mobile.utils.PFamilyAccountMember;
import com.veldavik.mobile.utils.PParkerFamilyAccount;

import org.json.JSONObject;
import org.junit.Test;

import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Family accounts for owners and members, and paying with the family wallet. */
public class FamilyTest extends AppTest {

    /** The owner's wallet: Fast Pass setup buys one, funded by a new card. */
    private void buyWallet() {
        // The wallet is paid for with the test Visa number ending in 1111. That is why the manage
        // screen later lists "Visa-1111" as the family's funding.
        menu("Fast pass");
        settle();
        tap("Set up wallet");
        settle();
        payForWalletWithNewCard("4111111111111111");
        tapInDialog("OK");
        settle();
    }

    /** A new parker with a wallet creates the family; ends on the family list. Returns the phone number. */
    private String ownFamily() {
        String phone = signUp();
        buyWallet();
        menu("Family account");
        await(FamilyAccountStartActivity.class);
        tap("Create a family");
        await(FamilyAccountCreateActivity.class);
        type(R.id.createFamilyNameTextBox, "Rivera");
        type(R.id.createFamilyEmailTextBox, "ana@example.com");
        // "Chicago Zone Cash" is picked from the wallet list after buyWallet has run. Without a
        // wallet the create form refuses to go on, as createAndJoinFormsRefuseBadInput shows.
        tap("Add a wallet");
        settle();
        tapItem("Chicago Zone Cash");
        await(FamilyAccountCreateActivity.class);
        tap("Create family");
        // awaitDialog returns the dialog's text, which serves only as the failure message here;
        // the assertion itself reads dialogText().
        assertTrue(awaitDialog("Family created"), dialogText().contains("Your family account has been created."));
        tapInDialog("OK");
        await(FamilyAccountSelectActivity.class);
        settle();
        return phone;
    }

    /** From the family list, the owner invites a contact; ends on the invite screen. Returns the invite code. */
    private String invite(String contact) {
        // Precondition: the family list is on screen with "Rivera" in it, as ownFamily leaves it.
        tapItem("Rivera");
        await(FamilyAccountManageActivity.class);
        settle();
        tap("Add member");
        await(FamilyAccountInviteActivity.class);
        settle();
        type(R.id.inviteMemberNameBox, "Kim");
        type(R.id.emailBox, contact);
        tap("Send invite");
        // The confirmation dialog is dismissed without checking its text;
        // ownerCreatesFamilyManagesInvitesAndDeletesIt checks it.
        tapInDialog("OK");
        settle();
        // The code is looked up on the backend by the invited contact, so the contact passed in
        // must match the one typed into emailBox above.
        return backend.inviteCode(contact);
    }

    /** The next parker is on another phone: a new install. */
    private void otherPhone() {
        // Wiping AppData drops whatever the previous parker left on the device, so one test can
        // act as owner and member in turn. The backend's records survive, which is what lets the
        // member find the owner's family.
        AppData.clear();
        Host.pointAppAtBackend();
    }

    /** A parker who has an account signs in on a new install. */
    private void logIn(String phone) {
        // Works for either parker after any switch, since it starts from a wiped install. The PIN
        // 1234 is the one signUp sets; LoginTest signs in with it right after signUp.
        otherPhone();
        verifyPhone(phone);
        // For a number that already has an account, verification is followed by a dialog and then
        // by the PIN login.
        tapInDialog("OK");
        await(LoginActivity.class);
        type(R.id.pinTextBox, "1234");
        tap("Sign in");
        await(ZoneActivity.class);
        settle();
    }

    /** A new parker on another phone joins with the code; ends on the family list. Returns the phone number. */
    private String join(String code) {
        otherPhone();
        String phone = signUp();
        menu("Family account");
        await(FamilyAccountStartActivity.class);
        tap("Join a family");
        await(JoinFamilyAccountActivity.class);
        // Expects a code returned by invite. The success text is asserted before Continue leads on
        // to the family list.
        type(R.id.joinFamilyTextBox, code);
        tap("Join family");
        settle();
        assertTrue(screen(), screen().contains("You have joined the family"));
        tap("Continue");
        await(FamilyAccountSelectActivity.class);
        settle();
        return phone;
    }

    /** Adds the item through the adapter of the list on top and returns its new row. */
    @SuppressWarnings("unchecked")
    private <T> View addRow(int listId, T item) {
        // Host.top() is the activity in front. The list with listId must be on it and must be
        // backed by an ArrayAdapter, or the cast throws ClassCastException.
        ListView list = Host.top().findViewById(listId);
        ArrayAdapter<T> adapter = (ArrayAdapter<T>) list.getAdapter();
        adapter.add(item);
        // ArrayAdapter.add appends, so the new item sits at getCount() - 1. A null convertView
        // makes the adapter build a fresh row rather than reuse one. The item exists only in the
        // local adapter.
        return adapter.getView(adapter.getCount() - 1, null, list);
    }

    /** The owner creates a family, manages its invites and deletes it. */
    @Test
    public void ownerCreatesFamilyManagesInvitesAndDeletesIt() throws Exception {
        String owner = ownFamily();
        assertTrue(screen(), screen().contains("Families you manage\n  Rivera"));
        // A family built from JSON holding nothing but a name must still render: the row's
        // familyName view must read "Ortiz".
        assertEquals("Ortiz", ((TextView) addRow(R.id.parker_family_account_owned_list, new PParkerFamilyAccount(new JSONObject().put("name", "Ortiz"))).findViewById(R.id.familyName)).getText().toString());
        tapItem("Rivera");
        await(FamilyAccountManageActivity.class);
        settle();
        assertTrue(screen(), screen().contains("Visa-1111"));
        // A newly created family has no members and no invites yet.
        assertTrue(screen(), screen().contains("Members: 0\n  Pending invites: 0"));
        tap("Wallet history");
        await(ZoneCashHistoryActivity.class);
        settle();
        // (?s) lets .* cross line breaks, so the balance line may sit anywhere on screen. It must
        // show dollars and exactly two cents digits followed by a newline, e.g. "Current balance:
        // $25.00".
        assertTrue(screen(), screen().matches("(?s).*Current balance: \\$\\d+\\.\\d\\d\n.*"));
        back();
        await(FamilyAccountManageActivity.class);
        tap("Add member");
        await(FamilyAccountInviteActivity.class);
        settle();
        // Five digits is neither a 10-digit phone number nor an e-mail address, so the format
        // message is shown.
        type(R.id.emailBox, "55501");
        tap("Send invite");
        assertTrue(dialogText(), dialogText().contains("Please enter a 10-digit phone number or a valid email address."));
        tapInDialog("OK");
        // The owner's own phone number is in a valid format but is refused as an invite to
        // oneself.
        type(R.id.emailBox, owner);
        tap("Send invite");
        awaitDialog("You cannot invite yourself.");
        tapInDialog("OK");
        type(R.id.inviteMemberNameBox, "Kim");
        type(R.id.emailBox, "kim@example.com");
        tap("Send invite");
        assertTrue(awaitDialog("Invite sent"), dialogText().contains("Your invite has been sent."));
        tapInDialog("OK");
        settle();
        assertTrue(screen(), screen().contains("Pending invites\n  Kim\n  kim@example.com"));
        // An invite carrying only a name must show that name, "Lee", in its contactInfo view.
        assertEquals("Lee", ((TextView) addRow(R.id.pendingFamilyInviteList, new PFamilyAccountInvite(new JSONObject().put("name", "Lee"))).findViewById(R.id.contactInfo)).getText().toString());
        // Inviting the still-pending contact again is refused as a duplicate.
        type(R.id.emailBox, "kim@example.com");
        tap("Send invite");
        awaitDialog("This person has already been invited.");
        tapInDialog("OK");
        // Tapping the pending row asks for confirmation. After Yes the screen ends at the section
        // heading, which means no invites are left.
        tapItem("kim@example.com");
        tapInDialog("Yes");
        settle();
        assertTrue(screen(), screen().endsWith("Pending invites"));
        // Going back and reopening "Rivera" returns to the manage screen, where Delete family is
        // reached through Edit family.
        back();
        await(FamilyAccountSelectActivity.class);
        settle();
        tapItem("Rivera");
        await(FamilyAccountManageActivity.class);
        tap("Edit family");
        tap("Delete family");
        tapInDialog("Yes");
        assertTrue(awaitDialog("Family deleted"), dialogText().contains("Your family has been deleted."));
        tapInDialog("OK");
        await(FamilyAccountSelectActivity.class);
        settle();
        // The deleted family no longer appears on the list.
        assertFalse(screen(), screen().contains("Rivera"));
    }

    /** The create form checks name, e-mail and wallet; a join code is 10 letters or digits and must exist. */
    @Test
    public void createAndJoinFormsRefuseBadInput() {
        signUp();
        menu("Family account");
        await(FamilyAccountStartActivity.class);
        tap("Create a family");
        await(FamilyAccountCreateActivity.class);
        // Each submit fills one more field, so the checks are seen one at a time in order: name,
        // e-mail present, e-mail format, then a funding wallet, which this form never gets.
        tap("Create family");
        assertTrue(dialogText(), dialogText().contains("Please enter a family name."));
        tapInDialog("OK");
        type(R.id.createFamilyNameTextBox, "Rivera");
        tap("Create family");
        assertTrue(dialogText(), dialogText().contains("Please enter an email address."));
        tapInDialog("OK");
        type(R.id.createFamilyEmailTextBox, "ana@example");
        tap("Create family");
        assertTrue(dialogText(), dialogText().contains("Please enter a valid email address."));
        tapInDialog("OK");
        type(R.id.createFamilyEmailTextBox, "ana@example.com");
        tap("Create family");
        assertTrue(dialogText(), dialogText().contains("Please add a wallet to fund the family."));
        tapInDialog("OK");
        // Back from the create form lands on the family list, where Join a family is offered.
        back();
        await(FamilyAccountSelectActivity.class);
        tap("Join a family");
        await(JoinFamilyAccountActivity.class);
        // "ABC-123456" is ten characters but contains a hyphen, so it fails the format check.
        // "ABCDE12345" passes that check and is refused only because no such code exists.
        type(R.id.joinFamilyTextBox, "ABC-123456");
        tap("Join family");
        assertTrue(dialogText(), dialogText().contains("An invite code is 10 letters or digits."));
        tapInDialog("OK");
        type(R.id.joinFamilyTextBox, "ABCDE12345");
        tap("Join family");
        awaitDialog("This invite code is not valid.");
    }

    /** A member joins by code, parks on the family wallet, sees the owner and leaves. */
    @Test
    public void memberJoinsParksOnFamilyWalletAndLeaves() {
        String owner = ownFamily();
        String code = invite("kim@example.com");
        // join wipes the owner's install and signs up a new parker, so the member is acting from
        // here on.
        join(code);
        assertTrue(screen(), screen().contains("Families you belong to\n  Rivera"));
        // Starts a new session in zone 1002, space 7, from the side menu.
        tap(R.id.menuImageView);
        tapItem("New session");
        type(R.id.zoneTextBox, "1002");
        tap("Next");
        await(com.veldavik.mobile.activity.SpaceActivity.class);
        type(R.id.spaceTextBox, "7");
        tap("Next");
        await(com.veldavik.mobile.activity.DurationShortcutActivity.class);
        settle();
        ((android.view.ViewGroup) Host.top().findViewById(R.id.rateShortcutsView)).getChildAt(0).findViewById(R.id.shortcutButton).performClick();
        // The first duration shortcut was clicked through rateShortcutsView, so the test does not
        // depend on its label or price.
        await(com.veldavik.mobile.activity.PaymentMethodActivity.class);
        // Choosing Family account opens the family list as a payment choice. Picking "Rivera" and
        // answering Yes pays from the family wallet.
        tap("Family account");
        await(FamilyAccountSelectActivity.class);
        settle();
        tapItem("Rivera");
        tapInDialog("Yes");
        await(SessionActivity.class);
        settle();
        // The session shows "Family zone cash" as its payment, not a card of the member's.
        assertTrue(screen(), screen().contains("Payment\n  Family zone cash"));
        menu("Family account");
        await(FamilyAccountSelectActivity.class);
        settle();
        tapItem("Rivera");
        await(FamilyAccountDetailsActivity.class);
        settle();
        // The member's details screen shows the owner's phone number with the +1 prefix.
        assertTrue(screen(), screen().contains("Rivera\n  +1" + owner));
        tap("Leave family");
        tapInDialog("Yes");
        await(FamilyAccountSelectActivity.class);
        settle();
        // After leaving, the family is gone from the member's list.
        assertFalse(screen(), screen().contains("Rivera"));
    }

    /** The owner removes a member, who is told once at the family list. */
    @Test
    public void removedMemberIsToldOnce() throws Exception {
        String owner = ownFamily();
        String code = invite("kim@example.com");
        String member = join(code);
        // logIn wipes the member's install and signs the owner back in with the PIN.
        logIn(owner);
        menu("Family account");
        await(FamilyAccountSelectActivity.class);
        settle();
        tapItem("Rivera");
        await(FamilyAccountManageActivity.class);
        settle();
        assertTrue(screen(), screen().contains("Members: 1"));
        // The list held one member, so after these adds the rows are 0 (the joined member), 1
        // (empty name) and 2 ("Lee"). The row built for the empty name is then passed as
        // convertView for position 2. memberName must be VISIBLE on that reused row, so whatever
        // the adapter does for an empty name must not carry over.
        View unnamed = addRow(R.id.manageFamilyMemberList, new PFamilyAccountMember(new JSONObject().put("name", "")));
        addRow(R.id.manageFamilyMemberList, new PFamilyAccountMember(new JSONObject().put("name", "Lee")));
        ListView members = Host.top().findViewById(R.id.manageFamilyMemberList);
        assertEquals(View.VISIBLE, members.getAdapter().getView(2, unnamed, members).findViewById(R.id.memberName).getVisibility());
        // The member's row is found by the phone number that join returned.
        tapItem(member);
        tap("Remove member");
        tapInDialog("Yes");
        await(FamilyAccountManageActivity.class);
        settle();
        assertTrue(screen(), screen().contains("Members: 0"));
        // Switches back to the member's install. The family menu now opens the start screen, and
        // Back reaches the list, where the removal shows as "User Removed (Rivera)".
        logIn(member);
        menu("Family account");
        await(FamilyAccountStartActivity.class);
        back();
        await(FamilyAccountSelectActivity.class);
        settle();
        // Tapping the entry shows the notice. After OK the entry is gone, so the notice comes up
        // only once.
        tapItem("User Removed (Rivera)");
        assertTrue(dialogText(), dialogText().contains("You have been removed from this family."));
        tapInDialog("OK");
        settle();
        assertFalse(screen(), screen().contains("Rivera"));
    }
}
