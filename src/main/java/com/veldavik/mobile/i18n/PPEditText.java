/*
 * An EditText that takes its android:hint through Strings.get and its typeface from a font name in
 * the PPEditText styleable, in the same way as the other PP views. It also overrides focusSearch
 * so that keyboard or IME navigation steps over a neighbour that is disabled or not shown. The
 * attribute setup is skipped in the layout editor and for instances created without attributes.
 */
package com.veldavik.mobile.i18n;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

import com.veldavik.mobile.R;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.ViewUtils;

public class PPEditText extends EditText {
    /**
     * The font name from XML, or null when none was set or setup was skipped.
     */
    private String fontType;

    public PPEditText(Context context) {
        super(context);
        build(context, null);
    }

    public PPEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        build(context, attrs);
    }

    public PPEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        build(context, attrs);
    }

    public PPEditText(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        build(context, attrs);
    }

    @Override
    public View focusSearch(int direction) {
        View view = super.focusSearch(direction);

        // A null result means nothing lies in that direction; it is passed straight back.
        if (view == null) {
            return null;
        }

        // Skip over a disabled or hidden neighbour
        if (!view.isEnabled() || !view.isShown()) {
            // The search goes one step further from the skipped view, only once. Whatever that
            // second search finds is returned without being checked, and it may be null.
            view = view.focusSearch(direction);
        }
        return view;
    }

    private void build(Context context, AttributeSet attrs) {
        if (isInEditMode() || attrs == null) {
            return;
        }
        printAttributeValues(attrs);
        setStyle(context, attrs);
    }

    private void printAttributeValues(AttributeSet attrs) {
        // Only a hint that refers to a resource gives an id here. A literal hint or no hint gives
        // -1 and keeps the hint EditText already set.
        int hintResId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "hint", -1);
        if (hintResId != -1) {
            setHint(Strings.get(hintResId));
        }
    }

    private void setStyle(Context context, AttributeSet attrs) {
        // The string is taken before recycle, and index 0 stands for the font attribute as the
        // styleable's first entry.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PPEditText);
        String fontType = a.getString(0);
        a.recycle();

        if (fontType == null) {
            return;
        }

        this.fontType = fontType;

        applyFont(context, fontType);
    }

    private void applyFont(Context context, String fontType) {
        // The names are compared exactly. Any unmatched name, including a wrongly cased one, gets
        // the default typeface.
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
