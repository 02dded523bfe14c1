/*
 * Shows the parker's family accounts in four lists fetched from the server: families the parker
 * owns, active memberships, and memberships whose family was deleted or from which the parker was
 * removed. The fetch runs on a background thread and hands its response to
 * parseParkerDataResponse, which posts all parsing and list building to the UI thread, so the four
 * ArrayList fields are only filled there. Tapping an owned family opens its management screen.
 * Tapping an active one opens its details or, in payment flow, returns it as the chosen wallet.
 * Tapping a deleted or removed one shows an alert whose action tells the server and reloads every
 * list. In payment flow the create, join and owned-family controls are hidden and a back button
 * replaces the menu.
 */
package com.veldavik.mobile.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import com.veldavik.mobile.R;
import com.veldavik.mobile.adapters.ParkerFamilyAccountListAdapter;
import com.veldavik.mobile.i18n.PPTextView;
import com.veldavik.mobile.server.PResponse;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.utils.PLog;
import com.veldavik.mobile.utils.PParkerFamilyAccount;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.ViewUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FamilyAccountSelectActivity extends PActivity {

    /**
     * Shown from initComponents until the first response reaches parseParkerDataResponse; reloads
     * started from the alerts do not show it again.
     */
    private ProgressDialog processDialog;

    private ListView familyAccountList;
    private ListView familyAccountOwnedList;
    private ListView familyAccountDeletedList;
    private ListView familyAccountsRemovedList;

    private ParkerFamilyAccountListAdapter familyAccountAdapter;
    private ParkerFamilyAccountListAdapter familyAccountOwnedAdapter;
    private ParkerFamilyAccountListAdapter familyAccountDeletedAdapter;
    private ParkerFamilyAccountListAdapter familyAccountRemovedAdapter;

    /**
     * Row height in pixels, shared by all four lists; 0 means not yet measured, so the first
     * height callback that finds a row measures it and every later list reuses that value.
     */
    private int accountListItemHeight = 0;

    /**
     * Id of the deleted or removed family tapped last; the alert's action reads it when telling
     * the server.
     */
    private String familyId;
    /**
     * Each list is final and is cleared and refilled in place on every successful response, and
     * its adapter is built over that same list object.
     */
    private final ArrayList<PParkerFamilyAccount> parkerAccounts = new ArrayList<>();
    private final ArrayList<PParkerFamilyAccount> parkerOwnedAccounts = new ArrayList<>();
    private final ArrayList<PParkerFamilyAccount> parkerDeletedAccounts = new ArrayList<>();
    private final ArrayList<PParkerFamilyAccount> parkerRemovedAccounts = new ArrayList<>();

    /**
     * Set from the optional "paymentFlow" intent extra; when true, this screen was opened to pick
     * a family wallet and returns the choice instead of navigating on.
     */
    private boolean paymentFlow = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_family_select);

        setupUI(findViewById(R.id.parent));

        initComponents();
    }

    private void initComponents() {

        // The dialog is shown before the request starts and dismissed in parseParkerDataResponse,
        // whatever the response holds.
        processDialog = ViewUtils.createProgressDialog(this, Strings.get(R.string.fa_loading_message));
        processDialog.show();

        familyAccountList = findViewById(R.id.parker_family_account_list);
        familyAccountOwnedList = findViewById(R.id.parker_family_account_owned_list);
        familyAccountDeletedList = findViewById(R.id.deleted_family_account_list);
        PPTextView familyYouManageLabel = findViewById(R.id.familysYouManageLabel);
        PPTextView familiesYouBelongLabel = findViewById(R.id.familiesYouBelongToLabel);
        familyAccountsRemovedList = findViewById(R.id.removed_family_account_list);

        Button createFamilyButton = findViewById(R.id.createFamilyBtn);
        Button joinFamilyButton = findViewById(R.id.joinFamilyBtn);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // With no extras or no such key, paymentFlow stays false.
            if (extras.containsKey("paymentFlow")) {
                paymentFlow = extras.getBoolean("paymentFlow");
            }
        }

        // Hides the owned-family list and the create and join controls so only a family wallet can
        // be picked, and swaps the menu icon for a back button.
        if (paymentFlow) {
            createFamilyButton.setVisibility(View.GONE);
            familyYouManageLabel.setVisibility(View.GONE);
            joinFamilyButton.setVisibility(View.GONE);
            familyAccountOwnedList.setVisibility(View.GONE);
            familiesYouBelongLabel.setVisibility(View.GONE);

            ImageView menuImageView = findViewById(R.id.menuImageView);
            ImageView backImageView = findViewById(R.id.backButton);
            backImageView.setVisibility(View.VISIBLE);
            menuImageView.setVisibility(View.GONE);

        }

        // Started last, after every list field is assigned, because the response handler uses
        // those views.
        getFamilyAccountsData();
    }

    /**
     * Runs the synchronous PRestService request on a new thread and passes whatever PResponse
     * comes back, successful or not, to parseParkerDataResponse.
     */
    private void getFamilyAccountsData() {
        (new Thread(() -> {
            PResponse response = PRestService.getFamilyAccounts();
            parseParkerDataResponse(response);
        })).start();
    }

    /**
     * Tells the server the parker has seen the notice for familyId, then starts a reload on the
     * same thread, so the lists are fetched again only after that call returns.
     */
    private void setUserNotifiedAccountDeleted() {
        (new Thread(() -> {
            PRestService.setUserNotifiedFamily(familyId);
            getFamilyAccountsData();
        })).start();
    }

    /**
     * Can be called from any thread, because all work except the scroll settings at the end is
     * posted to the UI thread. A null response body shows the API error; status SUCCESS or
     * NO_ACTIVE_PARKING fills the lists; any other status only dismisses the dialog.
     */
    private void parseParkerDataResponse(final PResponse response) {

        runOnUiThread(() -> {
        // Failures while dismissing are ignored so they cannot stop the lists from loading.
        try {
            if (processDialog != null && processDialog.isShowing()) {
                processDialog.dismiss();
            }
        } catch (Exception e) {
        }

        JSONObject result = response.response;

        if (result == null) {
            ViewUtils.showApiErrorMessage();
            return;
        }
        try {
            final int status = result.getInt("status");
            // All four arrays are read before any list is cleared, so a missing key throws and
            // leaves the previous lists and adapters as they were.
            if (status == PRestService.StatusCodes.SUCCESS || status == PRestService.StatusCodes.NO_ACTIVE_PARKING) {
                JSONObject data = result.getJSONObject("data");
                JSONObject accountsByStatus = data.getJSONObject("member");
                JSONArray parkerAccountsJSON = accountsByStatus.getJSONArray("active");
                JSONArray parkerDeletedAccountsJSON = accountsByStatus.getJSONArray("deleted");
                JSONArray parkerOwnedAccountsJSON = data.getJSONArray("owned");
                JSONArray parkerRemovedAccountsJSON = accountsByStatus.getJSONArray("removed");

                // Clearing before refilling keeps a reload started by
                // setUserNotifiedAccountDeleted from appending duplicates.
                parkerOwnedAccounts.clear();
                parkerAccounts.clear();
                parkerDeletedAccounts.clear();
                parkerRemovedAccounts.clear();

                // Groups are built in the order owned, removed, deleted, active; a JSON error
                // inside one leaves the groups before it built and the ones after it untouched.
                if (parkerOwnedAccountsJSON.length() > 0) {
                    for (int i = 0; i < parkerOwnedAccountsJSON.length(); i++) {
                        JSONObject parkerOwnedAccountJson = parkerOwnedAccountsJSON
                                .getJSONObject(i);
                        PParkerFamilyAccount parkerAccount = new PParkerFamilyAccount(
                                parkerOwnedAccountJson);
                        parkerOwnedAccounts.add(parkerAccount);
                    }
                    // The two boolean flags are false for owned and active families, (false, true)
                    // for removed ones and (true, false) for deleted ones; their effect lies in
                    // the adapter.
                    familyAccountOwnedAdapter = new ParkerFamilyAccountListAdapter(this,
                            parkerOwnedAccounts, false, false);

                    // Sizes the list to show every row without scrolling of its own: height is row
                    // count times the shared row height. For example, a row measured at 120 px
                    // gives 150 px, and three owned families give a 450 px list.
                    familyAccountOwnedAdapter.setNotifyDataSetChangedCallback(parkerOwnedAccounts -> {

                        if (parkerOwnedAccounts.size() > 0) {
                            ViewGroup.LayoutParams params = familyAccountOwnedList.getLayoutParams();
                            //Only calculate accountListItemHeight the first time its called otherwise view might not be loaded and item height is 0
                            if (accountListItemHeight == 0) {
                                // Measures a detached row with unspecified size constraints, since
                                // measure(0, 0) passes UNSPECIFIED specs; 30 px is then added to
                                // each row.
                                View item = familyAccountOwnedAdapter.getView(0, null, familyAccountOwnedList);
                                item.measure(0, 0);
                                accountListItemHeight = item.getMeasuredHeight() + 30;
                            }
                            params.height = familyAccountOwnedAdapter.getCount() * accountListItemHeight;
                            familyAccountOwnedList.setLayoutParams(params);
                        }
                    });

                    familyAccountOwnedAdapter.notifyDataSetChanged();
                    familyAccountOwnedList.setAdapter(familyAccountOwnedAdapter);

                    familyAccountOwnedList
                            .setOnItemClickListener((parent, view, position, id) -> {
                                // position indexes parkerOwnedAccounts directly, which matches the
                                // rows because the adapter was built over that list.
                                PParkerFamilyAccount familyAccountOwned = parkerOwnedAccounts.get(position);
                                Intent intent = new Intent(this,
                                        FamilyAccountManageActivity.class);
                                intent.putExtra("familyId", familyAccountOwned.getId());
                                // Each JSON extra sits in its own try, so a missing "members" or
                                // "invites" section drops only that extra and the screen still
                                // opens.
                                try {
                                    // Only the active members are passed, as a JSON array string
                                    // that the receiving screen must parse back.
                                    intent.putExtra("members",  familyAccountOwned.getAccountDetails().getJSONObject("members").getJSONArray("active").toString());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                intent.putExtra("walletId", familyAccountOwned.getWalletId());

                                try {
                                    PLog.i(familyAccountOwned.getAccountDetails().toString());
                                    intent.putExtra("invites", familyAccountOwned.getAccountDetails().getJSONObject("invites").getJSONArray("pending").toString());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                startActivity(intent);
                                // Finishing means leaving the management screen does not return to
                                // this list.
                                finish();
                            });

                }

                if (parkerRemovedAccountsJSON.length() > 0) {
                    for (int i = 0; i < parkerRemovedAccountsJSON.length(); i++) {
                        JSONObject parkerRemovedAccountJson = parkerRemovedAccountsJSON
                                .getJSONObject(i);
                        PParkerFamilyAccount parkerAccount = new PParkerFamilyAccount(
                                parkerRemovedAccountJson);
                        parkerRemovedAccounts.add(parkerAccount);
                    }

                    familyAccountRemovedAdapter = new ParkerFamilyAccountListAdapter(this,
                            parkerRemovedAccounts, false, true);

                    // Same height sizing as the owned list; if the owned list already measured a
                    // row, that height is reused here.
                    familyAccountRemovedAdapter.setNotifyDataSetChangedCallback(noti -> {
                        if (noti.size() > 0) {
                            ViewGroup.LayoutParams params = familyAccountsRemovedList.getLayoutParams();
                            //Only calculate accountListItemHeight the first time its called otherwise view might not be loaded and item height is 0
                            if (accountListItemHeight == 0) {
                                View item = familyAccountRemovedAdapter.getView(0, null, familyAccountsRemovedList);
                                item.measure(0, 0);
                                accountListItemHeight = item.getMeasuredHeight() + 30;
                            }
                            params.height = familyAccountRemovedAdapter.getCount() * accountListItemHeight;
                            familyAccountsRemovedList.setLayoutParams(params);
                        }
                    });

                    familyAccountRemovedAdapter.notifyDataSetChanged();
                    familyAccountsRemovedList.setAdapter(familyAccountRemovedAdapter);
                    // Tapping records the family id and shows an alert whose action calls
                    // setUserNotifiedAccountDeleted, which reads that id.
                    familyAccountsRemovedList.setOnItemClickListener((parent, view, position, id) -> {
                        PParkerFamilyAccount parkerFamilyAccount = parkerRemovedAccounts.get(position);
                        familyId = parkerFamilyAccount.getId();

                        ViewUtils.alert(this, Strings.get(R.string.fas_family_removed_dialog_title),
                                Strings.get(R.string.fas_family_removed_dialog_message), this::setUserNotifiedAccountDeleted);
                    });
                } else {
                    // With no removed families the list is hidden, so it takes no space.
                    familyAccountsRemovedList.setVisibility(View.GONE);
                }

                if (parkerDeletedAccountsJSON.length() > 0) {
                    for (int i = 0; i < parkerDeletedAccountsJSON.length(); i++) {
                        JSONObject parkerDeletedAccountJson = parkerDeletedAccountsJSON
                                .getJSONObject(i);
                        PParkerFamilyAccount parkerAccount = new PParkerFamilyAccount(
                                parkerDeletedAccountJson);
                        parkerDeletedAccounts.add(parkerAccount);
                    }

                    familyAccountDeletedAdapter = new ParkerFamilyAccountListAdapter(this, parkerDeletedAccounts, true, false);

                    familyAccountDeletedAdapter.setNotifyDataSetChangedCallback(noti -> {
                        if (noti.size() > 0) {
                            ViewGroup.LayoutParams params = familyAccountDeletedList.getLayoutParams();
                            //Only calculate accountListItemHeight the first time its called otherwise view might not be loaded and item height is 0
                            if (accountListItemHeight == 0) {
                                View item = familyAccountDeletedAdapter.getView(0, null, familyAccountDeletedList);
                                item.measure(0, 0);
                                accountListItemHeight = item.getMeasuredHeight() + 30;
                            }
                            params.height = familyAccountDeletedAdapter.getCount() * accountListItemHeight;
                            familyAccountDeletedList.setLayoutParams(params);
                        }
                    });

                    familyAccountDeletedAdapter.notifyDataSetChanged();
                    familyAccountDeletedList.setAdapter(familyAccountDeletedAdapter);
                    familyAccountDeletedList.setOnItemClickListener((parent, view, position, id) -> {
                        PParkerFamilyAccount parkerFamilyAccount = parkerDeletedAccounts.get(position);
                        familyId = parkerFamilyAccount.getId();

                        ViewUtils.alert(this, Strings.get(R.string.fas_family_deleted_dialog_title),
                                Strings.get(R.string.fas_family_deleted_dialog_message), this::setUserNotifiedAccountDeleted);
                    });
                } else {
                    familyAccountDeletedList.setVisibility(View.GONE);
                }

                // Active memberships are built last and, unlike deleted and removed ones, the list
                // is not hidden when empty.
                if (parkerAccountsJSON.length() > 0) {
                    for (int i = 0; i < parkerAccountsJSON.length(); i++) {
                        JSONObject parkerAccountJson = parkerAccountsJSON
                                .getJSONObject(i);
                        PParkerFamilyAccount parkerAccount = new PParkerFamilyAccount(
                                parkerAccountJson);
                        parkerAccounts.add(parkerAccount);
                    }

                    familyAccountAdapter = new ParkerFamilyAccountListAdapter(this,
                            parkerAccounts, false, false);

                    familyAccountAdapter.setNotifyDataSetChangedCallback(parkerAccounts -> {
                        if (parkerAccounts.size() > 0) {
                            ViewGroup.LayoutParams params = familyAccountList.getLayoutParams();
                            //Only calculate accountListItemHeight the first time its called otherwise view might not be loaded and item height is 0
                            if (accountListItemHeight == 0) {
                                View item = familyAccountAdapter.getView(0, null, familyAccountList);
                                item.measure(0, 0);
                                accountListItemHeight = item.getMeasuredHeight() + 30;
                            }
                            params.height = familyAccountAdapter.getCount() * accountListItemHeight ;
                            familyAccountList.setLayoutParams(params);
                        }
                    });

                    familyAccountAdapter.notifyDataSetChanged();
                    familyAccountList.setAdapter(familyAccountAdapter);

                    familyAccountList.setOnItemClickListener((parent, view, position, id) -> {
                        // In payment flow the chosen family's wallet id and family id go back to
                        // the caller with result code 129, and this screen closes.
                        if (paymentFlow) {
                            PParkerFamilyAccount familyAccount = parkerAccounts.get(position);
                            Intent intent = new Intent();
                            intent.putExtra("zoneCashId", familyAccount.getWalletId());
                            intent.putExtra("currentFamilyId", familyAccount.getId());
                            setResult(129, intent);
                            finish();
                        } else {
                            // Outside payment flow the details screen opens on top and this screen
                            // stays in the back stack.
                            PParkerFamilyAccount familyAccount = parkerAccounts.get(position);
                            Intent intent = new Intent(this,
                                    FamilyAccountDetailsActivity.class);
                            intent.putExtra("familyId", familyAccount.getId());
                            intent.putExtra("familyName", familyAccount.getName());
                            intent.putExtra("ownerId", familyAccount.getOwnerId());
                            startActivity(intent);
                        }
                    });
                }
            }
        } catch (JSONException e) {
            // A parse error is only logged; groups built before it stay shown and no message
            // appears.
            e.printStackTrace();
        }
        });

        // These run on the calling thread right after the UI work is posted, so they do not wait
        // for the lists to be filled.
        familyAccountList.setScrollContainer(false);
        familyAccountOwnedList.setScrollContainer(false);
        familyAccountDeletedList.setScrollContainer(false);

    }

    /**
     * Click handler that finishes this screen, so going back from the join screen does not return
     * here.
     */
    public void onJoinFamily(View view) {
        startActivity(new Intent(this, JoinFamilyAccountActivity.class));
        finish();
    }

    /**
     * Click handler that finishes this screen, so going back from the create screen does not
     * return here.
     */
    public void onCreateFamily(View view) {
        startActivity(new Intent(this, FamilyAccountCreateActivity.class));
        finish();
    }
}
