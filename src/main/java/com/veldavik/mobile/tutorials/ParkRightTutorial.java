/*
 * Builds the ordered steps of a guided tour of the parking screens. The constructor fills the
 * inherited tutorialSteps list, and each step names the activity it runs on. In onRender, each
 * step sets the overlay's window shape and bounds and adds its text. TutorialManager calls
 * onRender only after adding the close button and any step counter to the overlay, which is why
 * steps can look up tutorialCloseButton there. The first step is an intro kept out of the step
 * counter. The rest highlight parts of the map, filter, nearby-list and zone screens, found by
 * view id in the live activity.
 */
package com.veldavik.mobile.tutorials;

import android.app.Activity;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veldavik.mobile.R;
import com.veldavik.mobile.activity.MapFiltersActivity;
import com.veldavik.mobile.activity.NearbyZoneListActivity;
import com.veldavik.mobile.activity.ParkingMapActivity;
import com.veldavik.mobile.activity.ZoneInfoActivity;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.ViewUtils;

import java.util.HashMap;

public class ParkRightTutorial extends TutorialManager {

  /**
   * Steps are built once and in order, so a step's position in tutorialSteps is its position in
   * the tour.
   */
  protected ParkRightTutorial() {
    createSteps();
  }

  private void createSteps() {
    // The intro shows a swipe hint centred on the overlay and a close hint with an arrow beside
    // the close button; it never sets a window type, so the fresh overlay draws no window.
    TutorialStep introStep = new TutorialStep(ParkingMapActivity.class) {
      @Override
      public void onRender(Activity currentActivity, ActivityTutorialView tutorialView) {
        RelativeLayout instructionLayout = new RelativeLayout(currentActivity);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Centring both ways places the swipe hint in the middle of the overlay.
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        instructionLayout.setLayoutParams(layoutParams);

        ImageView swipeImage = new ImageView(currentActivity);
        swipeImage.setId(R.id.parkRightTutorialSwipeInstructionImage);
        swipeImage.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));
        swipeImage.setImageResource(R.drawable.tutorial_hand_swipe);
        instructionLayout.addView(swipeImage);

        TextView swipeInstructions = createTextView(currentActivity, Strings.get(R.string.tutorial_intro_handswipe));
        // createTextView gives the view RelativeLayout params, so this cast holds and the BELOW
        // rule stacks the text under the image.
        RelativeLayout.LayoutParams layoutParams1 = (RelativeLayout.LayoutParams) swipeInstructions.getLayoutParams();
        layoutParams1.addRule(RelativeLayout.BELOW, swipeImage.getId());
        layoutParams1.topMargin = currentActivity.getResources().getDimensionPixelOffset(R.dimen.form_vertical_spacing);
        swipeInstructions.setGravity(Gravity.CENTER);
        instructionLayout.addView(swipeInstructions);
        // measure(0, 0) measures with an unspecified size, giving the image's natural width, which
        // then caps the block's width so the text below wraps to the image.
        swipeImage.measure(0, 0);
        layoutParams.width = swipeImage.getMeasuredWidthAndState();

        tutorialView.addView(instructionLayout);

        RelativeLayout closeTutorialInstructionLayout = new RelativeLayout(currentActivity);
        RelativeLayout.LayoutParams closeLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        closeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        // TutorialManager adds the close button before onRender runs, so it can be found and
        // measured here.
        TextView closeButton = tutorialView.findViewById(R.id.tutorialCloseButton);
        closeButton.measure(0, 0);
        closeLayoutParams.addRule(RelativeLayout.LEFT_OF, closeButton.getId());
        // The close button sits form_padding above the bottom, so adding half its measured height
        // puts this block's bottom edge, where the arrow sits, level with the button's middle.
        closeLayoutParams.bottomMargin = currentActivity.getResources().getDimensionPixelSize(R.dimen.form_padding) +
            (closeButton.getMeasuredHeightAndState() / 2);

        closeTutorialInstructionLayout.setLayoutParams(closeLayoutParams);


        TextView closeInstructions = createTextView(currentActivity, Strings.get(R.string.tutorial_intro_close));
        closeInstructions.setId(R.id.parkRightTutorialCloseInstructionText);
        closeInstructions.setGravity(Gravity.CENTER);
        closeTutorialInstructionLayout.addView(closeInstructions);

        ImageView arrowImage = new ImageView(currentActivity);
        RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
        // The arrow goes under the close text at the block's right edge, next to the close button
        // the block is placed left of.
        layoutParams2.addRule(RelativeLayout.BELOW, closeInstructions.getId());
        layoutParams2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams2.topMargin = currentActivity.getResources().getDimensionPixelOffset(R.dimen.form_vertical_spacing);
        arrowImage.setLayoutParams(layoutParams2);
        arrowImage.setImageResource(R.drawable.tutorial_arrow);
        closeTutorialInstructionLayout.addView(arrowImage);
        // Uses the swipe image's width for this block too, so both hint blocks share one width.
        closeLayoutParams.width = swipeImage.getMeasuredWidthAndState();

        tutorialView.addView(closeTutorialInstructionLayout);
      }
    };
    // Excluded from the step counter, so the later steps are numbered 1 to 9 of 9.
    introStep.setStepCounterEnabled(false);
    tutorialSteps.add(introStep);

    tutorialSteps.add(new TutorialStep(ParkingMapActivity.class) {

      @Override
      public void onRender(Activity currentActivity, ActivityTutorialView tutorialView) {
        tutorialView.setWindowType(ActivityTutorialView.WindowType.CIRCLE);
        RectF mapSearchBarBounds = ViewUtils.getViewFrame(currentActivity, currentActivity.findViewById(R.id.mapSearchBar), 0);
        // The window box spans from one bar-height left of the bar to the bar's horizontal middle,
        // and is as tall as the bar is wide, centred on the bar's vertical middle. For example, a
        // bar frame at left 40, top 100, 400 wide and 60 high gives (-20, -70, 240, 330). The
        // circle then has radius 130 around (110, 130).
        float left = mapSearchBarBounds.left - mapSearchBarBounds.height();
        float top = (mapSearchBarBounds.top + (mapSearchBarBounds.height() / 2)) - (mapSearchBarBounds.width() / 2);
        float right = mapSearchBarBounds.left + (mapSearchBarBounds.width() / 2);
        float bottom = (mapSearchBarBounds.top + (mapSearchBarBounds.height() / 2)) + (mapSearchBarBounds.width() / 2);
        tutorialView.setWindowBounds(new RectF(left, top, right, bottom));
        // The cast on the next line relies on createTutorialStepText returning a block with
        // RelativeLayout params, and uses it to centre the block vertically.
        RelativeLayout stepText = createTutorialStepText(currentActivity, Strings.get(R.string.tutorial_screen_1_title),
            Strings.get(R.string.tutorial_screen_1_text));
        ((RelativeLayout.LayoutParams) stepText.getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL);
        tutorialView.addView(stepText);
      }

    });

    tutorialSteps.add(new TutorialStep(ParkingMapActivity.class) {

      @Override
      public void onRender(Activity currentActivity, ActivityTutorialView tutorialView) {
        tutorialView.setWindowType(ActivityTutorialView.WindowType.CIRCLE);
        View filterButton = currentActivity.findViewById(R.id.filterButton);
        // Measured first so getMeasuredWidthAndState has a value to pass to getViewFrame.
        filterButton.measure(0, 0);
        tutorialView.setWindowBounds(ViewUtils.getViewFrame(currentActivity, filterButton,
            filterButton.getMeasuredWidthAndState()));
        RelativeLayout stepText = createTutorialStepText(currentActivity, Strings.get(R.string.tutorial_screen_2_title),
            Strings.get(R.string.tutorial_screen_2_text));
        ((RelativeLayout.LayoutParams) stepText.getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL);
        tutorialView.addView(stepText);
      }
    });

    tutorialSteps.add(new TutorialStep(ParkingMapActivity.class) {
      @Override
      public void onRender(Activity currentActivity, ActivityTutorialView tutorialView) {
        tutorialView.setWindowType(ActivityTutorialView.WindowType.CIRCLE);
        View availabilityIcon = currentActivity.findViewById(R.id.availabilityLabel);
        availabilityIcon.measure(0, 0);
        // Passes twice the label's measured height as the third argument, where the filter step
        // passed the measured width.
        tutorialView.setWindowBounds(ViewUtils.getViewFrame(currentActivity, availabilityIcon,
            availabilityIcon.getMeasuredHeightAndState() * 2));
        RelativeLayout stepText = createTutorialStepText(currentActivity, Strings.get(R.string.tutorial_screen_3_title),
            Strings.get(R.string.tutorial_screen_3_text));
        ImageView availabilityExplained = new ImageView(currentActivity);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
        // Hangs the availability image under the message TextView that createTutorialStepText gave
        // the id tutorialStepMessage, inside the same text block.
        layoutParams.addRule(RelativeLayout.BELOW, stepText.findViewById(R.id.tutorialStepMessage).getId());
        layoutParams.topMargin = currentActivity.getResources().getDimensionPixelOffset(R.dimen.form_vertical_spacing);
        availabilityExplained.setLayoutParams(layoutParams);
        availabilityExplained.setImageResource(R.drawable.tutorial_availability);
        stepText.addView(availabilityExplained);
        ((RelativeLayout.LayoutParams) stepText.getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL);
        tutorialView.addView(stepText);
      }
    });

    tutorialSteps.add(new TutorialStep(ParkingMapActivity.class) {
      @Override
      public void onRender(Activity currentActivity, ActivityTutorialView tutorialView) {
        tutorialView.setWindowType(ActivityTutorialView.WindowType.CIRCLE);
        View locationListModeIcon = currentActivity.findViewById(R.id.locationListModeIcon);
        locationListModeIcon.measure(0, 0);
        tutorialView.setWindowBounds(ViewUtils.getViewFrame(currentActivity, locationListModeIcon,
            locationListModeIcon.getMeasuredWidthAndState() * 3));
        RelativeLayout stepText = createTutorialStepText(currentActivity, Strings.get(R.string.tutorial_screen_4_title),
            Strings.get(R.string.tutorial_screen_4_text));
        ((RelativeLayout.LayoutParams) stepText.getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL);
        tutorialView.addView(stepText);
      }
    });

    // This double-brace map becomes the step's activity parameters. TutorialManager adds its own
    // flags to the map returned by getActivityParams and passes it to Router.go with the activity
    // class.
    tutorialSteps.add(new TutorialStep(ParkingMapActivity.class, new HashMap<String, Object>() {{
      put("tutorialFocusOnZone", true);
    }}) {
      @Override
      public void onRender(Activity currentActivity, ActivityTutorialView tutorialView) {
        tutorialView.setWindowType(ActivityTutorialView.WindowType.CIRCLE);
        DisplayMetrics displayMetrics = currentActivity.getResources().getDisplayMetrics();
        // The bounds are the full width and the top two thirds of the screen, and the circle takes
        // its radius from the width. On 1080 by 1920 pixels that is (0, 0, 1080, 1280), giving a
        // circle of radius 540 centred at (540, 640).
        tutorialView.setWindowBounds(new RectF(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels / 1.5f));
        // The text block is anchored above the close button, which is found by id in the overlay.
        RelativeLayout stepText = createTutorialStepText(currentActivity, Strings.get(R.string.tutorial_screen_5_title),
            Strings.get(R.string.tutorial_screen_5_text));
        ((RelativeLayout.LayoutParams) stepText.getLayoutParams()).addRule(RelativeLayout.ABOVE, tutorialView.findViewById(R.id.tutorialCloseButton).getId());
        tutorialView.addView(stepText);
      }
    });

    tutorialSteps.add(new TutorialStep(MapFiltersActivity.class) {
      @Override
      public void onRender(Activity currentActivity, ActivityTutorialView tutorialView) {
        tutorialView.setWindowType(ActivityTutorialView.WindowType.CIRCLE);
        DisplayMetrics displayMetrics = currentActivity.getResources().getDisplayMetrics();
        // Same window and text placement as the zone-focus step, here on the filters screen.
        tutorialView.setWindowBounds(new RectF(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels / 1.5f));
        RelativeLayout stepText = createTutorialStepText(currentActivity, Strings.get(R.string.tutorial_screen_6_title),
            Strings.get(R.string.tutorial_screen_6_text));
        ((RelativeLayout.LayoutParams) stepText.getLayoutParams()).addRule(RelativeLayout.ABOVE, tutorialView.findViewById(R.id.tutorialCloseButton).getId());
        tutorialView.addView(stepText);
      }
    });

    tutorialSteps.add(new TutorialStep(NearbyZoneListActivity.class) {
      @Override
      public void onRender(Activity currentActivity, ActivityTutorialView tutorialView) {
        tutorialView.setWindowType(ActivityTutorialView.WindowType.CIRCLE);
        DisplayMetrics displayMetrics = currentActivity.getResources().getDisplayMetrics();
        // Same full-width window over the top two thirds, here on the nearby-zone list.
        tutorialView.setWindowBounds(new RectF(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels / 1.5f));
        RelativeLayout stepText = createTutorialStepText(currentActivity, Strings.get(R.string.tutorial_screen_7_title),
            Strings.get(R.string.tutorial_screen_7_text));
        ((RelativeLayout.LayoutParams) stepText.getLayoutParams()).addRule(RelativeLayout.ABOVE, tutorialView.findViewById(R.id.tutorialCloseButton).getId());
        tutorialView.addView(stepText);
      }
    });

    tutorialSteps.add(new TutorialStep(NearbyZoneListActivity.class) {
      @Override
      public void onRender(Activity currentActivity, ActivityTutorialView tutorialView) {
        tutorialView.setWindowType(ActivityTutorialView.WindowType.CIRCLE);
        ListView zoneListView = currentActivity.findViewById(R.id.nearbyZonesList);
        // This reads the second visible row of the list; if the list shows fewer than two rows
        // when the layout-complete callback fires, the step adds no window or text.
        View zoneWithAvailability = zoneListView.getChildAt(1);
        if (zoneWithAvailability == null) {
          return;
        }
        View availabilityIcon = zoneWithAvailability.findViewById(R.id.availabilityIcon);
        availabilityIcon.measure(0, 0);
        // The icon's frame from getViewFrame, with twice its measured width as the third argument,
        // serves both as the window bounds and to place the text.
        RectF availabilityIconFrame = ViewUtils.getViewFrame(currentActivity, availabilityIcon,
            availabilityIcon.getMeasuredWidthAndState() * 2);
        tutorialView.setWindowBounds(availabilityIconFrame);
        // The text's top margin is the frame's bottom plus the border width; for a square frame
        // that is exactly where the circle's outer edge ends, so the text starts just below the
        // ring.
        RelativeLayout stepText = createTutorialStepText(currentActivity, Strings.get(R.string.tutorial_screen_8_title),
            Strings.get(R.string.tutorial_screen_8_text));
        ((RelativeLayout.LayoutParams) stepText.getLayoutParams()).topMargin = (int) (availabilityIconFrame.bottom +
            tutorialView.getWindowBorderWidth());
        tutorialView.addView(stepText);
      }
    });

    tutorialSteps.add(new TutorialStep(ZoneInfoActivity.class) {
      @Override
      public void onRender(Activity currentActivity, ActivityTutorialView tutorialView) {
        tutorialView.setWindowType(ActivityTutorialView.WindowType.CIRCLE);
        DisplayMetrics displayMetrics = currentActivity.getResources().getDisplayMetrics();
        int mapMargins = currentActivity.getResources().getDimensionPixelSize(R.dimen.tutorial_step_text_margin_left_right);
        // The bounds run from the margin to width minus margin across, with the bottom at half of
        // (width minus margin) in integer arithmetic. For width 1080 and margin 48 that is (48,
        // 48, 1032, 516), giving a circle of radius 492 centred at (540, 282).
        tutorialView.setWindowBounds(new RectF(mapMargins, mapMargins, displayMetrics.widthPixels - mapMargins,
            (displayMetrics.widthPixels - mapMargins) / 2));
        RelativeLayout stepText = createTutorialStepText(currentActivity, Strings.get(R.string.tutorial_screen_9_title),
            Strings.get(R.string.tutorial_screen_9_text));
        ((RelativeLayout.LayoutParams) stepText.getLayoutParams()).addRule(RelativeLayout.ABOVE, tutorialView.findViewById(R.id.tutorialCloseButton).getId());
        tutorialView.addView(stepText);
      }
    });
  }

}
