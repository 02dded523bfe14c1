/*
 * A Button that sets itself up from its XML attributes when inflated. build first replaces the
 * android:text resource with the text Strings.get returns for that id. It then reads a font name
 * from the PPButton styleable and maps it to a typeface from ViewUtils. Nothing is applied in the
 * layout editor or when the button is created in code without attributes.
 */
package com.veldavik.mobile.i18n;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.Button;

import com.veldavik.mobile.R;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.ViewUtils;

public class PPButton extends Button {
    /**
     * The font name read from XML. It stays null when no font was given or when build returned
     * early.
     */
    String fontType;

    public PPButton(Context context) {
        super(context);
        build(context, null);
    }

    public PPButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        build(context, attrs);
    }

    public PPButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        build(context, attrs);
    }

    public PPButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        build(context, attrs);
    }

    private void build(Context context, AttributeSet attrs) {
        // When this returns, the button keeps whatever Button itself made of the attributes,
        // including its raw text.
        if (isInEditMode() || attrs == null) {
            return;
        }
        printAttributeValues(attrs);
        setStyle(context, attrs);
    }

    private void printAttributeValues(AttributeSet attrs) {
        // This yields the resource id only when android:text refers to a resource; a literal
        // string or a missing attribute gives -1, and the text is left as Button set it.
        int textResId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "text", -1);
        if (textResId != -1) {
            setText(Strings.get(textResId));
        }
    }

    private void setStyle(Context context, AttributeSet attrs) {
        // Index 0 assumes the font attribute is the styleable's first entry. The string is copied
        // out before recycle, so it stays usable afterwards.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PPButton);
        String fontType = a.getString(0);
        a.recycle();

        if (fontType == null) {
            return;
        }

        this.fontType = fontType;

        applyFont(context, fontType);
    }

    private void applyFont(Context context, String fontType) {
        // The names are matched case-sensitively, so "Bold" or any other unknown name falls
        // through to the default typeface.
        if (fontType.equals("bold")) {
            setTypeface(ViewUtils.getDefaultBoldTypeFace(context));
        } else if (fontType.equals("light_condensed")) {
            setTypeface(ViewUtils.getDefaultLightCondensedTypeFace(context));
        } else if (fontType.equals("heavy")) {
            setTypeface(ViewUtils.getDefaultHeavyTypeFace(context));
        } else if (fontType.equals("light")) {
            setTypeface(ViewUtils.getDefaultLightTypeFace(context));
        } else {
            setTypeface(ViewUtils.getDefaultTypeFace(context)); // In case someone types in wrong fontType.
        }
    }

    public String getFontType() {
        return fontType;
    }
}
