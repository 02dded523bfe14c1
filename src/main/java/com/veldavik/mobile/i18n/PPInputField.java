/*
 * Abstract base for compound input rows: a RelativeLayout holding a container, a PPTextView label
 * and a field of type T. Every constructor calls the abstract build, where a subclass inflates its
 * layout and stores the parts through the protected setters. Callers read them back with the
 * getters.
 */
package com.veldavik.mobile.i18n;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public abstract class PPInputField<T> extends RelativeLayout {
    private LinearLayout container;
    private PPTextView label;
    /**
     * The input view itself. Its type is fixed by the subclass, for example a Spinner, a
     * PPEditText or a ToggleSwitch.
     */
    private T field;

    protected PPInputField(Context context) {
        super(context);
        build(context, null);
    }

    protected PPInputField(Context context, AttributeSet attrs) {
        super(context, attrs);
        build(context, attrs);
    }

    protected PPInputField(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        build(context, attrs);
    }

    protected PPInputField(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        build(context, attrs);
    }

    /**
     * This runs inside the superclass constructor, before the subclass's own field initializers. A
     * subclass field given an initializer would therefore overwrite what build stored in it. Until
     * build calls the setters, all three getters return null.
     */
    protected abstract void build(Context context, AttributeSet attrs);

    public LinearLayout getContainer() {
        return container;
    }

    public PPTextView getLabel() {
        return label;
    }

    public T getField() {
        return field;
    }

    protected void setContainer(LinearLayout container) {
        this.container = container;
    }

    protected void setLabel(PPTextView label) {
        this.label = label;
    }

    protected void setField(T field) {
        this.field = field;
    }
}
