/*
 * Shows one Zone Cash account's transaction history as a list whose rows expand on tap. onCreate
 * reads the offer name, the balance and the optional family-wallet extras. initComponents sets the
 * headers, wires the click listener and the adapter, then calls loadZoneCashHistory. That request
 * is keyed by activityParams' zoneCashId and appends the returned entries to zoneCashHistoryList,
 * which the adapter displays. Back returns to the family manage screen when family extras were
 * given, and otherwise only closes this screen.
 */
package com.veldavik.mobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.veldavik.mobile.R;
import com.veldavik.mobile.adapters.ZoneCashHistoryListAdapter;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.utils.PZoneCashHistory;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZoneCashHistoryActivity extends PActivity {

    /**
     * Adapter backing list; entries are only appended, never cleared here.
     */
    private final ArrayList<PZoneCashHistory> zoneCashHistoryList = new ArrayList<>();
    /**
     * Last tapped entry, kept so that tapping another row collapses it.
     */
    private PZoneCashHistory currentExpandedObject;

    private String offerName;
    private String offerCurrentBalance;
    private ArrayAdapter<PZoneCashHistory> listAdapter;

    private boolean navigateToFamilyDetails = false;
    private String walletId, invites, members, familyId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zone_cash_history);

        Intent intent = getIntent();
        if (intent.getExtras() != null) {
            offerName = intent.getExtras().getString("offerName");
            offerCurrentBalance = intent.getExtras().getString("offerCurrentBalance");

            // The presence of walletId turns on the family path; the other values are read as they
            // are, and each missing key gives null.
            if (intent.getExtras().containsKey("walletId")) {
                walletId = intent.getExtras().getString("walletId");
                invites = intent.getExtras().getString("invites");
                members = intent.getExtras().getString("members");
                familyId = intent.getExtras().getString("familyId");
                navigateToFamilyDetails = true;
            }
        }

        initComponents();
    }

    @Override
    public void navigateBack() {
        // On the family path a new manage screen is started and this one is finished.
        if (navigateToFamilyDetails) {
            openFamilyAccountManageActivity();
            finish();
        } else {
            finish();
        }
    }

    private void openFamilyAccountManageActivity() {
        Intent intent = new Intent(this, FamilyAccountManageActivity.class);
        intent.putExtra("walletId", walletId);
        intent.putExtra("invites", invites);
        intent.putExtra("members", members);
        intent.putExtra("familyId", familyId);
        startActivity(intent);
    }

    private void initComponents() {
        // The header strings are formatted with the offer name and balance taken from the extras.
        setViewText(findViewById(R.id.viewHeader), Strings.get(R.string.zch_window_title, offerName));
        setViewText(findViewById(R.id.currentBalText), Strings.get(R.string.zch_current_balance_label, offerCurrentBalance));

        setViewText(findViewById(R.id.dateColumnLabel), Strings.get(R.string.zch_date_label));
        setViewText(findViewById(R.id.eventColumnLabel), Strings.get(R.string.zch_column_event));
        setViewText(findViewById(R.id.amountColumnLabel), Strings.get(R.string.zch_transaction_amount_label));
        setViewText(findViewById(R.id.balanceColumnLabel), Strings.get(R.string.zch_post_balance_line_item));

        ((ListView) findViewById(R.id.zone_cash_history_list)).setOnItemClickListener((adapterView, view, pos, id) -> {
            // For example, with A expanded, tapping B collapses A and expands B; tapping B again
            // collapses it.
            final PZoneCashHistory history = zoneCashHistoryList.get(pos);
            if (currentExpandedObject != null && currentExpandedObject != history) {
                currentExpandedObject.isExpanded = false;
            }
            history.isExpanded = !history.isExpanded;
            currentExpandedObject = history;

            listAdapter.notifyDataSetChanged();
        });

        // The listener above uses listAdapter only when a row is tapped, so creating the adapter
        // afterwards is enough.
        listAdapter = new ZoneCashHistoryListAdapter(this, R.layout.zone_cash_history_detail, zoneCashHistoryList);
        ((ListView) findViewById(R.id.zone_cash_history_list)).setAdapter(listAdapter);
        loadZoneCashHistory();
    }

    private void loadZoneCashHistory() {
        showSpinner(Strings.get(R.string.zch_loading));

        PRestService.getZoneCashHistory(
                new HashMap<String, String>() {{
                    // The account is identified by zoneCashId from activityParams, the same key
                    // the detail screen puts in its extras.
                    put("zoneCashId", activityParams.getString("zoneCashId"));
                }},
                (JSONObject response) -> {
                    hideSpinner();

                    try {
                        // The list is shown before parsing, and a parse failure switches back to
                        // the no-history view. Entries added before the failure stay in
                        // zoneCashHistoryList.
                        setViewVisibility(findViewById(R.id.no_history), false);
                        setViewVisibility(findViewById(R.id.zone_cash_history_list), true);

                        JSONArray history = response.getJSONArray("data");
                        for (int i = 0; i < history.length(); i++) {
                            zoneCashHistoryList.add(new PZoneCashHistory(history.getJSONObject(i)));
                        }

                        // The redraw is posted to the UI thread after all entries are appended.
                        runOnUiThread(() -> listAdapter.notifyDataSetChanged());
                    } catch (JSONException e) {
                        e.printStackTrace();

                        setViewVisibility(findViewById(R.id.no_history), true);
                        setViewVisibility(findViewById(R.id.zone_cash_history_list), false);

                        ViewUtils.showApiErrorMessage();
                    }
                }, (JSONObject response) -> {
                    hideSpinner();
                    setViewVisibility(findViewById(R.id.no_history), true);
                    setViewVisibility(findViewById(R.id.zone_cash_history_list), false);
                    ViewUtils.showApiErrorMessage(response);
                }
        );
    }
}
