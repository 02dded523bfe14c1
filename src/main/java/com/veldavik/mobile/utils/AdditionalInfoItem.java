/*
 * Models one additional-info question read from a JSON object and turns it into an input field and
 * an answer. The constructor reads every property, and buildInputField creates a text, list or
 * toggle field chosen by responseType and pre-fills it from previousResponse. After that,
 * getResponse reads the user's answer back out of that field. validateInput checks the answer
 * against the required flag and validation regex. getResponseItem packages it as an id/response
 * object only when it is present and differs from the previous response.
 */
package com.veldavik.mobile.utils;

import android.content.Context;
import android.widget.Spinner;

import com.veldavik.mobile.R;
import com.veldavik.mobile.classes.CustomSpinnerItem;
import com.veldavik.mobile.i18n.PPEditText;
import com.veldavik.mobile.i18n.PPInputField;
import com.veldavik.mobile.i18n.SpinnerInputField;
import com.veldavik.mobile.i18n.TextInputField;
import com.veldavik.mobile.i18n.ToggleSetting;
import com.veldavik.mobile.i18n.ToggleSwitch;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdditionalInfoItem {

    /**
     * fieldPlaceholder, valuePlaceholder, validationRegex and previousResponse are null when the
     * key is absent or JSON null, while the other strings fall back to empty through optString.
     */
    private String id, label, displayLabel, clientText, fieldPlaceholder, valuePlaceholder, validationRegex, previousResponse;

    private int type, responseType;

    private boolean required, displayDuringRegistration, promptResponseBeforeSessionEnd;

    private int sortIndex;

    /**
     * Null until buildInputField(Context) runs, so until then getResponse returns null and
     * validation treats the item as unanswered.
     */
    private PPInputField inputField;

    private final List<AdditionalInfoItemListOption> listOptions = new ArrayList<>();

    public AdditionalInfoItem(JSONObject object) {
        id = object.optString(JSONKeys.ID);
        label = object.optString(JSONKeys.LABEL);
        displayLabel = object.optString(JSONKeys.DISPLAY_LABEL);
        clientText = object.optString(JSONKeys.CLIENT_TEXT);
        fieldPlaceholder = object.isNull(JSONKeys.FIELD_PLACEHOLDER) ? null : object.optString(JSONKeys.FIELD_PLACEHOLDER);
        valuePlaceholder = object.isNull(JSONKeys.VALUE_PLACEHOLDER) ? null : object.optString(JSONKeys.VALUE_PLACEHOLDER);
        type = object.optInt(JSONKeys.ADDITIONAL_INFO_ITEM_TYPE_ID);
        responseType = object.optInt(JSONKeys.ADDITIONAL_INFO_RESPONSE_TYPE_ID);

        // optJSONArray yields null when the key is missing or not an array; a JSONException from
        // the conversion is swallowed and leaves listOptions empty.
        JSONArray listOptions = object.optJSONArray(JSONKeys.LIST_OPTIONS);
        try {
            List<JSONObject> options = JSONUtils.jsonArrayToList(listOptions);
            for (JSONObject option : options)
                this.listOptions.add(new AdditionalInfoItemListOption(option));
        } catch (JSONException e) {
            // ignored
        }

        validationRegex = object.isNull(JSONKeys.VALIDATION_REGEX) ? null : object.optString(JSONKeys.VALIDATION_REGEX);
        // Only the exact string "1" counts as true: optString turns a JSON number 1 into "1", but
        // a JSON boolean true becomes "true" and so reads as false.
        required = "1".equals(object.optString(JSONKeys.REQUIRED));
        displayDuringRegistration = "1".equals(object.optString(JSONKeys.DISPLAY_DURING_REGISTRATION));
        promptResponseBeforeSessionEnd = "1".equals(object.optString(JSONKeys.PROMPT_RESPONSE_BEFORE_SESSION_END));
        previousResponse = object.isNull(JSONKeys.PREVIOUS_RESPONSE) ? null : object.optString(JSONKeys.PREVIOUS_RESPONSE);
        sortIndex = object.optInt(JSONKeys.SORT_INDEX);
    }

    public String getId() {
        return this.id;
    }

    /**
     *
     * @return the label to use when submitting in the response item
     */
    public String getLabel() {
        return this.label;
    }

    /**
     *
     * @return the label to display to the user on the Additional Info form
     */
    String getDisplayLabel() {
        return this.displayLabel;
    }

    /**
     *
     * @return a default value to be placed in the field
     */
    String getValuePlaceholder() {
        return this.valuePlaceholder;
    }

    public int getType() {
        return this.type;
    }

    public boolean isDisplayedDuringRegistration() {
        return this.displayDuringRegistration;
    }

    public boolean shouldPromptResponseBeforeSessionEnd() {
        return this.promptResponseBeforeSessionEnd;
    }

    /**
     * Reads the current answer straight from the built field: text is trimmed and empty text
     * becomes null, a list returns the selected item's value (null for the leading prompt entry),
     * and a toggle gives "1" or "0" from its enabled state.
     */
    public String getResponse() {
        if (inputField == null) return null;

        switch (responseType) {
            case ResponseType.TEXT:
                String value = (((PPEditText) inputField.getField()).getText().toString()).trim();
                // For example, "  abc " yields "abc", while "   " yields null.
                return value.length() > 0 ? value : null;
            case ResponseType.LIST:
                return (String) ((CustomSpinnerItem) ((Spinner) inputField.getField()).getSelectedItem()).getValue();
            case ResponseType.TOGGLE:
                // The toggle's enabled state carries the yes/no answer, matching how
                // buildToggleInputField sets it from previousResponse.
                return ((ToggleSwitch) inputField.getField()).isEnabled() ? "1" : "0";
            default:
                return null;
        }
    }

    public JSONObject getResponseItem() {
        String response = getResponse();
        // Unchanged answers are dropped: if previousResponse is "0" and the toggle is still off,
        // getResponse gives "0" and no item is produced.
        if (response == null || response.equals(previousResponse)) return null;
        try {
            JSONObject object = new JSONObject();
            object.put(JSONKeys.ID, this.id);
            object.put(JSONKeys.RESPONSE, response);
            return object;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public boolean validateInput() {
        String response = getResponse();

        switch (responseType) {
            case ResponseType.TEXT:
                // A required text answer fails when it is empty or whitespace-only, since
                // getResponse maps both to null.
                if (required && response == null) return false;
                if (response != null && validationRegex != null && validationRegex.length() > 0) {
                    try {
                        Pattern pattern = Pattern.compile(validationRegex);
                        Matcher matcher = pattern.matcher(response);
                        // find() accepts a match anywhere in the answer, so a pattern such as \d
                        // accepts "a1".
                        return matcher.find();
                    } catch (PatternSyntaxException e) {
                        e.printStackTrace();
                        // A pattern that does not compile is logged and the answer is accepted, so
                        // it never makes text validation fail.
                        return true;
                    }
                }
                return true;
            case ResponseType.LIST:
                // The leading prompt entry has a null value, so a required list fails until the
                // user picks a real option.
                return !required || response != null;
            case ResponseType.TOGGLE:
                return true;
            default:
                return false;
        }
    }

    public int getSortIndex() {
        return this.sortIndex;
    }

    public PPInputField getInputField() {
        return this.inputField;
    }

    /**
     * Must run before getResponse, validateInput or getResponseItem return real answers; calling
     * it again replaces the field and discards what was entered.
     */
    public void buildInputField(Context c) {
        inputField = buildInputField(c, this);
    }

    private static PPInputField buildInputField(Context c, AdditionalInfoItem item) {

        switch (item.responseType) {
            case ResponseType.TEXT: // Text Field
                return buildTextInputField(c, item);
            case ResponseType.LIST: // List Options
                return buildListInputField(c, item);
            case ResponseType.TOGGLE: // Yes/No
                return buildToggleInputField(c, item);
            default:
                return null;
        }
    }

    private static PPInputField buildTextInputField(Context c, AdditionalInfoItem item) {
        TextInputField textInputField = new TextInputField(c);

        textInputField.getLabel().setText(item.clientText);

        // With a placeholder, the hint shows it and the required string is appended to the label;
        // without one, a required field shows the required string as its hint, and an optional
        // field gets no hint.
        if (item.fieldPlaceholder != null) {
            textInputField.getField().setHint(item.fieldPlaceholder);
            if (item.required)
                textInputField.getLabel().setText(item.clientText + " (" + Strings.get(R.string.required) + ")");
        } else if (item.required) {
            textInputField.getField().setHint(Strings.get(R.string.required));
        }

        // Pre-filling means an unedited field reproduces previousResponse, unless that value has
        // surrounding spaces that getResponse trims, and getResponseItem then skips it.
        if (item.previousResponse != null)
            textInputField.getField().setText(item.previousResponse);

        return textInputField;
    }

    private static PPInputField buildListInputField(Context c, AdditionalInfoItem item) {
        SpinnerInputField listInputField = new SpinnerInputField(c);

        listInputField.getLabel().setText(item.clientText);

        // Index 0 is a prompt entry with a null value, labelled with the select string plus the
        // required string when the item is required; real options follow from index 1 in
        // listOptions order.
        listInputField.getAdapter().add(new CustomSpinnerItem<String, String>(Strings.get(R.string.select) + (item.required ? " (" + Strings.get(R.string.required) + ")" : ""), null));

        for (AdditionalInfoItemListOption option : item.listOptions)
            listInputField.getAdapter().add(new CustomSpinnerItem<String, String>(option.clientText, option.id));

        ((Spinner) listInputField.getField()).setSelection(0);

        // The search starts at index 1 to skip the prompt and selects the first option whose id
        // equals previousResponse, leaving index 0 selected when none matches; for example,
        // previousResponse "7" with option ids "3" and "7" selects index 2.
        if (1 < listInputField.getAdapter().getCount() && item.previousResponse != null) {
            /*
            If there is a previous response, determine the position of the listInputField.adapter's item that matches it, if possible.
             */
            for (int i = 1; i < listInputField.getAdapter().getCount(); i++) {
                CustomSpinnerItem<String, String> item1 = (CustomSpinnerItem<String, String>) listInputField.getAdapter().getItem(i);
                if (item1 != null) {
                    if (item.previousResponse.equals(item1.getValue())) {
                        ((Spinner) listInputField.getField()).setSelection(i);
                        break;
                    }
                }
            }
        }

        return listInputField;
    }

    private static PPInputField buildToggleInputField(Context c, AdditionalInfoItem item) {
        ToggleSetting toggleSetting = new ToggleSetting(c);

        toggleSetting.getLabel().setText(item.clientText);
        // Only a previous response of exactly "1" starts the toggle on; null or any other value
        // starts it off.
        toggleSetting.getField().setEnabled("1".equals(item.previousResponse));

        return toggleSetting;
    }

    /**
     * Holds the id that becomes the list answer and the clientText shown in the spinner; missing
     * keys become empty strings.
     */
    private class AdditionalInfoItemListOption {

        String id, clientText;

        AdditionalInfoItemListOption(JSONObject object) {
            this.id = object.optString(JSONKeys.ID);
            this.clientText = object.optString(JSONKeys.CLIENT_TEXT);
        }
    }

    public static class JSONKeys {
        public static final String ID = "id";
        public static final String LABEL = "label";
        public static final String DISPLAY_LABEL = "display_label";
        public static final String CLIENT_TEXT = "client_text";
        public static final String FIELD_PLACEHOLDER = "field_placeholder";
        public static final String VALUE_PLACEHOLDER = "value_placeholder";
        public static final String ADDITIONAL_INFO_ITEM_TYPE_ID = "additionalinfoitemtype_id";
        public static final String LIST_OPTIONS = "list_options";
        public static final String ADDITIONAL_INFO_RESPONSE_TYPE_ID = "additionalinforesponsetype_id";
        public static final String VALIDATION_REGEX = "validation_regex";
        public static final String REQUIRED = "required";
        public static final String DISPLAY_DURING_REGISTRATION = "display_during_registration";
        public static final String PROMPT_RESPONSE_BEFORE_SESSION_END = "prompt_response_before_session_end";
        public static final String RESPONSE = "response";
        public static final String PREVIOUS_RESPONSE = "previous_response";
        public static final String SORT_INDEX = "sort_index";
    }

    /**
     * Ids for the three answer kinds; any other responseType builds no field and fails validation.
     */
    private static class ResponseType {
        static final int TEXT = 1;
        static final int LIST = 2;
        static final int TOGGLE = 3;
    }

    public static class Type {
        /**
         * Session: A/I item requested per session
         */
        public static final int SESSION = 1;
        /**
         * Profile: A/I item requested once and added to user's profile
         */
        public static final int PROFILE = 2;
        /**
         * Driver: A/I item requested at your convenience
         */
        public static final int DRIVER = 3;
    }
}
