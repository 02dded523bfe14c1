/*
 * Shows the signed-in parker's profile and lets them link a Facebook account. On every resume,
 * account info is fetched on a background thread, and parseLoadResponse fills in name, email,
 * parker ID and the Facebook section on the UI thread, closing the load dialog on every path.
 * Linking goes from onLinkToFbClick through the Facebook login callback and loadFbUser to
 * linkFbToParker, which posts the Facebook fields to the server. parseSaveResponse then stores
 * them in AppData and updates the view. The three progress dialogs come from initComponents and
 * can be nulled by setDialogsToNull, so the dismiss helpers check for null.
 */
package com.veldavik.mobile.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.facebook.login.widget.ProfilePictureView;
import com.veldavik.mobile.MobileApp;
import com.veldavik.mobile.R;
import com.veldavik.mobile.adapters.PEligibilityListAdapter;
import com.veldavik.mobile.server.PResponse;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.utils.AppData;
import com.veldavik.mobile.utils.PEligibility;
import com.veldavik.mobile.utils.PFacebookUserData;
import com.veldavik.mobile.utils.PLog;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.ViewUtils;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfilePreviewActivity extends PActivity {
    private PEligibilityListAdapter activeDealListAdapter;
    private Boolean activeDealPresent;

    private ProgressDialog loadProgressDialog;
    private ProgressDialog saveProgressDialog;
    private ProgressDialog facebookSignupDialog;

    private ProfilePictureView profilePictureView;
    private TextView usernameTextView;
    private TextView emailText;
    private TextView passportIdText;
    private Button btnUpdate;
    private final String birthday = "";

    private LoginButton buttonFbLink;

    private CallbackManager callbackManager;
    private PFacebookUserData pFacebookUserData;

    /**
     * Filled from PFacebookUserData on the link thread and read later by parseSaveResponse on the
     * UI thread, so the values saved to AppData are the ones that were sent.
     */
    private String id = "", emailaddress = "", gender = "", timezone = "", first_name="", last_name="";
    private LinearLayout linkFbView;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pFacebookUserData = PFacebookUserData.getInstance();
        callbackManager = CallbackManager.Factory.create();
        setContentView(R.layout.activity_profile_preview);
        setupUI(findViewById(R.id.parent));
        // Result code 0 (RESULT_CANCELED) stands unless something later sets another.
        setResult(0);//null result default
        initComponents();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so returning from ProfileActivity shows the edited details.
        loadData();
    }

    private void initComponents() {
        setMenuEnabled(true);

        usernameTextView = findViewById(R.id.username);
        emailText = findViewById(R.id.activity_profile_email_id);
        passportIdText = findViewById(R.id.passportIdText);
        btnUpdate = findViewById(R.id.update);
        profilePictureView = findViewById(R.id.profile_picture);

        linkFbView = findViewById(R.id.linkToFbView);
        buttonFbLink = findViewById(R.id.fbloginButton);

        facebookSignupDialog = ViewUtils.createProgressDialog(this, Strings.get(R.string.suw_fbsu_fb_progress));
        loadProgressDialog = ViewUtils.createProgressDialog(this, Strings.get(R.string.pfw_fetching_details));
        saveProgressDialog = ViewUtils.createProgressDialog(this, Strings.get(R.string.pfw_saving));
    }

    //----------------------------------------Server Interaction----------------------------------------------------------------------------------------
    private void loadData(){
        loadProgressDialog.show();

        // The REST call blocks, so it runs off the UI thread; parseLoadResponse also starts on
        // that worker thread and posts view changes with runOnUiThread.
        new Thread(() -> parseLoadResponse(PRestService.getAccountInfo())).start();
    }


    private void parseLoadResponse(PResponse response){

        // Shared failure path for a null body, a non-success status or a JSON error: it closes the
        // load dialog and shows the generic API error.
        Runnable onApiErrorRunnable = () -> {
            dismissLoadDialog();
            ViewUtils.showApiErrorMessage();
        };

        JSONObject jo = response.response;
        if(jo == null) {
            onApiErrorRunnable.run();
            return;
        }

        try {

            if (jo.getInt("status") == PRestService.StatusCodes.SUCCESS) {

                // isNull is true for both JSON null and an absent key, so either becomes an empty
                // string and later length checks need no null guard; only a missing "data" object
                // throws and takes the error path.
                String firstNameStr = jo.getJSONObject("data").isNull("firstname") ? "" : jo.getJSONObject("data").getString("firstname");
                String lastNameStr = jo.getJSONObject("data").isNull("lastname") ? "" : jo.getJSONObject("data").getString("lastname");
                String emailId = jo.getJSONObject("data").isNull("emailaddress") ? "" : jo.getJSONObject("data").getString("emailaddress");
                String fbId = jo.getJSONObject("data").isNull("fb_id") ? "" : jo.getJSONObject("data").getString("fb_id");

                runOnUiThread(() -> {

                    String username = "";

                    // A space is added only when a first name exists: first "Sam", last "Lee"
                    // gives "Sam Lee"; an empty first name and last "Lee" gives "Lee".
                    if (firstNameStr.length() > 0)
                        username = firstNameStr + " ";
                    username += lastNameStr;
                    usernameTextView.setText(username);

                    if (MobileApp.getOperatorSettings().isFbLoginEnabled()) {
                        // Read permissions are set on the link button only when a Facebook access
                        // token already exists.
                        if (AccessToken.getCurrentAccessToken() != null) {
                            PLog.i("requesting facebook permissions");
                            buttonFbLink.setReadPermissions(Arrays.asList("public_profile", "email", "user_birthday", "user_friends"));
                        }

                        // A non-empty fb_id means the account is linked: the ID and display name
                        // are cached, the picture is shown and the link row hidden, and the update
                        // button stays visible only while no email is on file.
                        if (!fbId.isEmpty()) {
                            AppData.setString("FACEBOOK_ID", fbId);
                            AppData.setString("FACEBOOK_NAME", username);
                            profilePictureView.setProfileId(AppData.getString("FACEBOOK_ID"));
                            profilePictureView.setVisibility(View.VISIBLE);
                            if (emailId.length() > 0)
                                btnUpdate.setVisibility(View.GONE);
                            else btnUpdate.setVisibility(View.VISIBLE);
                            linkFbView.setVisibility(View.GONE);
                            runOnUiThread(ProfilePreviewActivity.this::initMenuHelper);
                        } else {
                            profilePictureView.setVisibility(View.GONE);
                            btnUpdate.setVisibility(View.VISIBLE);
                            linkFbView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // Facebook login is off for this operator, so the picture and link row are
                        // hidden and only update is offered.
                        profilePictureView.setVisibility(View.GONE);
                        btnUpdate.setVisibility(View.VISIBLE);
                        linkFbView.setVisibility(View.GONE);
                    }

                    emailText.setText(emailId);
                    findViewById(R.id.activity_profile_email_row).setVisibility(emailId.length() == 0 ? View.GONE : View.VISIBLE);
                    // The parker ID comes from AppData, not from this response.
                    String passportId = AppData.getString("PARKER_ID");
                    passportIdText.setText(passportId);

                    dismissLoadDialog();

                });

            } else {
                onApiErrorRunnable.run();
            }

        } catch (JSONException e) {
            // parse failed
            onApiErrorRunnable.run();
        }

    }

    /**
     * SUCCESS passes the data array to updateUIwithUserDeals, NOT_FOUND only closes the dialog,
     * any other status shows the server's message, and a null or unparsable body shows the generic
     * error.
     */
    private void parseEligibilityActiveResponse(PResponse response) {

        JSONObject jo = response.response;
        if (jo == null) {
            dismissLoadDialog();
            ViewUtils.showApiErrorMessage();
            return;
        }

        try {

            if (jo.getInt("status") == PRestService.StatusCodes.SUCCESS) {

                JSONArray eligibilities = jo.getJSONArray("data");

                dismissLoadDialog();
                PLog.i("Get user specific deals response", eligibilities.toString());
                updateUIwithUserDeals(eligibilities);

            } else if (jo.getInt("status") == PRestService.StatusCodes.NOT_FOUND) {
                dismissLoadDialog();
            } else {

                ViewUtils.showApiErrorMessage(jo);

                dismissLoadDialog();
            }

        } catch (JSONException e) {
            // parse failed
            dismissLoadDialog();
            ViewUtils.showApiErrorMessage();

        }

    }
    private void updateUIwithUserDeals(JSONArray eligibilities) throws JSONException {



        // Each entry whose default value is "1" clears the adapter and adds itself, so after the
        // loop only the last such entry is listed; e.g. flags 0, 1, 1 leave the third.
        for (int i = 0; i < eligibilities.length(); i++) {

            JSONObject eligibilityObject = eligibilities.getJSONObject(i);
            final PEligibility eligibility = new PEligibility(eligibilityObject);
            PLog.i("default value", eligibility.getDefaultValue());
            if (eligibility.getDefaultValue().equals("1")) {
                activeDealPresent = true;
                eligibility.loadImage(activeDealListAdapter);
                runOnUiThread(() -> {
                    activeDealListAdapter.clear();
                    activeDealListAdapter.add(eligibility);
                    activeDealListAdapter.notifyDataSetChanged();
                });
            }

        }

        // When activeDealPresent is false, a single "No Active Deals Found" entry replaces the
        // list.
        if (activeDealPresent == false) {
            final PEligibility eligibility = new PEligibility("No Active Deals Found");
            runOnUiThread(() -> {
                activeDealListAdapter.clear();
                activeDealListAdapter.add(eligibility);
                activeDealListAdapter.notifyDataSetChanged();
            });
        }

    }

    private void dismissLoadDialog(){
        // The null check covers setDialogsToNull, and any exception from dismiss is ignored.
        try {
            if (loadProgressDialog != null && loadProgressDialog.isShowing())
                loadProgressDialog.dismiss();
        } catch (Exception e) {
        }
    }

    //---------------------------------------------------------Facebook Code. -----------------------------------------------------------------------------

    public void onLinkToFbClick(View v){
        onFbLogin();
    }

    private void onFbLogin(){
        PLog.i("Logging into Facebook");
        // The callback is registered on the login button on each call; only a successful login
        // whose user loads as non-null goes on to linkFbToParker, while cancel and error do
        // nothing.
        buttonFbLink.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {

            @Override
            public void onSuccess(LoginResult loginResult) {
                PLog.i("Returned from call into Facebook");
                pFacebookUserData.loadFbUser(object -> {
                    if(object != null)
                        linkFbToParker();
                });
            }

            @Override
            public void onCancel() {}

            @Override
            public void onError(FacebookException e) {}
        });
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_OK results go to the Facebook CallbackManager, which calls the registered
        // callback, and then onFbLogin registers it again; any other result closes the Facebook
        // signup dialog.
        if(resultCode == RESULT_OK) {
            callbackManager.onActivityResult(requestCode, resultCode, data);//handles the call back
            PLog.i("fb session");

            onFbLogin();

        } else {
            dismissFacebookDialog();//clears the fb dialog view

        }

    }

    private void linkFbToParker(){

        saveProgressDialog.show();

        // Field reads and the blocking REST call run on a worker thread, and the last argument is
        // sent as an empty string.
        Thread thread = new Thread(() -> {
            emailaddress = pFacebookUserData.getEmail();
            gender = pFacebookUserData.getGender();
            timezone = pFacebookUserData.getTimeZone();
            first_name = pFacebookUserData.getFirstName();
            last_name = pFacebookUserData.getLastName();

            id = pFacebookUserData.getFacebookId();

            PResponse response = PRestService.linkFbToParker(
                    id, first_name, last_name, emailaddress, gender, timezone, "");

            parseSaveResponse(response);

        });
        thread.start();
    }

    private void parseSaveResponse(PResponse response) {

        // All handling runs on the UI thread, and the save dialog closes first so it clears on
        // every outcome, including a null body, which ends here with no message.
        runOnUiThread(() -> {
            try {
                if (saveProgressDialog != null && saveProgressDialog.isShowing()) {
                    saveProgressDialog.dismiss();
                }
            } catch(Exception e) { e.printStackTrace(); }

            JSONObject jo = response.response;
            if(jo != null) {
                try {
                    if (jo.getInt("status") == PRestService.StatusCodes.SUCCESS) {
                        // On success the linked ID, the name split over two lines and the Facebook
                        // email are cached, the update and link controls hidden, and the profile
                        // picture pointed at the new ID.
                        AppData.setString("FACEBOOK_ID", id);
                        AppData.setString("FACEBOOK_NAME", first_name + "\n" + last_name);
                        AppData.setString("EMAIL_ADDRESS", emailaddress);
                        btnUpdate.setVisibility(View.GONE);//if updated them remove
                        linkFbView.setVisibility(View.GONE);
                        profilePictureView.setProfileId(AppData.getString("FACEBOOK_ID"));

                        // The header joins the names with a space instead: first "Sam" with an
                        // empty last name gives "Sam ".
                        String name = first_name;
                        if (name.length() > 0) name += " ";
                        name += last_name;
                        usernameTextView.setText(name);

                        runOnUiThread(ProfilePreviewActivity.this::initMenuHelper);

                    } else {
                        ViewUtils.showApiErrorMessage(jo);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ViewUtils.showApiErrorMessage();
                }
            }
        });
    }

    private void dismissFacebookDialog(){
        try {
            if (facebookSignupDialog != null && facebookSignupDialog.isShowing()) {
                facebookSignupDialog.dismiss();
            }
        } catch(Exception e) { }
    }

    //--------------------------------------------- Other Methods-----------------------------------------------------------------------------------------------

    public void onUpdateButtonClick(View v) {
        startActivity(new Intent(this, ProfileActivity.class));
    }

    public void onEligibilityButtonClick(View v){
        startActivity(new Intent(this, EligibilitySystemActivity.class));
    }

    @Override
    public void setDialogsToNull(){
        loadProgressDialog = null;
        saveProgressDialog = null;
        facebookSignupDialog = null;
    }

}
