/*
 * Shows the user's profile form, checks the edits and saves them. It fetches the account record
 * and loads country and state lists when those inputs are enabled. The record becomes ordered
 * input descriptors, their views are built, and the edited values are posted back. Loading is a
 * promise chain in loadData: account info, then the country and state requests together, then
 * descriptor generation, view building, the country spinner listener and the extra info section.
 * Built views are kept in typed fields that stay null for hidden inputs, and the save path reads,
 * checks and submits only the non-null ones. The whitelabelsignupzonecash parameter switches on a
 * signup flow that filters extra info items, changes texts and routes onward after saving.
 */
package com.veldavik.mobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.annimon.stream.Collectors;
import com.annimon.stream.Optional;
import com.annimon.stream.Stream;
import com.annimon.stream.function.Consumer;
import com.annimon.stream.function.Predicate;
import com.github.underscore.$;
import com.veldavik.mobile.MobileApp;
import com.veldavik.mobile.R;
import com.veldavik.mobile.classes.CustomSpinnerItem;
import com.veldavik.mobile.i18n.PPInputField;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.utils.AdditionalInfoItem;
import com.veldavik.mobile.utils.AppData;
import com.veldavik.mobile.utils.LoginUtils;
import com.veldavik.mobile.utils.PCountry;
import com.veldavik.mobile.utils.PDialog;
import com.veldavik.mobile.utils.POperatorSettings;
import com.veldavik.mobile.utils.PhoneNumberUtils;
import com.veldavik.mobile.utils.ProfileInput;
import com.veldavik.mobile.utils.ProfileInputSorter;
import com.veldavik.mobile.utils.ProfileInputSorterRunnable;
import com.veldavik.mobile.utils.Router;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.ViewUtils;
import com.veldavik.mobile.utils.Whitelabel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdeferred.Deferred;
import org.jdeferred.DonePipe;
import org.jdeferred.Promise;
import org.jdeferred.impl.DefaultDeferredManager;
import org.jdeferred.impl.DeferredObject;
import org.jdeferred.multiple.MultipleResults;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileActivity extends PActivity {
  /**
   * Account record from the server's "data" object. It is set in loadData and read by both section
   * builders, which turn missing or JSON-null keys into empty strings.
   */
  JSONObject userData;
  /**
   * Operator profile settings, taken when the activity is constructed. show(key) decides whether
   * an input is built and requires(key) whether it is mandatory. The validation methods read the
   * same settings again through MobileApp instead of using this field.
   */
  POperatorSettings.Profile profile = MobileApp.getOperatorSettings().getProfile();
  /**
   * Parsed extra info items, replaced on each account load. Items with a negative sort index go
   * into the main form and the rest into the separate section.
   */
  private List<AdditionalInfoItem> additionalInfoItems = new ArrayList<>();
  /**
   * Descriptors for the main form in creation order, headers included. Hidden ones stay in this
   * list but are filtered out before any view is built.
   */
  private List<ProfileInput> profileInputs = new ArrayList<>();

  /**
   * Holds only the extra info items that actually received an input view. Validation and the
   * submitted response array read from this list, so an item without a view is neither checked nor
   * sent.
   */
  private final List<AdditionalInfoItem> additionalInfoItemsWithFields = new ArrayList<>();
  /**
   * Country options, appended by loadCountryData and later mapped to list options with the ISO
   * code as value and the name as label.
   */
  private final ArrayList<PCountry> countries = new ArrayList<>();
  /**
   * State abbreviations for the current country. loadStateData swaps in a new list each time, and
   * both the initial state input and later spinner updates copy from it.
   */
  private List<String> states = new ArrayList<>();

  // Edit text fields
  private EditText firstNameTextBox;
  private EditText lastNameTextBox;
  private EditText phoneNumberTextBox;
  private EditText emailAddressTextBox;
  private EditText mailingAddressStreetTextBox;
  private EditText mailingAddress2TextBox;
  private EditText mailingAddressCityTextBox;
  /**
   * Both spinners hold CustomSpinnerItem entries. The save path and the country listener read
   * getValue() as a String and skip a null value.
   */
  private Spinner mailingAddressStateSpinner;
  private Spinner mailingAddressCountrySpinner;
  private EditText mailingAddressZipTextBox;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_profile);

    setupUI(findViewById(R.id.parent));
    // Starting with a canceled result means that leaving without a successful save reports
    // RESULT_CANCELED; parseSaveResponse switches it to RESULT_OK.
    setResult(RESULT_CANCELED);
    // Only the asynchronous load starts here; the promise chain in loadData fills in the form
    // views later.
    loadData();
  }

  /**
   * In the signup flow, a user who already has a PIN is logged out and one without a PIN is sent
   * on to create one. This screen finishes in every case.
   */
  @Override
  public void navigateBack() {
    boolean zoneCashSignup = activityParams.getBoolean("whitelabelsignupzonecash", false);

    if (zoneCashSignup) {
      if (AppData.getBoolean("HAS_PIN")) {
        LoginUtils.logout();
      } else {
        startActivity(new Intent(this, CreatePinActivity.class));
      }
    }

    finish();
  }

  // Load list of countries from the server
  private Promise loadCountryData() {
    final Deferred deferred = new DeferredObject<>();

    // When the country input is hidden, no request is made and an already resolved "skip" is
    // returned, so the combined wait in loadData does not block on it.
    if (!profile.show("paddresscountry")) {
      return deferred.resolve("skip");
    }

    PRestService.getCountries(
        response -> {
          try {
            JSONArray countries = response.getJSONArray("data");
            for (int i = 0; i < countries.length(); i++) {
              this.countries.add(new PCountry(countries.getJSONObject(i)));
            }
          } catch (JSONException e) {
            // A malformed payload is only logged. The promise still resolves "done" with whatever
            // countries were parsed before the error, so the form can be built with a partial or
            // empty list.
            e.printStackTrace();
          }

          // When Done Resolve
          deferred.resolve("done");
        },
        response -> {
          ViewUtils.showApiErrorMessage(response);
          // An API failure rejects. That makes the combined when(...) in loadData fail and stops
          // the form from being built; the fail handler there only hides the loading spinner.
          deferred.reject(new Exception("apiFailure"));
        });

    return deferred.promise();
  }

  // Load list of states for the given country from the server
  private Promise<String, Exception, Double> loadStateData(final String countryIsoCode) {
    final Deferred deferred = new DeferredObject<>();

    // Returns the same early "skip" as for countries when the state input is hidden. The country
    // spinner listener then receives "skip" and changes nothing.
    if (!profile.show("paddressstateabbreviation")) {
      return deferred.resolve("skip");
    }

    PRestService.getStates(
        new HashMap<String, String>() {
          {
            // The country ISO code is sent as isoCode. Callers pass either the selected spinner
            // value or the value of getCountriesStateSelector().
            put("isoCode", countryIsoCode);
          }
        },
        response -> {
          try {
            JSONArray states =
                response.getJSONObject("data").optJSONArray("stateabbreviation");
            // The list is replaced rather than appended to, so options from a previously selected
            // country never mix with the new ones.
            this.states = new ArrayList<>();
            for (int i = 0; i < states.length(); i++) {
              this.states.add(states.getString(i));
            }
          } catch (JSONException e) {
            e.printStackTrace();
          }

          // When Done Resolve
          deferred.resolve("done");
        },
        response -> {
          // Show API Error Message
          ViewUtils.showApiErrorMessage(
              response, Strings.get("lpnw_states_error_title"), Strings.get("lpnw_states_error_message"));

          // When States Not Found Error Resolve Error
          deferred.resolve("statesNotFound");
        },
        response -> {
          // The third callback shows the default message and rejects on a general API failure. The
          // second callback instead shows a states-specific message and resolves "statesNotFound",
          // so the caller can empty the state options and carry on.
          ViewUtils.showApiErrorMessage(response);

          // When API Failure Reject
          deferred.reject(new Exception("apiFailure"));
        });

    return deferred.promise();
  }

  /**
   * Drives the whole screen: fetch the account, load countries and states together, then generate
   * descriptors, build views, hook up the country spinner and add the extra info section. The done
   * or fail handler hides the loading spinner shown here, and so does the account error callback.
   */
  private void loadData() {
    showSpinner(Strings.get(R.string.loading));
    PRestService.getAccountInfo(
        response -> {
          try {
            // If "data" is missing, the error is only logged and userData keeps its previous
            // value.
            userData = response.getJSONObject("data");
          } catch (JSONException e) {
            e.printStackTrace();
          }

          // Extra info items are parsed before the country and state calls because
          // buildProfileInputs later needs the negative-index ones.
          additionalInfoItems = getAdditionalInfoItems(userData);

          // Cleared before any view is built, so items recorded by an earlier build are not
          // validated or submitted twice.
          additionalInfoItemsWithFields.clear();

          // During the zone cash signup flow a footer text is shown along with adjusted texts.
          if (activityParams.getBoolean("whitelabelsignupzonecash", false)) {
            // Show Footer Text & Change Save Button Text & Change Header Text
            findViewById(R.id.footertext).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.saveProfileButton)).setText(Strings.get(R.string.pfw_continue));
            ((TextView) findViewById(R.id.viewHeader)).setText(Strings.get(R.string.pfw_window_title));
          }

          // Populate Country and State Data
          new DefaultDeferredManager()
              .when(
                  loadCountryData(), loadStateData(MobileApp.getOperatorSettings().getCountriesStateSelector()))
              .then(
                  new DonePipe<MultipleResults, String, Exception, Double>() {
                    // Runs only after both loads resolve. The initial state list was requested for
                    // getCountriesStateSelector(), not for the user's saved country. A JSON error
                    // while generating descriptors is logged and turned into a resolved "skip", so
                    // views are still built from whatever descriptors were added before the error.
                    @Override
                    public Promise<String, Exception, Double> pipeDone(MultipleResults result) {
                      try {
                        return generateProfileInputs();
                      } catch (JSONException e) {
                        e.printStackTrace();
                      }

                      // Return Resolved
                      return new DeferredObject<String, Exception, Double>().resolve("skip");
                    }
                  })
              .then(
                  new DonePipe<String, String, Exception, Double>() {
                    // The order matters: buildProfileInputs assigns mailingAddressCountrySpinner,
                    // and setSpinnerListeners attaches nothing while that field is null. The
                    // promise from buildAdditionalInfoItems feeds the final done handler.
                    @Override
                    public Promise<String, Exception, Double> pipeDone(String result) {
                      // Display Select Fields for Input
                      buildProfileInputs();

                      // Listen for Change Events on Country Spinner
                      setSpinnerListeners();

                      // Build Additional Info Items
                      return buildAdditionalInfoItems();
                    }
                  })
              .done(result -> hideSpinner())
              .fail(error -> hideSpinner());
        },
        response -> {
          hideSpinner();
          ViewUtils.showApiErrorMessage(response);
        });
  }

  /**
   * Fills profileInputs synchronously and returns an already resolved promise so it fits the pipe
   * chain. The required section comes first, so its header and fields precede the address ones in
   * the list.
   */
  private Promise<String, Exception, Double> generateProfileInputs() throws JSONException {
    buildRequiredInfoSection();

    buildAddressInfoSection();

    return new DeferredObject<String, Exception, Double>().resolve("done");
  }

  private void buildRequiredInfoSection() throws JSONException {
    // isNull is true both for an absent key and for JSON null, so either case becomes an empty
    // string.
    String firstName =
        userData.isNull("firstname") ? "" : userData.getString("firstname");
    String lastName =
        userData.isNull("lastname") ? "" : userData.getString("lastname");
    String phoneNumber =
        userData.isNull("phonenumber")
            ? ""
            : userData.getString("phonenumber");
    String emailAddress =
        userData.isNull("emailaddress")
            ? ""
            : userData.getString("emailaddress");

    // Get Email & Phone Type IDs; types 1 and 2 lock the field
    String phoneTypeId =
        userData.isNull("phonetype_id")
            ? ""
            : userData.getString("phonetype_id");
    String emailTypeId =
        userData.isNull("emailtype_id")
            ? ""
            : userData.getString("emailtype_id");

    // One variable is reused: each block creates a new descriptor, sets it up and appends it, so
    // the list order matches the order of these blocks.
    ProfileInput profileInput;

    // Required Info Section Header
    profileInput = new ProfileInput();
    // This header is shown only when Whitelabel.getId() is non-zero. It carries headerText and no
    // itemName, which sends it to the header branch when views are built.
    profileInput.enabled = Whitelabel.getId() != 0;
    profileInput.headerText = Strings.get("pfw_header_text");
    profileInputs.add(profileInput);

    // First Name
    profileInput = new ProfileInput();
    profileInput.enabled = profile.show("firstname");
    profileInput.required = profile.requires("firstname");
    profileInput.inputType = InputType.TYPE_CLASS_TEXT;
    profileInput.itemName = "firstname";
    profileInput.labelText = Strings.get("pfw_fname_hint_text");
    profileInput.previousResponse = firstName.trim();
    profileInputs.add(profileInput);

    // Last Name
    profileInput = new ProfileInput();
    profileInput.enabled = profile.show("lastname");
    profileInput.required = profile.requires("lastname");
    profileInput.inputType = InputType.TYPE_CLASS_TEXT;
    profileInput.itemName = "lastname";
    profileInput.labelText = Strings.get("pfw_lname_hint_text");
    profileInput.previousResponse = lastName.trim();
    profileInputs.add(profileInput);

    // Phone Number
    profileInput = new ProfileInput();
    profileInput.enabled = profile.show("phonenumber");
    profileInput.required = profile.requires("phonenumber");
    // A phone type id of "1" or "2" marks the field disabled while it is still shown. Any other
    // value, including the empty string for a missing id, leaves it editable.
    profileInput.disabled = phoneTypeId.equals("1") || phoneTypeId.equals("2");
    profileInput.inputType = InputType.TYPE_CLASS_TEXT;
    profileInput.keyboardType = InputType.TYPE_CLASS_PHONE;
    profileInput.itemName = "phonenumber";
    profileInput.labelText = Strings.get("pfw_phone");
    // The stored number is shown formatted; getSaveDataParams deformats the field text again
    // before sending it.
    profileInput.previousResponse = PhoneNumberUtils.formatPhoneNumber(phoneNumber.trim());
    profileInputs.add(profileInput);

    // Email Address
    profileInput = new ProfileInput();
    profileInput.enabled = profile.show("emailaddress");
    profileInput.required = profile.requires("emailaddress");
    profileInput.disabled = emailTypeId.equals("1") || emailTypeId.equals("2");
    profileInput.inputType = InputType.TYPE_CLASS_TEXT;
    profileInput.keyboardType = ProfileInput.KeyboardType.EMAIL;
    profileInput.itemName = "emailaddress";
    profileInput.labelText = Strings.get("pfw_email");
    profileInput.previousResponse = emailAddress.trim();
    profileInputs.add(profileInput);
  }

  /**
   * Builds the mailing address header and six fields in a fixed order. The state and country
   * options copy the lists filled by the earlier loads, so this must run after loadStateData and
   * loadCountryData have resolved.
   */
  private void buildAddressInfoSection() throws JSONException {
    String paddress =
        userData.isNull("address") ? "" : userData.getString("address");
    String paddress2 =
        userData.isNull("address2") ? "" : userData.getString("address2");
    String pcity = userData.isNull("city") ? "" : userData.getString("city");
    String pstateabbreviation =
        userData.isNull("stateabbreviation")
            ? ""
            : userData.getString("stateabbreviation");
    String pcountryabbreviation =
        userData.isNull("country_abbreviation")
            ? ""
            : userData.getString("country_abbreviation");
    String pzipcode =
        userData.isNull("zipcode") ? "" : userData.getString("zipcode");

    // Get default state if the user has none
    pstateabbreviation = pstateabbreviation.trim();
    // The check uses the trimmed value, so a whitespace-only stored state also falls back to the
    // operator default. Without a default, the state stays empty.
    if (pstateabbreviation.length() == 0 && MobileApp.getOperatorSettings().getDefaultState() != null) {
      pstateabbreviation = MobileApp.getOperatorSettings().getDefaultState();
    }

    ProfileInput profileInput;

    // Address Info Section Header
    profileInput = new ProfileInput();
    // The header is shown if at least one of the six address inputs is shown, and hidden only when
    // all of them are.
    profileInput.enabled =
        profile.show("paddress")
            || profile.show("paddress2")
            || profile.show("paddresscity")
            || profile.show("paddressstateabbreviation")
            || profile.show("paddresscountry")
            || profile.show("paddresszip");
    profileInput.headerText = Strings.get("pfw_mailing_addr");
    profileInputs.add(profileInput);

    // Mailing Address Street
    profileInput = new ProfileInput();
    profileInput.enabled = profile.show("paddress");
    profileInput.required = profile.requires("paddress");
    profileInput.inputType = InputType.TYPE_CLASS_TEXT;
    profileInput.keyboardType = ProfileInput.KeyboardType.POSTAL;
    profileInput.itemName = "paddress";
    profileInput.labelText = Strings.get("pfw_addr_street_hint_text");
    profileInput.previousResponse = paddress.trim();
    profileInputs.add(profileInput);

    // Mailing Address 2
    profileInput = new ProfileInput();
    profileInput.enabled = profile.show("paddress2");
    profileInput.required = profile.requires("paddress2");
    profileInput.inputType = InputType.TYPE_CLASS_TEXT;
    profileInput.keyboardType = ProfileInput.KeyboardType.POSTAL;
    profileInput.itemName = "paddress2";
    profileInput.labelText = "";
    profileInput.previousResponse = paddress2.trim();
    profileInputs.add(profileInput);

    // Mailing Address City
    profileInput = new ProfileInput();
    profileInput.enabled = profile.show("paddresscity");
    profileInput.required = profile.requires("paddresscity");
    profileInput.inputType = InputType.TYPE_CLASS_TEXT;
    profileInput.itemName = "paddresscity";
    profileInput.labelText = Strings.get("pfw_addr_city_hint_text");
    profileInput.previousResponse = pcity.trim();
    profileInputs.add(profileInput);

    // Mailing Address State (list input)
    profileInput = new ProfileInput();
    profileInput.enabled = profile.show("paddressstateabbreviation");
    profileInput.required = profile.requires("paddressstateabbreviation");
    profileInput.inputType = 2;
    profileInput.itemName = "paddressstateabbreviation";
    profileInput.labelText = Strings.get("pfw_addr_state_hint_text");
    // Each state abbreviation serves as both value and label; "CA", for example, becomes the
    // option ("CA", "CA"). The stored or default abbreviation is kept as previousResponse.
    profileInput.listOptions =
        Stream.of(states)
            .map(stateOption -> new ProfileInput.ProfileInputListOption(stateOption, stateOption))
            .collect(Collectors.toCollection(ArrayList::new));
    profileInput.previousResponse = pstateabbreviation;
    profileInputs.add(profileInput);

    // Mailing Address Country (list input)
    profileInput = new ProfileInput();
    profileInput.enabled = profile.show("paddresscountry");
    profileInput.required = profile.requires("paddresscountry");
    profileInput.inputType = 2;
    profileInput.itemName = "paddresscountry";
    profileInput.labelText = Strings.get("pfw_addr_country_hint_text");
    // Country options pair the ISO code as value with the display name as label.
    profileInput.listOptions =
        Stream.of(countries)
            .map(
                country -> new ProfileInput.ProfileInputListOption(country.getIsoCode(), country.getName()))
            .collect(Collectors.toCollection(ArrayList::new));
    profileInput.previousResponse = pcountryabbreviation.trim();
    profileInputs.add(profileInput);

    // Mailing Address Zip
    profileInput = new ProfileInput();
    profileInput.enabled = profile.show("paddresszip");
    profileInput.required = profile.requires("paddresszip");
    profileInput.inputType = InputType.TYPE_CLASS_TEXT;
    profileInput.keyboardType = InputType.TYPE_CLASS_TEXT;
    profileInput.itemName = "paddresszip";
    profileInput.labelText = Strings.get("pfw_addr_zip_hint_text");
    profileInput.previousResponse = pzipcode.trim();
    profileInputs.add(profileInput);
  }

  /**
   * Builds the main form views and captures the typed field references. The negative-index extra
   * info items and the enabled descriptors go to ProfileInputSorter, whose callback adds each
   * item's view to the container. Afterwards, each built field is assigned to its typed member by
   * itemName.
   */
  private void buildProfileInputs() {
    // Keeps only negative sort indexes, in ascending order. For indexes -3, -1, 0 and 2 this keeps
    // -3 then -1, while 0 and 2 are left for buildAdditionalInfoItems, so each item lands in
    // exactly one section.
    final List<AdditionalInfoItem> beforeInputs =
        Stream.of(additionalInfoItems)
            .filter(item -> item.getSortIndex() < 0)
            .sorted((a, b) -> Integer.valueOf(a.getSortIndex()).compareTo(Integer.valueOf(b.getSortIndex())))
            .collect(Collectors.toCollection(ArrayList::new));
    // Hidden descriptors never reach the sorter, so their views are never built and their typed
    // fields stay null.
    final List<ProfileInput> enabledProfileInputs = $.filter(profileInputs, ProfileInput::isEnabled);

    ProfileInputSorter pis =
        new ProfileInputSorter(beforeInputs, enabledProfileInputs, new ProfileInputSorterRunnable() {
          @Override
          public void run() {
            // Callback body for the single item held in input; a return here ends only this call.
            LinearLayout profileInputContainer = findViewById(R.id.profileInputContainer);
            int marginBottom = getResources().getDimensionPixelOffset(R.dimen.form_vertical_spacing);

            // Profile Input
            if (input instanceof ProfileInput) {
              ProfileInput profileInput = (ProfileInput) input;

              // Section Header Input Field
              if (profileInput.headerText != null) {
                profileInput.buildSectionHeaderLabelContainer(ProfileActivity.this);

                // Headers get the smaller vertical spacing, while regular fields and extra info
                // items get the standard one.
                int marginBottomForHeader =
                    getResources().getDimensionPixelOffset(R.dimen.form_vertical_spacing_small);
                ((LinearLayout.LayoutParams) profileInput.getSectionHeaderLabelContainer().getLayoutParams())
                    .setMargins(0, 0, 0, marginBottomForHeader);
                profileInputContainer.addView(profileInput.getSectionHeaderLabelContainer());

                // Regular Form Input Field
              } else {
                profileInput.buildInputField(ProfileActivity.this);

                // A descriptor whose builder produced no field is not added to the container.
                if (profileInput.getInputField() == null) {
                  return;
                }

                ((RelativeLayout.LayoutParams) profileInput.getInputField().getContainer().getLayoutParams())
                    .setMargins(0, 0, 0, marginBottom);
                profileInputContainer.addView(profileInput.getInputField());
              }

              // Additional Info Item
            } else if (input instanceof AdditionalInfoItem) {
              AdditionalInfoItem additionalInfoItem = (AdditionalInfoItem) input;
              // Extra info items placed in the main form are also recorded in
              // additionalInfoItemsWithFields once their field exists. They are therefore
              // validated and submitted like the ones in the separate section.
              additionalInfoItem.buildInputField(ProfileActivity.this);

              if (additionalInfoItem.getInputField() == null) {
                return;
              }

              ((RelativeLayout.LayoutParams)
                      additionalInfoItem.getInputField().getContainer().getLayoutParams())
                  .setMargins(0, 0, 0, marginBottom);
              profileInputContainer.addView(additionalInfoItem.getInputField());

              // Add Additional Info Item With Fields
              additionalInfoItemsWithFields.add(additionalInfoItem);
            }
          }
        });

    pis.sortInputs();
    pis.buildInputs();

    // Add Input Field to Correct Variable
    Stream.of(profileInputs)
        .forEach(
            new Consumer<ProfileInput>() {
              @Override
              public void accept(ProfileInput profileInput) {
                PPInputField inputField = profileInput.getInputField();

                // Headers and inputs without a built field are skipped, which also avoids
                // switching on a header's null itemName.
                if (inputField == null) {
                  return;
                }

                // The casts follow the kind of field each item builds: EditText for text inputs
                // and Spinner for the state and country list inputs. Any other itemName is left
                // uncaptured.
                switch (profileInput.itemName) {
                  case "firstname":
                    firstNameTextBox = (EditText) inputField.getField();
                    break;
                  case "lastname":
                    lastNameTextBox = (EditText) inputField.getField();
                    break;
                  case "phonenumber":
                    phoneNumberTextBox = (EditText) inputField.getField();
                    break;
                  case "emailaddress":
                    emailAddressTextBox = (EditText) inputField.getField();
                    break;
                  case "paddress":
                    mailingAddressStreetTextBox = (EditText) inputField.getField();
                    break;
                  case "paddress2":
                    mailingAddress2TextBox = (EditText) inputField.getField();
                    break;
                  case "paddresscity":
                    mailingAddressCityTextBox = (EditText) inputField.getField();
                    break;
                  case "paddressstateabbreviation":
                    mailingAddressStateSpinner = (Spinner) inputField.getField();
                    break;
                  case "paddresszip":
                    mailingAddressZipTextBox = (EditText) inputField.getField();
                    break;
                  case "paddresscountry":
                    mailingAddressCountrySpinner = (Spinner) inputField.getField();
                    break;
                }
              }
            });

    // Show Info Section
    if (!enabledProfileInputs.isEmpty() || !beforeInputs.isEmpty()) {
      // The container becomes visible when at least one enabled descriptor or one negative-index
      // extra info item exists, even if every build then returned no field.
      findViewById(R.id.profileInputContainer).setVisibility(View.VISIBLE);
    }
  }

  /**
   * Parses extra info items from the account record. A missing array yields an empty list, and an
   * entry that fails to parse is logged and skipped.
   */
  private List<AdditionalInfoItem> getAdditionalInfoItems(JSONObject data) {
    final List<AdditionalInfoItem> additionalInfoItems = new ArrayList<>();
    final JSONArray additionalInfoList =
        data.optJSONArray("additionalinfoitems");

    if (additionalInfoList != null) {
      for (int i = 0; i < additionalInfoList.length(); i++) {

        AdditionalInfoItem additionalInfoItem;
        try {
          additionalInfoItem = new AdditionalInfoItem(additionalInfoList.getJSONObject(i));
        } catch (JSONException e) {
          e.printStackTrace();
          continue;
        }

        // Outside the signup flow every parsed item is kept; inside it, only items flagged for
        // display during registration are kept.
        if (!activityParams.getBoolean("whitelabelsignupzonecash", false)
            || additionalInfoItem.isDisplayedDuringRegistration()) {
          additionalInfoItems.add(additionalInfoItem);
        }
      }
    }

    return additionalInfoItems;
  }

  // Listen for the change in the selected item for the country spinner,
  // and update the state spinner accordingly.
  private void setSpinnerListeners() {
    // Nothing is attached when the country input was hidden or its field was not built.
    if (mailingAddressCountrySpinner != null) {
      AdapterView.OnItemSelectedListener listener =
          new AdapterView.OnItemSelectedListener() {
            // Each selection reloads the states for the chosen country and rewrites the state
            // input's options. A missing selection or a null value falls back to
            // getCountriesStateSelector().
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
              final String countryISOCode;

              String DEFAULT_COUNTRY = MobileApp.getOperatorSettings().getCountriesStateSelector();
              if (mailingAddressCountrySpinner.getSelectedItem() != null
                  && ((CustomSpinnerItem) mailingAddressCountrySpinner.getSelectedItem()).getValue() != null) {
                CustomSpinnerItem selectedCountry =
                    (CustomSpinnerItem) mailingAddressCountrySpinner.getSelectedItem();
                countryISOCode = (String) selectedCountry.getValue();
              } else {
                countryISOCode = DEFAULT_COUNTRY;
              }

              // The result string picks the branch. "done" copies the new states into options and
              // "statesNotFound" empties them; "skip" or a rejection leaves the state input
              // unchanged.
              loadStateData(countryISOCode)
                  .then(
                      result -> {
                        if (result == "done") {
                          Optional<ProfileInput> stateSpinner =
                              Stream.of(profileInputs)
                                  .filter(
                                      new Predicate<ProfileInput>() {
                                        @Override
                                        public boolean test(ProfileInput item) {
                                          return item.itemName != null
                                              && item.itemName.equals("paddressstateabbreviation");
                                        }
                                      })
                                  .findFirst();

                          // The state descriptor is found by itemName in profileInputs. When the
                          // state input is hidden, loadStateData returns "skip", so this branch is
                          // not reached.
                          if (stateSpinner.isPresent()) {
                            stateSpinner
                                .get()
                                .updateListOptions(
                                    Stream.of(states)
                                        .map(
                                            stateOption ->
                                                new ProfileInput.ProfileInputListOption(
                                                    stateOption, stateOption))
                                        .collect(Collectors.toCollection(ArrayList::new)));
                          }
                        } else if (result == "statesNotFound") {
                          Optional<ProfileInput> stateSpinner =
                              Stream.of(profileInputs)
                                  .filter(
                                      new Predicate<ProfileInput>() {
                                        @Override
                                        public boolean test(ProfileInput item) {
                                          return item.itemName != null
                                              && item.itemName.equals("paddressstateabbreviation");
                                        }
                                      })
                                  .findFirst();
                          stateSpinner.get().updateListOptions(new ArrayList<ProfileInput.ProfileInputListOption>());
                        }
                      });
            }

            public void onNothingSelected(AdapterView<?> parent) {}
          };

      mailingAddressCountrySpinner.setOnItemSelectedListener(listener);
    }
  }

  /**
   * Passes when there is no phone field. Otherwise it fails only when the phone is required and is
   * either blank or rejected by phoneNumberIsValid, so an invalid optional number is accepted
   * here.
   */
  private boolean verifyPhoneNumberInput() {
    // Nothing to validate without a phone number field
    if (phoneNumberTextBox == null) {
      return true;
    }

    boolean isValid = true;

    boolean isRequired = MobileApp.getOperatorSettings().getProfile().requires("phonenumber");
    String phoneNumber = phoneNumberTextBox.getText().toString();

    if (isRequired && (phoneNumber.isEmpty() || !PhoneNumberUtils.phoneNumberIsValid(phoneNumber))) {
      isValid = false;
    }

    return isValid;
  }

  /**
   * Uses the same rule as the phone check, with ViewUtils.validateEmail. An optional invalid
   * address passes, and getSaveDataParams then sends emailReceipts as "0".
   */
  private boolean verifyEmailAddressInput() {
    // Nothing to validate without an email address field
    if (emailAddressTextBox == null) {
      return true;
    }

    boolean isValid = true;

    boolean isRequired = MobileApp.getOperatorSettings().getProfile().requires("emailaddress");
    String emailAddress = emailAddressTextBox.getText().toString();

    if (isRequired && (emailAddress.isEmpty() || !ViewUtils.validateEmail(emailAddress))) {
      isValid = false;
    }

    return isValid;
  }

  /**
   * Checks in a fixed order and stops at the first failure: blank required values, then phone,
   * then email, then extra info items. The map keys are the descriptor itemNames, so requires(key)
   * uses the same keys the form was built with. A value of only spaces counts as blank.
   */
  private Boolean verifyInputs(HashMap<String, String> saveData) {
    for (Map.Entry<String, String> entry : saveData.entrySet()) {
      String value = entry.getValue().trim();
      String key = entry.getKey();
      if (MobileApp.getOperatorSettings().getProfile().requires(key)) {
        if (value.length() < 1) {
          return false;
        }
      }
    }

    if (!verifyPhoneNumberInput()) {
      return false;
    } else if (!verifyEmailAddressInput()) {
      return false;
    } else if (!validateAdditionalInfoInput()) {
      return false;
    }

    return true;
  }

  /**
   * Collects the values, validates them and submits. One generic alert covers every validation
   * failure without naming the field that failed.
   */
  private void saveData() {
    HashMap<String, String> saveData = getSaveDataParams();

    if (verifyInputs(saveData)) {
      showSpinner(Strings.get(R.string.pfw_saving));
      // On success the spinner is hidden before parseSaveResponse stores the values locally and
      // moves on.
      PRestService.updateAccountInfo(
          saveData,
          response -> {
            hideSpinner();
            parseSaveResponse();
          },
          response -> {
            hideSpinner();
            ViewUtils.showApiErrorMessage(response);
          });
    } else {
      ViewUtils.alert(this, Strings.get(R.string.error), Strings.get(R.string.pfa_no_data));
    }
  }

  /**
   * Builds the request map only from fields that were built, so hidden inputs are left out
   * entirely rather than sent as empty strings. The phone and email values also set the reminder
   * and receipt flags.
   */
  private HashMap<String, String> getSaveDataParams() {
    HashMap<String, String> saveData = new HashMap<>();

    // Add Info to Save Data for each field
    if (firstNameTextBox != null) {
      saveData.put("firstname", firstNameTextBox.getText().toString());
    }

    if (lastNameTextBox != null) {
      saveData.put("lastname", lastNameTextBox.getText().toString());
    }

    if (phoneNumberTextBox != null) {
      // The phone is stored without the formatting added when the form was filled, and the
      // validity check below runs on this deformatted value.
      saveData.put("phonenumber", PhoneNumberUtils.deformatPhoneNumber(phoneNumberTextBox.getText().toString()));

      // Update SMS Reminder Profile Setting to be the Same as the Phone Number Validity
      // Only if enablingSMSReminders is true
      boolean enablingSMSReminders = activityParams.getBoolean("enablingSMSReminders", false);
      boolean phoneNumberIsValid = PhoneNumberUtils.phoneNumberIsValid(saveData.get("phonenumber"));
      // There are three outcomes: a valid number with enablingSMSReminders set sends "1", an
      // invalid number sends "0", and a valid number without the flag leaves sendReminder out.
      if (enablingSMSReminders && phoneNumberIsValid) {
        saveData.put("sendReminder", "1");
      } else if (!phoneNumberIsValid) {
        saveData.put("sendReminder", "0");
      }
    }

    if (emailAddressTextBox != null) {
      saveData.put("emailaddress", emailAddressTextBox.getText().toString());

      // Update Email Receipts Profile Setting to be the Same as the Email Address Validity
      // Only if enablingEmailReceipts is true
      boolean enablingEmailReceipts = activityParams.getBoolean("enablingEmailReceipts", false);
      // Email receipts follow the same three-way rule as SMS reminders: "1", "0", or the key left
      // out.
      boolean emailAddressIsValid = ViewUtils.validateEmail(saveData.get("emailaddress"));
      if (enablingEmailReceipts && emailAddressIsValid) {
        saveData.put("emailReceipts", "1");
      } else if (!emailAddressIsValid) {
        saveData.put("emailReceipts", "0");
      }
    }

    if (mailingAddressStreetTextBox != null) {
      saveData.put("paddress", mailingAddressStreetTextBox.getText().toString());
    }

    if (mailingAddress2TextBox != null) {
      saveData.put("paddress2", mailingAddress2TextBox.getText().toString());
    }

    if (mailingAddressCityTextBox != null) {
      saveData.put("paddresscity", mailingAddressCityTextBox.getText().toString());
    }

    if (mailingAddressStateSpinner != null) {
      // A spinner value is saved only when a selection exists and its value is non-null; otherwise
      // the key is left out.
      if (mailingAddressStateSpinner.getSelectedItem() != null) {
        CustomSpinnerItem selectedState =
            (CustomSpinnerItem) mailingAddressStateSpinner.getSelectedItem();
        String stateAbbr = (String) selectedState.getValue();
        if (stateAbbr != null) {
          saveData.put("paddressstateabbreviation", stateAbbr);
        }
      }
    }

    if (mailingAddressCountrySpinner != null) {
      if (mailingAddressCountrySpinner.getSelectedItem() != null) {
        CustomSpinnerItem selectedCountry =
            (CustomSpinnerItem) mailingAddressCountrySpinner.getSelectedItem();
        String countryAbbr = (String) selectedCountry.getValue();
        if (countryAbbr != null) {
          saveData.put("paddresscountry", countryAbbr);
        }
      }
    }

    if (mailingAddressZipTextBox != null) {
      saveData.put("paddresszip", mailingAddressZipTextBox.getText().toString());
    }

    // Additional Info Items
    JSONArray additionalInfoResponses = getAdditionalInfoResponseArray();
    // The responses are sent as one JSON string, and the key is omitted when no item produced a
    // response.
    if (additionalInfoResponses.length() > 0) {
      saveData.put("additionalInfoResponses", additionalInfoResponses.toString());
    }

    return saveData;
  }

  /**
   * Runs after a successful update. It marks the result OK, copies names, email and phone validity
   * into AppData, then routes onward in the signup flow or shows a confirmation that finishes the
   * activity.
   */
  private void parseSaveResponse() {
    setResult(RESULT_OK);

    if (firstNameTextBox != null) {
      AppData.setString("USER_FIRST_NAME", firstNameTextBox.getText().toString().trim());
    }

    if (lastNameTextBox != null) {
      AppData.setString("USER_LAST_NAME", lastNameTextBox.getText().toString().trim());
    }

    if (phoneNumberTextBox != null) {
      // HAS_PHONE_NUMBER is checked against the field text as shown, not the deformatted value
      // that was sent.
      AppData.setBoolean(
          "HAS_PHONE_NUMBER",
          PhoneNumberUtils.phoneNumberIsValid(phoneNumberTextBox.getText().toString()));
    }

    if (emailAddressTextBox != null) {
      AppData.setString("EMAIL_ADDRESS", emailAddressTextBox.getText().toString().trim());
    }

    if (activityParams.getBoolean("whitelabelsignupzonecash", false)) {
      // Move on to the next of the zonecash pages
      Router.go(
          ZoneCashPurchaseActivity.class,
          new HashMap<String, Object>() {
            {
              put("whitelabelsignupzonecash", true);
            }
          });
    } else {
      runOnUiThread(
          () -> {
            // The dialog is skipped if the activity is already finishing by the time this runs on
            // the UI thread.
            if (isFinishing()) {
              return;
            }

            final PDialog dialog =
                new PDialog(
                    ProfileActivity.this,
                    Strings.get(R.string.pfw_save_success_title),
                    Strings.get(R.string.pfw_save_success_message),
                    ProfileActivity.this::finish);
            dialog.show();
          });
    }
  }

  /**
   * Builds the separate extra info section from items with sort index zero or more, in ascending
   * order; index 0 is included despite the variable name. Returns a resolved promise: "skip" when
   * there are no such items, so the section stays hidden, otherwise "done".
   */
  private Promise<String, Exception, Double> buildAdditionalInfoItems() {
    final List<AdditionalInfoItem> additionalInfoItemsWithSortIndexGreaterThanZero =
        Stream.of(additionalInfoItems)
            .filter(item -> -1 < item.getSortIndex())
            .sorted((a, b) -> Integer.valueOf(a.getSortIndex()).compareTo(Integer.valueOf(b.getSortIndex())))
            .collect(Collectors.toCollection(ArrayList::new));

    // Exit if no Additional Info Items
    if (additionalInfoItemsWithSortIndexGreaterThanZero.isEmpty()) {
      return new DeferredObject<String, Exception, Double>().resolve("skip");
    }

    // Show Additional Section Header
    findViewById(R.id.additionalInfoContainer).setVisibility(View.VISIBLE);

    // Iterate over Info Items and Build with Correct Margins
    LinearLayout additionalInfoItemsContainer = findViewById(R.id.additionalInfoItemsContainer);

    int marginBottom = getResources().getDimensionPixelOffset(R.dimen.form_vertical_spacing);
    for (AdditionalInfoItem additionalInfoItem : additionalInfoItemsWithSortIndexGreaterThanZero) {
      additionalInfoItem.buildInputField(this);

      // An item without a built field is skipped and not recorded, so it is neither validated nor
      // submitted.
      if (additionalInfoItem.getInputField() == null) {
        continue;
      }

      ((RelativeLayout.LayoutParams) additionalInfoItem.getInputField().getContainer().getLayoutParams())
          .setMargins(0, 0, 0, marginBottom);
      additionalInfoItemsContainer.addView(additionalInfoItem.getInputField());

      // Add Additional Info Item With Fields
      additionalInfoItemsWithFields.add(additionalInfoItem);
    }

    return new DeferredObject<String, Exception, Double>().resolve("done");
  }

  /**
   * True when no recorded item fails validateInput, which includes the case of an empty list.
   */
  private boolean validateAdditionalInfoInput() {
    return $.filter(additionalInfoItemsWithFields, item -> !item.validateInput()).isEmpty();
  }

  /**
   * Gathers one response object per recorded item and skips null responses; an empty array makes
   * getSaveDataParams omit the key.
   */
  private JSONArray getAdditionalInfoResponseArray() {
    JSONArray additionalInfoResponses = new JSONArray();

    JSONObject jsonObject;
    for (AdditionalInfoItem additionalInfoItem : additionalInfoItemsWithFields) {
      jsonObject = additionalInfoItem.getResponseItem();
      if (jsonObject != null) {
        additionalInfoResponses.put(jsonObject);
      }
    }

    return additionalInfoResponses;
  }

  /**
   * Click handler that takes the clicked View and delegates all work to saveData.
   */
  public void onSaveButtonClick(View v) {
    saveData();
  }

  public void onPrivacyClick(View view) {
    Router.go(PrivacyActivity.class);
  }
}
