/*
 * Describes one profile form input and builds its Android view. Callers fill the public fields,
 * then call buildInputField, which creates a text field or a spinner according to inputType.
 * getResponse reads back the trimmed text or the selected option's id, and returns null before the
 * field is built. updateListOptions swaps the spinner's choices in place, and
 * buildSectionHeaderLabelContainer separately builds a centered bold header label from headerText.
 */
package com.veldavik.mobile.utils;

import android.content.Context;
import android.os.Build;
import android.text.InputType;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.veldavik.mobile.R;
import com.veldavik.mobile.adapters.CustomArrayAdapter;
import com.veldavik.mobile.classes.CustomSpinnerItem;
import com.veldavik.mobile.i18n.PPEditText;
import com.veldavik.mobile.i18n.PPInputField;
import com.veldavik.mobile.i18n.PPTextView;
import com.veldavik.mobile.i18n.SpinnerInputField;
import com.veldavik.mobile.i18n.TextInputField;

import java.util.ArrayList;
import java.util.List;

public class ProfileInput {

    private LinearLayout sectionHeaderLabelContainer;
    public String labelText;
    public String headerText;
    public String itemName;
    public boolean required;
    public boolean enabled;
    /**
     * enabled and disabled are separate flags: only disabled affects the built text field, while
     * enabled is only returned by isEnabled.
     */
    public boolean disabled;
    public String previousResponse;
    /**
     * Zero means none was set, and the text builder then falls back to plain text input.
     */
    public int keyboardType = 0;
    /**
     * Expected to be InputFieldType.TEXT or LIST; any other value makes buildInputField store null
     * and getResponse return null.
     */
    public int inputType;

    /**
     * Option ids become the spinner values, so getResponse returns an id, not the shown text.
     */
    public List<ProfileInputListOption> listOptions = new ArrayList<>();

    private PPInputField inputField;

    public static class InputFieldType {
        public static final int TEXT = 1;
        public static final int LIST = 2;
    }

    public static class KeyboardType {
        public static final int TEXT = InputType.TYPE_CLASS_TEXT;
        public static final int EMAIL = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
        public static final int PHONE = InputType.TYPE_CLASS_PHONE;
        public static final int POSTAL = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS;
    }

    public static class ProfileInputListOption {
        public String id;
        public String text;

        public ProfileInputListOption(String id, String text){
            this.id = id;
            this.text = text;
        }
    }

    public ProfileInput() {
    }

    public String getResponse() {
        // check if input field exists
        if(inputField == null) {
            return null;
        }

        // parse value based on type
        switch(this.inputType) {
            case InputFieldType.TEXT:
                String text = ((PPEditText)inputField.getField()).getText().toString().trim();
                // Empty or whitespace-only input is reported as null, the same as no answer.
                return text.length() > 0 ? text : null;
            case InputFieldType.LIST:
                // The first spinner entry is the placeholder, whose value is null, so leaving it
                // selected yields null.
                return ((CustomSpinnerItem<String, String>)((Spinner) inputField.getField()).getSelectedItem()).getValue();
        }
        return null;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public PPInputField getInputField() {
        return this.inputField;
    }

    /**
     * Only acts when the built field is a spinner; otherwise the new list is not even stored.
     */
    public void updateListOptions(List<ProfileInputListOption> listOptions) {
        if(inputField instanceof SpinnerInputField) {
            CustomArrayAdapter<CustomSpinnerItem<String, String>> arrayAdapter = ((SpinnerInputField<String>) inputField).getAdapter();
            this.listOptions = listOptions;
            // Clearing first matters because setListInputFieldAdapter adds the placeholder and
            // every option again, so without it entries would repeat. The selection is restored
            // from previousResponse, not from the user's current choice.
            arrayAdapter.clear();
            setListInputFieldAdapter((SpinnerInputField<String>)inputField, this);
            arrayAdapter.notifyDataSetChanged();
        }
    }

    public void buildInputField(Context context) {
        inputField = buildInputField(context, this);
    }

    private static PPInputField buildInputField(Context context, ProfileInput info) {
        // pick the builder based on the input type
        switch(info.inputType) {
            case InputFieldType.TEXT:
                return buildTextInputField(context, info);
            case InputFieldType.LIST:
                return buildListInputField(context, info);
        }
        return null;
    }

    private static PPInputField buildTextInputField(Context context, ProfileInput info) {
        TextInputField inputField = new TextInputField(context);
        inputField.getLabel().setText(info.labelText);
        // Required is shown only as a hint, visible while the field is empty; nothing here
        // enforces it.
        if(info.required) {
            inputField.getField().setHint(Strings.get(R.string.required));
        }
        if(info.previousResponse != null) {
            inputField.getField().setText(info.previousResponse);
        }
        if(info.disabled) {
            inputField.getField().setEnabled(false);
            inputField.getField().setTextColor(context.getResources().getColor(R.color.disabled));
        }
        // The keyboard type is applied directly as the EditText input type, e.g.
        // KeyboardType.EMAIL gives an email keyboard.
        inputField.getField().setInputType(info.keyboardType == 0 ? KeyboardType.TEXT : info.keyboardType);
        return inputField;
    }

    private static PPInputField buildListInputField(Context context, ProfileInput info) {
        SpinnerInputField<String> inputField = new SpinnerInputField<>(context);
        inputField.getLabel().setText(info.labelText);
        setListInputFieldAdapter(inputField, info);
        return inputField;
    }

    private static void setListInputFieldAdapter(SpinnerInputField<String> inputField, ProfileInput info) {
        // The placeholder label is the localized select text, with the required text in
        // parentheses appended when the input is required; its value is null.
        inputField.getAdapter().add(new CustomSpinnerItem<String, String>(Strings.get(R.string.select) + (info.required ? " (" + Strings.get(R.string.required) + ")" : ""), null));
        for (ProfileInputListOption o : info.listOptions) {
            inputField.getAdapter().add(new CustomSpinnerItem<>(o.text, o.id));
        }
        inputField.getField().setSelection(0);

        // Runs only when there are real options after the placeholder and a previous answer
        // exists. It selects the first option, from index 1, whose id equals that answer; if none
        // matches, the placeholder stays selected.
        if(1 < inputField.getAdapter().getCount() && info.previousResponse != null) {
            for(int i = 1; i < inputField.getAdapter().getCount(); i++) {
                CustomSpinnerItem<String, String> spinnerItem = (CustomSpinnerItem<String, String>)inputField.getAdapter().getItem(i);
                if(spinnerItem != null && info.previousResponse.equals(spinnerItem.getValue())) {
                    inputField.getField().setSelection(i);
                    break;
                }
            }
        }
    }

    /**
     * Each call builds a new container and replaces the old one; getSectionHeaderLabelContainer
     * returns null until this has run.
     */
    public void buildSectionHeaderLabelContainer(Context context) {
        sectionHeaderLabelContainer = new LinearLayout(context);
        LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        sectionHeaderLabelContainer.setLayoutParams(containerParams);
        sectionHeaderLabelContainer.setOrientation(LinearLayout.VERTICAL);

        PPTextView label = new PPTextView(context);
        label.setGravity(Gravity.CENTER);
        // Below API 23 only the Context-taking setTextAppearance exists; both branches apply the
        // same style.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            label.setTextAppearance(R.style.label_style);
        } else {
            label.setTextAppearance(context, R.style.label_style);
        }
        label.setTypeface(ViewUtils.getDefaultBoldTypeFace(context));
        label.setText(headerText);

        sectionHeaderLabelContainer.addView(label);
    }

    public LinearLayout getSectionHeaderLabelContainer() {
        return sectionHeaderLabelContainer;
    }
}
