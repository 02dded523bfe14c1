/*
 * Base activity that installs a left sliding side menu behind every screen, routes back presses
 * and menu-item clicks, and offers shared UI helpers: keyboard hiding, font styling of a view
 * tree, a progress spinner and a help overlay. onCreate reads the intent extras into
 * activityParams, sets the default result and builds the menu and its MenuHelper; onResume
 * rebuilds the helper. Back presses go to an optional override Runnable or to navigateBack, which
 * closes the help overlay first, then may redirect to the zone entry screen, and otherwise
 * finishes. The spinner is shared state guarded by spinnerLock, and a request counter cancels
 * creations that were posted but have not yet run.
 */
package com.veldavik.mobile.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.veldavik.mobile.R;
import com.veldavik.mobile.i18n.PPTextView;
import com.veldavik.mobile.slidemenu.MenuHelper;
import com.veldavik.mobile.slidemenu.SlideMenuInterface;
import com.veldavik.mobile.utils.AppData;
import com.veldavik.mobile.utils.PLog;
import com.veldavik.mobile.utils.PPProgressDialog;
import com.veldavik.mobile.utils.Router;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.Utils;
import com.veldavik.mobile.utils.ViewUtils;
import com.veldavik.mobile.utils.Whitelabel;

import java.util.HashMap;

public abstract class PFragmentActivity extends SlidingFragmentActivity implements SlideMenuInterface.OnSlideMenuItemClickListener {

    /**
     * Intent extras, or an empty Bundle when there are none, so later getBoolean lookups in
     * onCreate, finish and showSpinner fall back to their defaults instead of failing on null.
     */
    Bundle activityParams;
    private boolean isActive = false;
    private PPProgressDialog spinner;
    private final Object spinnerLock = new Object();
    /**
     * Guarded by spinnerLock; every showSpinner and hideSpinner call increments it, so a posted
     * spinner creation that carries an older number is dropped.
     */
    private int spinnerRequest = 0;
    private SlidingMenu menu;
    /**
     * Only gates the hardware menu key in onKeyUp; swipe opening is controlled separately through
     * the touch mode set in setMenuEnabled.
     */
    boolean menuEnabled = false;
    public MenuHelper menuHelper;
    /**
     * When non-null this replaces navigateBack on a back press; setting it back to null restores
     * the default behaviour.
     */
    private Runnable onBackPressedOverride;

    /**
     * While true, navigateBack closes the overlay instead of navigating.
     */
    private boolean helpOverlayShowing = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PLog.i(getTag(), "PFragmentActivity onCreate Called");
        activityParams = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
        if (activityParams.getBoolean("tutorialFlow", false)) {
            overridePendingTransition(R.anim.tutorial_forward_in, R.anim.tutorial_forward_out);
        }
        isActive = true;

        // Callers see RESULT_CANCELED unless a subclass sets another result before finishing.
        setResult(RESULT_CANCELED);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        setupSlidingMenu();
    }

    @Override
    public void onDestroy() {
        PLog.i("pactivity activity destroyed");
        super.onDestroy();
        isActive = false;
        setDialogsToNull();
    }

    private void setupSlidingMenu() {
        setBehindContentView(R.layout.menu);

        menu =  getSlidingMenu();
        menu.setSlidingEnabled(true);
        menu.setMode(SlidingMenu.LEFT);
        // Swiping is off by default, so the menu opens only through toggle until
        // setMenuEnabled(true) switches to full-screen touch.
        menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);

        final int menuTargetWidth = getResources().getDimensionPixelSize(R.dimen.menu_width);
        final DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        final int screenWidth = metrics.widthPixels;

        // The behind offset is the content width left visible when the menu is open, so the menu
        // itself ends up menu_width wide; for example, a 1080 px screen with a 800 px menu_width
        // gives an offset of 280.
        menu.setBehindOffset(screenWidth - menuTargetWidth);
        initMenuHelper();
    }

    protected void setMenuEnabled(boolean enabled) {
        // Enabling allows a swipe anywhere on screen to open the menu; disabling turns swiping off
        // entirely.
        setMenuEnabled(enabled, enabled ? SlidingMenu.TOUCHMODE_FULLSCREEN : SlidingMenu.TOUCHMODE_NONE);
    }

    void setMenuEnabled(boolean enabled, int touchModeAbove) {
        menuEnabled = enabled;
        // The null check covers any call made before setupSlidingMenu has created the menu.
        if (menu != null) menu.setTouchModeAbove(touchModeAbove);
    }

    public void refreshSideMenu() {
        // Posted to the UI thread because it replaces the behind content view and rebuilds
        // menuHelper.
        runOnUiThread(this::setupSlidingMenu);
    }

    private void initMenuHelper() {
        if (menu != null)
            menuHelper = new MenuHelper(menu, this, this, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The helper is recreated against the current menu each time the activity returns to the
        // foreground.
        initMenuHelper();
    }

    @Override
    public void finish() {
        super.finish();
        // Applied after super.finish so the exit uses the backward tutorial animation, mirroring
        // the forward one chosen in onCreate.
        if (activityParams.getBoolean("tutorialFlow", false)) {
            overridePendingTransition(R.anim.tutorial_back_in, R.anim.tutorial_back_out);
        }
    }

    @Override
    public void onBackPressed() {
        if (onBackPressedOverride != null) {
            onBackPressedOverride.run();
        }
        else {
            navigateBack();
        }
    }

    public void setOnBackPressedOverride(Runnable onBackPressedOverride) {
        this.onBackPressedOverride = onBackPressedOverride;
    }

    public void navigateForward() {

    }

    // this is called from onBackPressed
    public void navigateBack() {
        // An open help overlay is dismissed first, so one back press closes it without leaving the
        // screen.
        if (helpOverlayShowing) {
            onHelpOverlayClicked(null);
        }
        else if (isTaskRoot() && !getTag().equals(ViewUtils.getZoneEntryClass().getSimpleName()) && (AppData.getBoolean("USER_IS_LOGGED_IN") || Whitelabel.getOperatorSettings().isEnabled("informational_flow_enabled"))) {
            Utils.goToZoneEntry();
        }
        else {
            finish();
        }
    }

    // this is called from the back button
    public void onBackButtonClick(View v) {
        navigateBack();
    }

    protected void setupUI(View view) {
        // Set up touch listener for non-text box views to hide keyboard.
        if(!(view instanceof EditText)) {
            // Returning false lets the touch continue to the view's own handling after the
            // keyboard is hidden.
            view.setOnTouchListener((v, event) -> {
                hideKeyboard();
                return false;
            });
        }

        // If a layout container, iterate over children and seed recursion.
        try {
            // Containers also receive the touch listener above; fonts are applied only to leaf
            // views reached by this recursion.
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    View innerView = ((ViewGroup) view).getChildAt(i);
                    setupUI(innerView);
                }
            }
            else {
                // Order matters: EditText and bold PPTextView get the bold face, Button is checked
                // before the general TextView branch so it keeps the heavy face, and any other
                // TextView gets the default face.
                if (view instanceof EditText || (view instanceof PPTextView && "bold".equals(((PPTextView)view).getFontType()))) {
                    ((TextView) view).setTypeface(ViewUtils.getDefaultBoldTypeFace(this));
                }
                else if (view instanceof Button) {
                    ((TextView) view).setTypeface(ViewUtils.getDefaultHeavyTypeFace(this));
                }
                else if (view instanceof TextView) {
                    ((TextView) view).setTypeface(ViewUtils.getDefaultTypeFace(this));
                }
            }
        }
        catch (RuntimeException e) {
        }

    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The menu key is consumed only while the menu is enabled; otherwise it goes to the
        // superclass.
        if (keyCode == KeyEvent.KEYCODE_MENU && menuEnabled) {
            toggle();
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    public void onShowMenu(View v) {
        toggle();
    }

    @Override
    public void toggle() {
        // Every toggle, from the menu key or onShowMenu, dismisses the soft keyboard before
        // opening or closing the menu.
        hideKeyboard();
        super.toggle();
    }

    void hideKeyboard() {
        // Only the focused view's window can be targeted; with nothing focused no keyboard call is
        // made.
        View view = this.getCurrentFocus();
        if (view != null) {
            view.clearFocus();
            InputMethodManager imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    //==============================================================================================
    // SlideMenuInterface.OnSlideMenuItemClickListener
    //==============================================================================================
    @Override
    public void onSlideMenuItemClick(final MenuHelper.SlideMenuItem selection) {
        Log.i("SlideMenu", "clicked item: " + "parentId = " +
                selection.parentId + ", " + "itemId = " + selection.id +
                " --> " + selection.activityToOpen.toString());

        // The item's id is passed under "parkerentryid", the same key ParkerDisputeActivity looks
        // up in its intent extras.
        Router.goFromRoot(selection.activityToOpen, new HashMap<String, Object>() {{
            put("clicktype", selection.clickType);
            put("fromSideMenu", true);
            put("parkerentryid", selection.id);
        }});
    }

    @Override
    public void onFbInfoClick() {
        Router.goFromRoot(ProfilePreviewActivity.class);
    }

    //==============================================================================================
    // Spinner
    //==============================================================================================
    public boolean getActivityIsActive() {
        return isActive;
    }

    public void showSpinner(String message) {
        // Hiding first dismisses any current dialog and invalidates pending creations, so at most
        // one spinner is shown.
        hideSpinner();
        // With the disableSpinner extra the earlier hide still runs, so this call also removes any
        // spinner already shown.
        if (activityParams.getBoolean("disableSpinner", false)) return;

        // Creation is posted to the UI thread; a hideSpinner() or showSpinner() call made before
        // it runs cancels it.
        final int request;
        synchronized (spinnerLock) {
            request = ++spinnerRequest;
        }
        runOnUiThread(() -> {
            synchronized (spinnerLock) {
                // Example: showSpinner takes request 1; a hideSpinner before this runs makes the
                // counter 2, so 1 != 2 and no dialog is created.
                if (request != spinnerRequest) return;
                spinner = new PPProgressDialog(this);
                spinner.setMessage(message);
                spinner.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                spinner.setCancelable(false);
                spinner.show();
            }
        });
    }

    public void hideSpinner() {
        synchronized (spinnerLock) {
            // Incremented even when no dialog exists, so a creation already queued by showSpinner
            // is cancelled.
            spinnerRequest++;
            if (spinner != null) {
                spinner.dismiss();
                spinner = null;
            }
        }
    }

    void setViewVisibility(final View view, final boolean visible) {
        // Posted to the UI thread so worker threads can call it.
        runOnUiThread(() -> view.setVisibility(visible ? View.VISIBLE : View.GONE));
    }

    void setViewText(final View view, final String text) {
        // Views that are not TextViews are ignored.
        if (view instanceof TextView) {
            runOnUiThread(() -> ((TextView) view).setText(text));
        }
    }

    //==============================================================================================
    // Help overlay
    //==============================================================================================

    public void onHelpButtonClick(View v) {
        setViewVisibility(findViewById(R.id.helpOverlay), true);
        // Posted after the visibility change, and both run on the UI thread in that order, so the
        // overlay is visible before it is raised.
        runOnUiThread(() -> findViewById(R.id.helpOverlay).bringToFront());
        // The flag is set at once, so a back press closes the overlay even before the posted
        // visibility change has run.
        helpOverlayShowing = true;
    }

    public void onHelpOverlayClicked(View v) {
        setViewVisibility(findViewById(R.id.helpOverlay), false);
        helpOverlayShowing = false;
    }

    //==============================================================================================
    // Util
    //==============================================================================================
    private String getTag() {
        // The class's simple name serves as the log tag and is compared with the zone entry class
        // name in navigateBack.
        return this.getClass().getSimpleName();
    }

    protected void showGPSDialog() {
        // The flag is stored before the dialog appears; OK opens the system location settings and
        // Cancel does nothing.
        AppData.setBoolean("SHOW_GPS_ENABLE_DIALOG", true);
        ViewUtils.alertOkCancel(this, Strings.get(R.string.gps_required_title), Strings.get(R.string.gps_required_message), () -> startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)), () -> {});
    }

    private void setDialogsToNull() {
    }
}
