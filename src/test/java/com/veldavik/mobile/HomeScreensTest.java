/*
 * Checks the white-label home screens, which are started directly with an explicit intent,
 * together with the tutorial that runs over the map and the first-visit help. startHome pushes a
 * home activity and settles; tutorialView finds the tutorial view inside the screen's parent
 * layout; swipe sends a down, move and up gesture to it and steps the host once. Navigation is
 * asserted through the class of Host.top() and intent extras such as fromHomeActivity,
 * favoritesMode and tutorialFlow, each read with a false default so a missing extra fails.
 */
package com.veldavik.mobile;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.veldavik.mobile.activity.FAQActivity;
import com.veldavik.mobile.activity.GatedScanTicketActivity;
import com.veldavik.mobile.activity.LoginMethodActivity;
import com.veldavik.mobile.activity.NearbyZoneListActivity;
import com.veldavik.mobile.activity.ParkerHistoryActivity;
import com.veldavik.mobile.activity.ParkingMapActivity;
import com.veldavik.mobile.activity.PrivacyActivity;
import com.veldavik.mobile.activity.ProfilePreviewActivity;
import com.veldavik.mobile.activity.TermsActivity;
import com.veldavik.mobile.activity.WelcomeActivity;
import com.veldavik.mobile.activity.ZoneActivity;
import com.veldavik.mobile.activity.home.GoParkCityHomeActivity;
import com.veldavik.mobile.activity.home.ParkRightHomeActivity;
import com.veldavik.mobile.tutorials.ActivityTutorialView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The ParkRight tutorial, first-visit help, and the GoPark City and ParkRight home screens (started directly). */
public class HomeScreensTest extends AppTest {

    private Activity startHome(Class<? extends Activity> home) {
        // Starts the given home activity on the Robolectric application context; settle returns
        // the activity that ends up on top, which is what startHome returns.
        Host.start(new Intent(RuntimeEnvironment.getApplication(), home));
        return settle();
    }

    private ActivityTutorialView tutorialView() {
        ViewGroup parent = Host.top().findViewById(R.id.parent);
        // Scans the parent's children from last to first, so the most recently added tutorial view
        // wins; returns null when none is present, which makes swipe fail.
        for (int i = parent.getChildCount() - 1; i >= 0; i--) {
            if (parent.getChildAt(i) instanceof ActivityTutorialView) {
                return (ActivityTutorialView) parent.getChildAt(i);
            }
        }
        return null;
    }

    private void swipe(float fromX, float toX) {
        View view = tutorialView();
        long down = SystemClock.uptimeMillis();
        // All three events share one down time and a fixed y of 600, spaced 40 apart. For
        // swipe(900, 100) the finger goes down at x 900, moves through 500 and lifts at 100, a
        // leftward swipe of 800.
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, 600, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 40, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 600, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 80, MotionEvent.ACTION_UP, toX, 600, 0));
        // One host step lets any navigation started by the gesture run before the caller looks at
        // the screen.
        Host.step();
    }

    @Test
    public void goParkCityHomeOpensMapTermsPrivacyAndSignUpAfterTheTerms() {
        launch();
        startHome(GoParkCityHomeActivity.class);
        // endsWith fixes both the labels and the order of the home buttons at the bottom of the
        // screen.
        assertTrue(screen(), screen().endsWith("Parking\n  [button] Find a parking location\n  [button] Sign up or log in\n"
                + "  [button] Terms and conditions\n  [button] Privacy policy\n  Powered by our parking partner"));
        tap("Terms and conditions");
        assertTrue(Host.top() instanceof TermsActivity);
        back();
        tap("Privacy policy");
        assertTrue(Host.top() instanceof PrivacyActivity);
        back();
        tap("Find a parking location");
        // A map opened from this home must carry fromHomeActivity set to true.
        assertTrue(await(ParkingMapActivity.class).getIntent().getBooleanExtra("fromHomeActivity", false));
        back();
        await(GoParkCityHomeActivity.class);

        tap("Sign up or log in");
        tapInDialog("Decline");
        assertTrue(dialogText().startsWith("You must accept the terms and conditions to continue."));
        tapInDialog("I understand");
        tapInDialog("Accept");
        await(LoginMethodActivity.class);
    }

    @Test
    public void parkRightHomeOpensPayToParkFavoritesAboutAndTheMap() {
        launch();
        startHome(ParkRightHomeActivity.class);
        tap("Pay to park");
        // Before sign-up Pay to park leads to the welcome screen; the home is started again before
        // each further button because every tap navigates away.
        await(WelcomeActivity.class);
        startHome(ParkRightHomeActivity.class);
        tap("Favorites");
        assertTrue(await(NearbyZoneListActivity.class).getIntent().getBooleanExtra("favoritesMode", false));
        // With no favorites saved, the nearby list in favorites mode opens with a dialog whose
        // full text is compared here.
        assertEquals("You have no favorite zones yet.\n\nOK\n", awaitDialog("favorite"));
        startHome(ParkRightHomeActivity.class);
        tap("About");
        await(FAQActivity.class);
        startHome(ParkRightHomeActivity.class);
        tap("Go to map");
        await(ParkingMapActivity.class);

        signUp();
        startHome(ParkRightHomeActivity.class);
        tap("Pay to park");
        // Once signed up, the same Pay to park button opens the zone screen instead, marked as
        // coming from the home.
        assertTrue(await(ZoneActivity.class).getIntent().getBooleanExtra("fromHomeActivity", false));
    }

    @Test
    public void parkRightTutorialStepsThroughTheMapAndClosesBackHome() {
        launch();
        startHome(ParkRightHomeActivity.class);
        tap("How it works");
        Activity intro = await(ParkingMapActivity.class);
        assertTrue(intro.getIntent().getBooleanExtra("tutorialFlow", false));
        assertTrue(screen(), screen().contains("[button] Close\n  Swipe left or right to move between steps.\n  Tap Close to leave the tutorial at any time."));

        // A leftward swipe on the intro advances to step 1 of 9, shown by a new activity; runUntil
        // waits, with a limit of 30000, until the top activity is no longer the intro.
        swipe(900, 100);
        Activity search = Host.runUntil(activity -> activity != intro, 30000);
        assertTrue(screen(), screen().contains("1/9\n  [button] Close\n  Search\n  Search for an address or place to see parking nearby."));

        // A rightward swipe goes back a step: the step activity finishes, and after one more host
        // step the intro is on top again.
        swipe(100, 900);
        assertTrue(search.isFinishing());
        Host.step();
        assertTrue(Host.top() == intro);

        // Close ends the tutorial and returns to the ParkRight home.
        tap("Close");
        await(ParkRightHomeActivity.class);
    }

    @Test
    public void firstVisitHelpShowsOnceAndTheGatedHelpCanBeTurnedOff() {
        signUp();
        menu("Parking history");
        await(ParkerHistoryActivity.class);
        settle();
        View overlay = Host.top().findViewById(R.id.helpOverlay);
        // On the first visit the help overlay covers the history; tapping it hides it and the Help
        // button shows it again.
        assertTrue(overlay.isShown());
        tap(R.id.helpOverlay);
        assertFalse(overlay.isShown());
        tap("Help");
        assertTrue(overlay.isShown());
        tap(R.id.helpOverlay);
        menu("Profile");
        await(ProfilePreviewActivity.class);
        tap("Menu");
        tapItem("Parking history");
        settle();
        // The second visit to the history, reached through the menu from the profile, opens
        // without the overlay.
        assertFalse(Host.top().findViewById(R.id.helpOverlay).isShown());

        tap("Menu");
        tapItem("Scan ticket");
        await(GatedScanTicketActivity.class);
        // The gated scan screen opens with an explanatory dialog that includes an image.
        assertTrue(awaitDialog("Gated Parking").contains("Take a ticket at the garage entrance."));
        assertTrue(dialog().findViewById(R.id.imageView).isShown());
        tapInDialog("Don't show again");
        tap("Menu");
        tapItem("Profile");
        tap("Menu");
        tapItem("Scan ticket");
        settle();
        // After Don't show again, returning to the scan screen by way of the profile shows no
        // dialog at all.
        assertNull(dialog());
    }
}
