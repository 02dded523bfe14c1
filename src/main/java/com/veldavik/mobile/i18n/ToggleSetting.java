/*
 * A labelled settings row whose field is a ToggleSwitch. build inflates toggle_setting, stores the
 * container and label, styles the label's font, and sets its text from android:text through
 * Strings.get, then stores the switch. setInputEnabled dims the label and passes the same flag to
 * the switch, which then dims itself and ignores clicks.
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

public class ToggleSetting extends PPInputField<ToggleSwitch> {

    /**
     * Set during build, called from the superclass constructor; it has no initializer that could
     * reset it afterwards.
     */
    private String fontType;

    public ToggleSetting(Context context) {
        super(context);
    }

    public ToggleSetting(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ToggleSetting(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ToggleSetting(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void build(Context context, AttributeSet attrs) {
        LayoutInflater
                .from(getContext())
                .inflate(R.layout.toggle_setting, this);

        setContainer((LinearLayout) findViewById(R.id.container));
        setLabel((PPTextView) findViewById(R.id.label));
        // The label has to be stored before this, because applyFont reaches it through getLabel.
        setStyle(context, attrs);

        if (!isInEditMode() && attrs != null) {
            // With no android:text the id is 0, and it is passed to Strings.get all the same.
            int textId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "text", 0);
            String text = Strings.get(textId);
            getLabel().setText(text);
        }

        // The switch is stored last, so getField returns null until build finishes.
        setField((ToggleSwitch) findViewById(R.id.toggleSwitch));
    }

    /**
     * Requires build to have stored both label and switch. The label goes to half opacity when
     * disabled, and the switch applies its own dimming and blocks clicks; its state can still be
     * changed from code.
     */
    public void setInputEnabled(boolean enabled) {
        getLabel().setAlpha(enabled ? 1 : 0.5f);
        getField().setInputEnabled(enabled);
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
        // The typeface is set on the label only; the switch keeps its own look.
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
