/*
 * A Spinner that also calls its OnItemSelectedListener when the position being selected is already
 * selected. Both setSelection overloads compare the positions before calling super, then call the
 * listener directly for that repeated case.
 */
package com.veldavik.mobile.i18n;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

public class NoDefaultSpinner extends Spinner {
    public NoDefaultSpinner(Context context) {
        super(context);
    }

    public NoDefaultSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NoDefaultSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setSelection(int position) {
        // This must be read before super.setSelection, because super moves the current position
        // and the comparison would then always be true.
        boolean sameSelected = position == getSelectedItemPosition();
        super.setSelection(position);
        // When the position differs, super's own selection handling notifies the listener, so only
        // the repeated case is handled here.
        if (sameSelected && getOnItemSelectedListener() != null) {
            getOnItemSelectedListener().onItemSelected(this,
                    getSelectedView(), position,
                    getSelectedItemId());
        }
    }

    @Override
    public void setSelection(int position, boolean animate) {
        boolean sameSelected = position == getSelectedItemPosition();
        super.setSelection(position, animate);
        if (sameSelected && getOnItemSelectedListener() != null) {
            getOnItemSelectedListener().onItemSelected(this,
                    getSelectedView(), position,
                    getSelectedItemId());
        }
    }
}
