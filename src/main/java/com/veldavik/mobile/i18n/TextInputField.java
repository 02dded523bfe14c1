/*
 * A labelled text input row built on PPInputField, with a PPEditText as its field. build inflates
 * text_input_field into this view and stores the container and label. It applies the font name
 * from the PPInputField styleable to the label, sets the label text from android:text via
 * Strings.get, and stores the edit text last.
 */
package com.veldavik.mobile.i18n;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.veldavik.mobile.R;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.ViewUtils;

public class TextInputField extends PPInputField<PPEditText> {
    /**
     * This is filled in by build from inside the superclass constructor. Having no initializer, it
     * keeps that value.
     */
    String fontType;

    public TextInputField(Context context) {
        super(context);
    }

    public TextInputField(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextInputField(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public TextInputField(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void build(Context context, AttributeSet attrs) {
        LayoutInflater
                .from(getContext())
                .inflate(R.layout.text_input_field, this);

        setContainer((LinearLayout) findViewById(R.id.container));
        setLabel((PPTextView) findViewById(R.id.label));
        // This must come after setLabel, since applyFont styles getLabel. It also runs with null
        // attrs or in edit mode, while the label text below does not.
        setStyle(context, attrs);

        if (!isInEditMode() && attrs != null) {
            // A missing android:text gives id 0, which still goes to Strings.get and replaces the
            // label text.
            int textId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "text", 0);
            String text = Strings.get(textId);
            getLabel().setText(text);
        }

        setField((PPEditText) findViewById(R.id.textField));
    }

    private void setStyle(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PPInputField);
        String fontType = a.getString(0);
        a.recycle();

        if (fontType == null) {
            return;
        }

        this.fontType = fontType;

        applyFont(context, fontType);
    }

    private void applyFont(Context context, String fontType) {
        // Only the label's typeface changes here. The PPEditText gets its font from its own
        // attributes in the inflated layout.
        if (fontType.equals("bold")) {
            getLabel().setTypeface(ViewUtils.getDefaultBoldTypeFace(context));
        } else if (fontType.equals("light_condensed")) {
            getLabel().setTypeface(ViewUtils.getDefaultLightCondensedTypeFace(context));
        } else if (fontType.equals("heavy")) {
            getLabel().setTypeface(ViewUtils.getDefaultHeavyTypeFace(context));
        } else if (fontType.equals("light")) {
            getLabel().setTypeface(ViewUtils.getDefaultLightTypeFace(context));
        } else {
            getLabel().setTypeface(ViewUtils.getDefaultTypeFace(context)); // In case someone types in wrong fontType.
        }
    }

    public String getFontType() {
        return fontType;
    }
}
