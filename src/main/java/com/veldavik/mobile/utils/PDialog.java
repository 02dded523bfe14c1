/*
 * Builds an AlertDialog with a custom layout that shows a title, a message with markdown links, an
 * optional image, up to three buttons and a list of external links. Callers set text, colors and
 * callbacks through the constructors and setters before the dialog is shown. onCreate reads them
 * once, through initComponents, to pick the layout and wire the views. A button click marks the
 * dialog as clicked, dismisses it unless manual dismissal is requested, then runs the matching
 * callback. The dismiss listener runs dismissCallback only when no button was clicked, and every
 * constructor makes the dialog non-cancelable.
 */
package com.veldavik.mobile.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veldavik.mobile.MobileApp;
import com.veldavik.mobile.R;
import com.veldavik.mobile.i18n.PPTextView;

import java.util.HashMap;
import java.util.Map;

public class PDialog extends AlertDialog {
    private final Context context;
    private String title, message;
    /**
     * These callbacks are read at click time, so reassigning them after the dialog is shown still
     * changes what a click runs. A null callback means the click only dismisses, and not even that
     * when manuallyDismissDialog is set.
     */
    public Runnable okCallback, cancelCallback, neutralCallback, dismissCallback;
    /**
     * A cancel button can be hidden if this value is set to true
     */
    private boolean hideCancel;
    private int imageResourceId, buttonColor;
    private String positiveButtonText, negativeButtonText, neutralButtonText;
    /**
     * Maps link label to URI text. HashMap iteration order decides the order of the link rows, so
     * links may not appear in the order they were added.
     */
    private final HashMap<String, String> externalLinks = new HashMap<>();
    /**
     * -1 means keep the gravity defined in the layout.
     */
    private int messageGravity = -1;
    /**
     * When true, buttons run their callbacks without dismissing, leaving the caller to close the
     * dialog.
     */
    public boolean manuallyDismissDialog;
    /**
     * Set by any button click so onDismissListener can tell a button close from other dismissals.
     */
    private boolean buttonClicked;
    private int titleTextColor;
    public boolean shouldStackButtons;
    private boolean shouldSwapYesNoButtons = false;

    public PDialog(Context context, String title, String message) {
        super(context);
        this.context = context;
        this.title = title;
        this.message = message;

        setCancelable(false);
    }

    /**
     * The single-callback form sets hideCancel, giving a one-button dialog.
     */
    public PDialog(Context context, String title, String message, final Runnable okCallback) {
        super(context);
        this.context = context;
        this.title = title;
        this.message = message;
        this.okCallback = okCallback;

        hideCancel = true;

        setCancelable(false);
    }

    public PDialog(Context context, String title, String message, final Runnable okCallback, final Runnable cancelCallback) {
        super(context);
        this.context = context;
        this.title = title;
        this.message = message;
        this.okCallback = okCallback;
        this.cancelCallback = cancelCallback;

        setCancelable(false);
    }

    /**
     * Passing a neutral callback also makes onCreate choose the stacked-button layout.
     */
    public PDialog(Context context, String title, String message, final Runnable okCallback, final Runnable cancelCallback, final Runnable neutralCallback) {
        super(context);
        this.context = context;
        this.title = title;
        this.message = message;
        this.okCallback = okCallback;
        this.cancelCallback = cancelCallback;
        this.neutralCallback = neutralCallback;

        setCancelable(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The stacked layout is used when requested, or whenever a neutral callback exists, even
        // if stacking was not asked for.
        if(!shouldStackButtons && neutralCallback == null) {
            setContentView(R.layout.pdialog);
        } else {
            setContentView(R.layout.dialog_stacked_buttons);
        }

        // Stretches the window to full width and lets its height follow the content.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        initComponents();
    }

    /**
     * Has no effect once the dialog has been created, because only initComponents reads this flag,
     * and only from onCreate.
     */
    public void setShouldSwapYesNoButtons(){
        shouldSwapYesNoButtons = true;
    }

    /**
     * Runs from onCreate after setContentView, so findViewById resolves against whichever layout
     * was chosen there.
     */
    protected void initComponents() {
        TextView titleTextView = findViewById(R.id.title);
        if (title != null && !"".equals(title)) {
            titleTextView.setText(title);
            // A title color of 0 is treated as unset and keeps the layout's color.
            if(titleTextColor != 0){
                titleTextView.setTextColor(titleTextColor);
            }
        } else {
            titleTextView.setVisibility(View.GONE);
        }

        TextView messageTextView = findViewById(R.id.message);
        if(messageGravity != -1){
            messageTextView.setGravity(messageGravity);
        }

        // This supports markdown for links
        ViewUtils.setTextWithMarkdownLinks(messageTextView, message);

        // The image view is null-checked, so a layout without it simply shows no image.
        if(imageResourceId != 0){
            ImageView imageView = findViewById(R.id.imageView);
            if(imageView != null) {
                imageView.setImageResource(imageResourceId);
                imageView.setVisibility(View.VISIBLE);
            }
        }

        Button btnOk = findViewById(R.id.btnOk);
        Button btnCancel = findViewById(R.id.btnCancel);
        final Button btnNeutral = findViewById(R.id.btnNeutral);

        // One mutated copy of the button drawable is colored and shared by the buttons, so they
        // all show the same color. mutate keeps the recoloring from affecting other users of that
        // drawable resource.
        if(buttonColor != 0) {
            int colorSet = buttonColor;

            Drawable shape = ViewUtils.getDrawable(context, R.drawable.button);
            ((GradientDrawable) shape.mutate()).setColor(colorSet);

            btnOk.setBackground(shape);
            btnCancel.setBackground(shape);

            if(neutralCallback != null) {
                btnNeutral.setBackground(shape);
            }
        }

        // When swapped, btnOk shows the negative text and runs cancelCallback, while btnCancel
        // shows the positive text and runs okCallback. The hideCancel flag hides btnOk,
        // which now carries the cancel action.
        if(shouldSwapYesNoButtons){
            if(negativeButtonText != null){
                btnOk.setText(negativeButtonText);
            }
            if(positiveButtonText != null){
                btnCancel.setText(positiveButtonText);
            }
            btnOk.setOnClickListener(v -> {
                buttonClicked = true;
                if(!manuallyDismissDialog && isShowing()) {
                    dismiss();
                }
                if(cancelCallback != null){
                    cancelCallback.run();
                }
            });

            btnOk.setVisibility(hideCancel ? View.GONE : View.VISIBLE);
            btnCancel.setOnClickListener(v -> {
                buttonClicked = true;
                if(!manuallyDismissDialog && isShowing()) {
                    dismiss();
                }
                if(okCallback != null){
                    okCallback.run();
                }
            });
        } else {
            // In the unswapped case both buttons share onButtonClickListener, which picks the
            // callback by view id.
            if(positiveButtonText != null){
                btnOk.setText(positiveButtonText);
            }
            btnOk.setOnClickListener(onButtonClickListener);

            btnCancel.setVisibility(hideCancel ? View.GONE : View.VISIBLE);
            if(negativeButtonText != null){
                btnCancel.setText(negativeButtonText);
            }
            btnCancel.setOnClickListener(onButtonClickListener);
        }


        // The neutral button is made visible and wired only when a neutral callback exists.
        if(neutralCallback != null) {
            btnNeutral.setVisibility(View.VISIBLE);
            btnNeutral.setOnClickListener(onButtonClickListener);
            if(neutralButtonText != null){
                btnNeutral.setText(neutralButtonText);
            }
        }

        // Set here in onCreate, so it replaces any dismiss listener set through
        // setOnDismissListener before the dialog was shown.
        setOnDismissListener(onDismissListener);

        // Fonts are applied recursively, starting from the view with id parent.
        setupFontTypes(findViewById(R.id.parent));

        //Applies external links.
        findViewById(R.id.externalLinks).setVisibility(externalLinks.size() > 0 ? View.VISIBLE : View.GONE);
        // Each link inflates its own row from the link layout. Tapping the row opens the stored
        // URI with ACTION_VIEW, started from the dialog's context.
        for (Map.Entry entry : externalLinks.entrySet()) {
            LayoutInflater inflater = (LayoutInflater) MobileApp.getCustomAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.link, null);
            ((TextView) view.findViewById(R.id.externalLink)).setText((String) entry.getKey());
            view.findViewById(R.id.externalLink).setOnClickListener(v -> context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse((String) entry.getValue()))));
            ((LinearLayout) findViewById(R.id.externalLinks)).addView(view);
        }
    }

    // Set font type for views
    private void setupFontTypes(View v) {
        // Group views are recursed into. The instanceof checks run from the specific types to the
        // general one, so a PPTextView, Button or EditText is matched before the plain TextView
        // case.
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                View child = vg.getChildAt(i);
                setupFontTypes(child);
            }
        } else if (v instanceof PPTextView) {
            PPTextView ptv = (PPTextView) v;

            // Only the font type text "bold" gets the bold face; a null or any other value gets
            // the default face.
            if(ptv.getFontType() != null) {
                if("bold".equals(ptv.getFontType())) {
                    ptv.setTypeface(ViewUtils.getDefaultBoldTypeFace(context));
                } else {
                    ((TextView) v).setTypeface(ViewUtils.getDefaultTypeFace(context));
                }
            } else {
                ((TextView) v).setTypeface(ViewUtils.getDefaultTypeFace(context));
            }
        } else if (v instanceof Button) {
            ((Button) v).setTypeface(ViewUtils.getDefaultHeavyTypeFace(context));
        } else if (v instanceof EditText) {
            ((TextView) v).setTypeface(ViewUtils.getDefaultBoldTypeFace(context));
        } else if (v instanceof TextView) {
            ((TextView) v).setTypeface(ViewUtils.getDefaultTypeFace(context));
        }
    }

    /**
     * Runs dismissCallback only for closes that did not come from a button, such as a direct
     * dismiss() call.
     */
    private final DialogInterface.OnDismissListener onDismissListener = dialogInterface -> {
        if(!buttonClicked) {
            if (dismissCallback != null) {
                dismissCallback.run();
            }
        }
    };

    // Handles all button clicks for ok, cancel, and neutral
    private final View.OnClickListener onButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Set before dismissing so the dismiss listener sees it and skips dismissCallback.
            buttonClicked = true;
            // Any exception from dismiss is logged and swallowed, so the button's callback still
            // runs.
            try {
                if (!manuallyDismissDialog) {
                    if(isShowing()){
                        dismiss();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The callback runs after dismissal has been requested. If the clicked id has a null
            // callback, nothing more happens.
            if (v.getId() == R.id.btnOk && okCallback != null) {
                okCallback.run();
            } else if (v.getId() == R.id.btnCancel && cancelCallback != null) {
                cancelCallback.run();
            } else if (v.getId() == R.id.btnNeutral && neutralCallback != null) {
                neutralCallback.run();
            }
        }
    };

    public void setPositiveButtonText(String buttonText){
        this.positiveButtonText = buttonText;
    }

    public void setNegativeButtonText(String buttonText){
        this.negativeButtonText = buttonText;
    }

    public void setNeutralButtonText(String buttonText){
        this.neutralButtonText = buttonText;
    }

    /**
     * Differs from setOnDismissListener: this callback fires only for closes that were not caused
     * by a button click.
     */
    public void setDismissListener(final Runnable run){
        this.dismissCallback = run;
    }

    /**
     * Adding the same name twice keeps only the latest URI.
     */
    void addLink(String name, String value)
    {
        externalLinks.put(name, value);
    }

    /**
     * These setters only store text for initComponents. Calling them after the dialog is created
     * does not refresh the views already shown.
     */
    public void setTitle(String title){
        this.title = title;
    }

    public String getTitle(){
        return this.title;
    }

    public void setMessage(String message){
        this.message = message;
    }

    public String getMessage(){
        return this.message;
    }

    /**
     * Takes an android.view.Gravity value; -1 restores the layout default.
     */
    public void setMessageGravity(int gravity){
        this.messageGravity = gravity;
    }

    public void setShouldStackButtons(boolean shouldStackButtons) {
        this.shouldStackButtons = shouldStackButtons;
    }

    public void setTitleTextColor(int color){
        this.titleTextColor = color;
    }

    public void setButtonColor(int color) {
        this.buttonColor = color;
    }

    /**
     * A value of 0 means no image is shown.
     */
    public void setImageResourceId(int resourceId) {
        this.imageResourceId = resourceId;
    }
}
