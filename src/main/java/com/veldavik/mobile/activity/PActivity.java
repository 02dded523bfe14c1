/*
 * Abstract base activity that every screen extends. It turns the launching intent's extras into
 * activityParams, builds a left sliding side menu, and shows at most one progress spinner at a
 * time. It decides what Back does and reports activity start and stop to analytics when the app
 * supplies a tracker. setContentView wraps layout inflation: before inflation it recolors the
 * button and toggle-switch drawables for the current zone, and after inflation it recolors and
 * labels views in the new layout. Subclasses react to the side menu through the sideMenu* hooks
 * and can gate menu navigation by overriding isNavigateWithSideMenuAllowed.
 */
package com.veldavik.mobile.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.annimon.stream.Optional;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingActivity;
import com.veldavik.mobile.MobileApp;
import com.veldavik.mobile.R;
import com.veldavik.mobile.i18n.PPTextView;
import com.veldavik.mobile.slidemenu.MenuHelper;
import com.veldavik.mobile.slidemenu.SlideMenuInterface;
import com.veldavik.mobile.utils.AppData;
import com.veldavik.mobile.utils.PLog;
import com.veldavik.mobile.utils.PPProgressDialog;
import com.veldavik.mobile.utils.PSession;
import com.veldavik.mobile.utils.PZone;
import com.veldavik.mobile.utils.ParkingSessionUtils;
import com.veldavik.mobile.utils.Router;
import com.veldavik.mobile.utils.Session;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.Utils;
import com.veldavik.mobile.utils.ViewUtils;
import com.veldavik.mobile.utils.Whitelabel;

import java.util.HashMap;
import java.util.Map;

public abstract class PActivity extends SlidingActivity implements SlideMenuInterface.OnSlideMenuItemClickListener {
    /**
     * A static flag shared by every instance for the life of the process. The first pre-render
     * that applies an override color clears it, so at most one reload ever happens.
     */
    private static boolean REHANDLE_NONSTANDARD_ZONE_PRERENDER = true;

    public MenuHelper menuHelper;
    Bundle activityParams;
    boolean helpOverlayShowing = false;
    private boolean isActive;
    /**
     * The spinner field and spinnerRequest are only read or written while holding spinnerLock.
     * Each show and each hide increments spinnerRequest, and a posted creation runs only if the
     * counter still equals the value it captured.
     */
    private PPProgressDialog spinner;
    private final Object spinnerLock = new Object();
    private int spinnerRequest = 0;
    private SlidingMenu menu;
    private MenuHelper.SlideMenuItem attemptedMenuItem = null;
    private boolean skipSideMenuNavigationPermissionCheck = false;
    private Runnable onBackPressedOverride;
    protected boolean menuEnabled = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PLog.i(getTag(), "PActivity onCreate Called");
        // Falls back to an empty Bundle so later getBoolean and containsKey calls never need a
        // null check on the extras.
        activityParams = (getIntent().getExtras() != null) ? getIntent().getExtras() : new Bundle();
        if (activityParams.getBoolean("tutorialFlow", false)) {
            overridePendingTransition(R.anim.tutorial_forward_in, R.anim.tutorial_forward_out);
        }
        isActive = true;

        // Until a subclass calls setResult itself, a caller waiting on this activity receives
        // RESULT_CANCELED.
        setResult(Activity.RESULT_CANCELED);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        setupSlidingMenu();
        // The four sliding-menu callbacks forward to the empty hooks below, which subclasses
        // override to react to the menu.
        getSlidingMenu().setOnOpenListener(this::sideMenuWillOpen);
        getSlidingMenu().setOnOpenedListener(this::sideMenuDidOpen);
        getSlidingMenu().setOnCloseListener(this::sideMenuWillClose);
        getSlidingMenu().setOnClosedListener(this::sideMenuDidClose);
    }

    protected void sideMenuWillOpen() {}
    protected void sideMenuDidOpen() {}
    protected void sideMenuWillClose() {}
    protected void sideMenuDidClose() {}

    @Override
    public void setContentView(int layoutResID)
    {
        // The drawables must be recolored before super.setContentView inflates the layout, so the
        // views built from them pick up the zone colors. The post-render step needs the inflated
        // views, so it has to run after.
        handleNonstandardZonePreRender();
        super.setContentView(layoutResID);
        handleNonstandardZonePostRender();
    }

    public void showSpinner(final String message) {
        // Hiding first dismisses any visible dialog and bumps the counter, which cancels a
        // creation that is still queued.
        hideSpinner();

        if (!this.isFinishing() && !activityParams.getBoolean("disableSpinner", false)) {
            // Creation is posted to the UI thread; a hideSpinner() or showSpinner() call made
            // before it runs cancels it.
            final int request;
            synchronized (spinnerLock) {
                // Worked example: the counter starts at 0, hideSpinner raises it to 1, and this
                // increment makes it 2, which is captured as request. If hideSpinner runs before
                // the posted runnable, the counter becomes 3, and the runnable sees 2 != 3 and
                // returns without showing anything.
                request = ++spinnerRequest;
            }
            runOnUiThread(() -> {
                synchronized (spinnerLock) {
                    if (request != spinnerRequest) return;
                    spinner = new PPProgressDialog(PActivity.this);
                    spinner.setMessage(message);
                    spinner.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    spinner.setCancelable(false);
                    spinner.show();
                }
            });
        }
    }

    public void hideSpinner() {
        synchronized (spinnerLock) {
            // The counter is incremented even when no dialog exists, so a creation still waiting
            // on the UI thread is dropped.
            spinnerRequest++;
            if (spinner != null) {
                spinner.dismiss();
                spinner = null;
            }
        }
    }

    /**
     * Runs from onCreate and again through refreshSideMenu, which re-inflates the menu layout and
     * rebuilds menuHelper. Swiping stays disabled (TOUCHMODE_NONE) until setMenuEnabled(true) is
     * called.
     */
    private void setupSlidingMenu() {
        setBehindContentView(R.layout.menu);
        menu = getSlidingMenu();
        menu.setSlidingEnabled(true);
        menu.setMode(SlidingMenu.LEFT);
        menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);

        // the menu keeps its configured width; the rest of the screen stays as behind offset
        int menuWidth = getResources().getDimensionPixelSize(R.dimen.menu_width);
        DisplayMetrics outDimensions = new DisplayMetrics();
        Display display = getWindowManager().getDefaultDisplay();
        display.getMetrics(outDimensions);
        int screenWidth = outDimensions.widthPixels;
        // The behind offset is the part of the screen the menu leaves uncovered. For example, a
        // 1080 px wide screen with a 300 px menu_width gives an offset of 780 px.
        menu.setBehindOffset(screenWidth - menuWidth);
        initMenuHelper();

    }

    protected void setMenuEnabled(boolean enabled) {
        // Enabled means the menu can be swiped open from anywhere on the content (fullscreen touch
        // mode). Disabled turns swiping off, and menuEnabled also decides whether the hardware
        // Menu key opens the menu in onKeyUp.
        setMenuEnabled(enabled, enabled ? SlidingMenu.TOUCHMODE_FULLSCREEN : SlidingMenu.TOUCHMODE_NONE);
    }

    private void setMenuEnabled(boolean enabled, int touchMode) {
        menuEnabled = enabled;
        if (menu != null) {
            menu.setTouchModeAbove(touchMode);
        }
    }

    public void refreshSideMenu() {
        runOnUiThread(this::setupSlidingMenu);
    }

    /**
     * A new MenuHelper is created on every onResume and on every menu setup, with this activity
     * passed as each of its three collaborators.
     */
    protected void initMenuHelper() {
        if (menu != null) {
            menuHelper = new MenuHelper(menu, this, this, this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        initMenuHelper();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Start and stop are reported only when MobileApp returns a tracker. Without one,
        // analytics is skipped entirely.
        if (getDefaultTracker().isPresent()) {
            GoogleAnalytics.getInstance(this).reportActivityStart(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (getDefaultTracker().isPresent()) {
            GoogleAnalytics.getInstance(this).reportActivityStop(this);

        }
    }

    @Override
    public void finish() {
        super.finish();

        // Plays the tutorial backward animation, the counterpart of the forward animation applied
        // in onCreate.
        if (activityParams.getBoolean("tutorialFlow", false)) {
            overridePendingTransition(R.anim.tutorial_back_in, R.anim.tutorial_back_out);
        }
    }

    @Override
    public void onBackPressed() {
        // A non-null override replaces navigateBack completely. Passing null to
        // setOnBackPressedOverride restores the default behavior.
        if (onBackPressedOverride != null) {
            onBackPressedOverride.run();
        } else {
            navigateBack();
        }
    }

    /**
     * Sets a Runnable that overrides Android's default Back button behavior, and can be reset to the default
     * behavior by passing null to it.
     * @param runnable Delegate for what to do when the Back button is pressed
     */
    public void setOnBackPressedOverride(Runnable runnable) {
        onBackPressedOverride = runnable;
    }

    public void navigateBack() {
        // Back goes through three cases in order. First it closes the help overlay if one is
        // showing. Next, if this activity is the task root, is not itself the zone entry screen,
        // and the user is logged in or the operator enables the informational flow, it opens zone
        // entry instead of leaving the app. Otherwise it finishes the activity.
        if (helpOverlayShowing) {
            onHelpOverlayClicked(null);
        } else if (isTaskRoot() && !getTag().equals(ViewUtils.getZoneEntryClass().getSimpleName()) &&
                (AppData.getBoolean("USER_IS_LOGGED_IN")
                        || Whitelabel.getOperatorSettings().isEnabled("informational_flow_enabled"))) {
            Utils.goToZoneEntry();
        } else {
            finish();
        }
    }

    public void navigateForward() {

    }

    public void onBackButtonClick(View v) {
        navigateBack();
    }

    /**
     * Set up a touch listener so that keyboard is dismissed when tapping outside a text field
     * @param v view to set the listener for (and any children)
     */
    protected void setupUI(View v) {


        // Set up touch listener for non-text box views to hide keyboard.
        if (!(v instanceof EditText)) {

            // Returning false means the touch is not consumed, so the view still handles the event
            // after the keyboard is hidden.
            v.setOnTouchListener((arg0, arg1) -> {
                hideKeyboard();
                return false;
            });
        }

        //If a layout container, iterate over children and seed recursion.
        if (v instanceof ViewGroup) {

            // Recurses depth-first through every descendant, so a single call on the root layout
            // covers the whole tree.
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {

                View innerView = ((ViewGroup) v).getChildAt(i);

                setupUI(innerView);
            }
        }
    }

    /**
     * Shows or hides the direct children of a view group
     * @param parent ViewGroup that is parent to other UI elements
     * @param visible whether elements should be displayed or hidden
     */
    private void setChildrenVisibility(ViewGroup parent, boolean visible) {
        // Only direct children of parent are changed; deeper views keep their own visibility.
        for (int i = 0; i < parent.getChildCount(); i++) {
            View v = parent.getChildAt(i);

            // The help overlay is always hidden here
            v.setVisibility(visible && v.getId() != R.id.helpOverlay ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Hides all children of the parent layout
     */
    protected void hideComponents() {
        // Both the view lookup and the visibility change run on the UI thread, so this may be
        // called from a background thread. Hidden views use INVISIBLE, which keeps their layout
        // space.
        runOnUiThread(() -> setChildrenVisibility((ViewGroup)findViewById(R.id.parent), false));
    }

    protected void showComponents() {
        runOnUiThread(() -> setChildrenVisibility((ViewGroup)findViewById(R.id.parent), true));
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The hardware Menu key toggles the side menu only while it is enabled. Other keys, or the
        // Menu key while disabled, go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_MENU && menuEnabled) {
            toggle();
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    public void onShowMenu(View v) {
        this.toggle();
    }

    @Override
    public void toggle() {
        // Hides the keyboard before the menu slides so it does not stay over the menu.
        hideKeyboard();

        super.toggle();
    }

    void setFocusShowKeyboard(View v) {
        v.requestFocus();
        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED makes the keyboard appear even when the view gained focus without user
        // interaction.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    void hideKeyboard() {
        // If nothing has focus, nothing happens, since there is no window token to hide the
        // keyboard from.
        View view = getCurrentFocus();
        if (view != null) {
            view.clearFocus();
            InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public void onSlideMenuItemClick(final MenuHelper.SlideMenuItem menuItem) {
        // When navigation is refused, the item is remembered so
        // forceAttemptedNavigationWithSideMenu can replay it later. The skip flag lets that replay
        // through once.
        if (!isNavigateWithSideMenuAllowed() && !skipSideMenuNavigationPermissionCheck) {
            this.attemptedMenuItem = menuItem;

            return;
        }

        // Resets the parking flow and clears the bypass flag and stored item, so the next click is
        // checked again.
        Session.resetParkingFlow();
        skipSideMenuNavigationPermissionCheck = false;
        attemptedMenuItem = null;

        PLog.i("Menu", "menuItem = " + menuItem);
        // The anonymous HashMap subclass seeds the default route parameters. additionalParams are
        // merged afterwards and win on shared keys; for example, an extra "fromSideMenu"=false
        // replaces the true set here.
        HashMap<String, Object> params = new HashMap<String, Object>() {{
            put("clicktype", 	menuItem.clickType);
            put("fromSideMenu", true);
            put("parkerentryid", menuItem.id);
            put("forceNavigation", menuItem.forceNavigation);
        }};

        if (menuItem.additionalParams != null) {
            params.putAll(menuItem.additionalParams);
        }

        Router.goFromRoot(menuItem.activityToOpen, params);
    }

    /**
     * Always returns true here. Subclasses override it to block side-menu navigation, for example
     * during an unfinished flow.
     */
    boolean isNavigateWithSideMenuAllowed() {
        return true;
    }

    /**
     * Does nothing when no click was refused. Otherwise it sets the bypass and replays the stored
     * item through the normal click path.
     */
    void forceAttemptedNavigationWithSideMenu() {
        if (attemptedMenuItem != null) {
            skipSideMenuNavigationPermissionCheck = true;
            onSlideMenuItemClick(attemptedMenuItem);
        }
    }

    @Override
    public void onFbInfoClick() {
        Router.goFromRoot(ProfilePreviewActivity.class);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // After destruction getActivityIsActive reports false, and setDialogsToNull lets
        // subclasses drop their dialog references.
        isActive = false;
        setDialogsToNull();
    }

    protected void setDialogsToNull() {
        /* no-op */
    }

    public boolean getActivityIsActive() {
        PLog.i(getTag(), "getactivity is active called..: "+ isActive);
        return isActive; }

    private Optional<Tracker> getDefaultTracker() {
        return ((MobileApp)getApplication()).getDefaultTracker();
    }

    /**
     * Sends an analytics event if a tracker is available
     */
    void sendAnalyticsEvent(Map<String, String> params) {
        // Returns without sending when the app has no tracker.
        Optional<Tracker> optionalTracker = ((MobileApp)getApplication()).getDefaultTracker();
        if (!optionalTracker.isPresent()) {
            return;
        }
        optionalTracker.get().send(params);
    }

    protected void setViewVisibility(final View v, final boolean visible) {
        // Uses GONE, which removes the view from layout, unlike the INVISIBLE used by
        // setChildrenVisibility. The change is posted to the UI thread.
        runOnUiThread(() -> v.setVisibility(visible ? View.VISIBLE : View.GONE));
    }

    void setViewEnabled(final View button, final boolean enabled) {
        runOnUiThread(() -> button.setEnabled(enabled));
    }

    protected void setViewText(final View v, final String text) {
        // Views that are not TextViews are silently ignored.
        if (v instanceof TextView) {
            runOnUiThread(() -> ((TextView)v).setText(text));
        }
    }

    public void onHelpButtonClick(View v) {
        final View helpView = findViewById(R.id.helpOverlay);
        // The visibility change and bringToFront are posted to the UI thread, but the flag is set
        // right away so navigateBack already treats the overlay as open.
        setViewVisibility(helpView, true);
        runOnUiThread(() -> findViewById(R.id.helpOverlay).bringToFront());
        helpOverlayShowing = true;
    }

    public void onHelpOverlayClicked(View v) {
        final View helpView = findViewById(R.id.helpOverlay);
        setViewVisibility(helpView, false);
        helpOverlayShowing = false;
    }

    protected void showHelpOverlay() {
        // The overlay is shown automatically only the first time for each activity class, keyed by
        // its simple class name.
        if (!Utils.wasHelpOverlayShown(getClass().getSimpleName())) {
            onHelpButtonClick(null);
            Utils.setHelpOverlayShown(getClass().getSimpleName());
        }
    }

    String getTag() {
        return getClass().getSimpleName();
    }

    /**
     * Displays a dialog asking user to enable GPS on this device
     */
    protected void showGPSDialog() {
        // Both callbacks are no-ops, so only the dialog itself has an effect.
        Runnable doNothing = () -> { /* no-op */ };
        showGPSDialog(doNothing, doNothing);
    }

    protected void showGPSDialog(Runnable onEnable, Runnable onCancel) {
        // This flag is stored before the dialog appears, whichever button the user picks.
        AppData.setBoolean("SHOW_GPS_ENABLE_DIALOG", true);

        ViewUtils.alertOkCancel(this,
                Strings.get(R.string.gps_required_title),
                Strings.get(R.string.gps_required_message),
                () -> {
                    // Opens the system location settings, then runs onEnable immediately rather
                    // than after the user returns.
                    startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    onEnable.run();
                },
                () -> onCancel.run());
    }

    private PZone getCurrentZone() {
        PZone currentZone;

        // In the payment flow, or when no parkerentryid extra was passed, the session's current
        // zone is used. Otherwise only SessionActivity and AdditionalInfoActivity look up the
        // parking session by that id. Any other activity, or an unknown id, gets null and
        // therefore default colors.
        if (activityParams.getBoolean("paymentFlow", false) || !activityParams.containsKey("parkerentryid")) {
            currentZone = Session.getZone();
        } else {
            currentZone = null;
            if ((this instanceof SessionActivity || this instanceof AdditionalInfoActivity)
                    && activityParams.containsKey("parkerentryid")) {
                PSession session = ParkingSessionUtils.getSessionById(activityParams.getInt("parkerentryid"));
                if (session != null) {
                    currentZone = session.getZoneInfo();
                }
            }
        }

        return currentZone;
    }

    private void handleNonstandardZonePreRender() {
        // The colored drawables are defined at design time, so nonstandard zone colors
        // have to be applied to them at runtime.
        PZone currentZone = getCurrentZone();

        GradientDrawable button = ((GradientDrawable) ViewUtils.getDrawable(this, R.drawable.button));
        GradientDrawable toggleSwitchOn = ((GradientDrawable) ViewUtils.getDrawable(this, R.drawable.toggle_switch_background_on));
        GradientDrawable toggleSwitchOff = ((GradientDrawable) ViewUtils.getDrawable(this, R.drawable.toggle_switch_background_off));
        // The slider is a layer list, and index 1 is the layer whose fill color is changed.
        GradientDrawable toggleSwitchSlider = ((GradientDrawable) ((LayerDrawable) ViewUtils.getDrawable(this, R.drawable.toggle_switch_slider)).getDrawable(1));
        // One dp converted to pixels for the stroke width. For example, density 2.0 gives 2 px,
        // and Math.round's long result is cast to int.
        int toggleSwitchStrokeBaseWidth = (int) Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics()));

        // An override color of 0 means no override, so the resource default colors are written
        // back into the drawables.
        if (currentZone == null ||
                currentZone.getNonstandardAttributes() == null ||
                currentZone.getNonstandardAttributes().getOverrideColor() == 0) {
            button.setColor(ViewUtils.getColor(this, R.color.button_color));
            toggleSwitchOn.setColor(ViewUtils.getColor(this, R.color.toggle_switch_on_fill_color));
            toggleSwitchOn.setStroke(toggleSwitchStrokeBaseWidth, ViewUtils.getColor(this, R.color.toggle_switch_on_border_color));
            toggleSwitchOff.setStroke(toggleSwitchStrokeBaseWidth, ViewUtils.getColor(this, R.color.toggle_switch_off_border_color));
            toggleSwitchSlider.setColor(ViewUtils.getColor(this, R.color.toggle_switch_slider_color));
        } else {
            button.setColor(currentZone.getNonstandardAttributes().getOverrideColor());
            toggleSwitchOn.setColor(currentZone.getNonstandardAttributes().getOverrideColor());
            toggleSwitchOn.setStroke(toggleSwitchStrokeBaseWidth, currentZone.getNonstandardAttributes().getOverrideColor());
            toggleSwitchOff.setStroke(toggleSwitchStrokeBaseWidth, currentZone.getNonstandardAttributes().getOverrideColor());
            toggleSwitchSlider.setColor(currentZone.getNonstandardAttributes().getOverrideColor());

            // Reload the activity once, and only for SessionActivity, so it is rendered
            // again with the override colors applied
            if (REHANDLE_NONSTANDARD_ZONE_PRERENDER) {
                // Cleared whatever the activity type, so the first override-colored render in any
                // subclass uses up the single reload.
                REHANDLE_NONSTANDARD_ZONE_PRERENDER = false;
                if (this instanceof SessionActivity) {
                    // Relaunches with the same intent and finishes this instance. The rest of
                    // setContentView still runs on the finishing instance.
                    Router.go(getIntent());
                    finish();
                }
            }
        }
    }

    private void handleNonstandardZonePostRender() {
        // Applies the nonstandard zone colors and label to views of the rendered layout.
        PZone currentZone = getCurrentZone();

        if (currentZone != null &&
                currentZone.getNonstandardAttributes() != null) {
            // A zero color leaves the layout's own colors alone, but the category label below is
            // still filled in and shown.
            int overrideColor = currentZone.getNonstandardAttributes().getOverrideColor();
            View titleBar = findViewById(R.id.titleBar);

            if (titleBar != null &&
                    overrideColor != 0) {
                titleBar.setBackgroundColor(overrideColor);
            }

            // Only SessionActivity layouts have the timer and session-options views recolored, and
            // each is skipped if its view is absent.
            if (this instanceof SessionActivity &&
                    overrideColor != 0) {
                View timerView = findViewById(R.id.timerView);
                if (timerView != null) {
                    timerView.setBackgroundColor(overrideColor);
                }

                View sessionOptions = findViewById(R.id.session_options);
                if (sessionOptions != null) {
                    sessionOptions.setBackgroundColor(overrideColor);
                }
            }

            PPTextView nonstandardZoneLabelType = findViewById(R.id.nonstandardZoneLabelType);

            if (nonstandardZoneLabelType != null) {
                // The label shows the zone's category name whenever the layout contains it, and
                // takes the override color only when that color is non-zero.
                nonstandardZoneLabelType.setText(currentZone.getNonstandardAttributes().getCategoryName());

                if (overrideColor != 0) {
                    nonstandardZoneLabelType.setTextColor(overrideColor);
                }

                nonstandardZoneLabelType.setVisibility(View.VISIBLE);
            }
        }
    }
}
