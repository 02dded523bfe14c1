/*
 * Drives a step-by-step tutorial over live activities. begin() calls moveForward, which advances a
 * 1-based step number, registers two MobileApp callbacks and routes to the step's activity. When
 * that activity starts, a plain TutorialOverlayView covers it. When its layout completes, that
 * overlay is swapped for an ActivityTutorialView carrying the close button, an optional step
 * counter and the step's own content. Swipes move forward or back, back presses move back or
 * finish, and the close button calls onFinish.
 */
package com.veldavik.mobile.tutorials;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.annimon.stream.Stream;
import com.veldavik.mobile.MobileApp;
import com.veldavik.mobile.R;
import com.veldavik.mobile.activity.PActivity;
import com.veldavik.mobile.activity.PFragmentActivity;
import com.veldavik.mobile.utils.OnSwipeTouchListener;
import com.veldavik.mobile.utils.Router;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;

abstract class TutorialManager {

  /**
   * Steps in tour order; ParkRightTutorial fills this list in its constructor.
   */
  final ArrayList<TutorialStep> tutorialSteps = new ArrayList<>();
  private TutorialStep currentStep;
  /**
   * The 1-based number of the current step, 0 before begin(); step n is tutorialSteps.get(n - 1).
   */
  private int currentStepNumber = 0;

  public void begin() {
    moveForward();
  }

  private void moveBack() {
    // There is nothing to go back to on the first step or before begin(); back on step 1 calls
    // onFinish instead, as set in overrideBackButtonPress.
    if (currentStepNumber <= 1) {
      return;
    }
    currentStepNumber -= 1;
    currentStep = tutorialSteps.get(currentStepNumber - 1);
    Router.back();
  }

  private void moveForward() {
    // On the last step a forward swipe does nothing.
    if (currentStepNumber >= tutorialSteps.size()) {
      return;
    }
    currentStepNumber += 1;
    currentStep = tutorialSteps.get(currentStepNumber - 1);
    // The callbacks are registered before Router.go so they are in place when the new activity
    // starts and lays out.
    MobileApp.notifyNewActivityStarted(this::renderTemporaryOverlay);
    MobileApp.notifyActivityLayoutComplete(this::renderTutorialStep);
    HashMap<String, Object> activityParams = currentStep.getActivityParams();
    // These flags are added to the map from getActivityParams, alongside any entries the step
    // supplied, before it goes to Router.go.
    activityParams.put("disableSpinner", true);
    activityParams.put("tutorialFlow", true);
    Router.go(currentStep.getActivityClass(), activityParams);
  }

  private void renderTemporaryOverlay(Activity currentActivity) {
    TutorialOverlayView tutorialOverlayView = new TutorialOverlayView(currentActivity);
    // Kept on the step so renderTutorialStep can remove it once layout completes.
    currentStep.setTemporaryOverlayView(tutorialOverlayView);
    ViewGroup container = currentActivity.findViewById(R.id.parent);
    container.addView(tutorialOverlayView);
  }

  private void renderTutorialStep(Activity currentActivity) {
    ActivityTutorialView activityTutorialView = new ActivityTutorialView(currentActivity);
    overrideBackButtonPress(currentActivity);
    setLeftRightSwipeListener(currentActivity, activityTutorialView);
    if (currentStep.isStepCounterEnabled()) {
      // The counter and close button go in before onRender, so step code can find them by id.
      activityTutorialView.addView(buildStepCounter(currentActivity));
    }
    activityTutorialView.addView(buildCloseButton(currentActivity));
    ViewGroup container = currentActivity.findViewById(R.id.parent);
    // The temporary overlay is removed before the full one is added, so the two do not stack.
    container.removeView(currentStep.getTemporaryOverlayView());
    currentStep.setTemporaryOverlayView(null);
    container.addView(activityTutorialView);
    // onRender runs last, once the overlay is in the container and in front.
    activityTutorialView.bringToFront();
    currentStep.onRender(currentActivity, activityTutorialView);
  }

  private void overrideBackButtonPress(Activity currentActivity) {
    // On step 1, back ends the tutorial; on later steps it goes back one. Activities that are
    // neither PActivity nor PFragmentActivity get no override.
    if (currentActivity instanceof PActivity) {
      ((PActivity) currentActivity).setOnBackPressedOverride(currentStepNumber == 1 ? this::onFinish : this::moveBack);
    } else if (currentActivity instanceof PFragmentActivity) {
      ((PFragmentActivity) currentActivity).setOnBackPressedOverride(currentStepNumber == 1 ? this::onFinish : this::moveBack);
    }
  }

  private void setLeftRightSwipeListener(final Activity activity, ActivityTutorialView activityTutorialView) {
    activityTutorialView.setOnTouchListener(new OnSwipeTouchListener(activity) {
      // Swiping left advances and swiping right goes back, each bounded by the checks in the move
      // methods.
      @Override
      public void onSwipeLeft() {
        moveForward();
      }

      @Override
      public void onSwipeRight() {
        moveBack();
      }
    });
  }

  private TextView buildStepCounter(Context context) {
    // Shows the enabled steps up to and including the current one over all enabled steps; with the
    // intro step disabled, step number 3 shows 2/9.
    TextView stepCounter = createTextView(context, Stream.of(tutorialSteps).filter(tutorialStep -> tutorialStep.isStepCounterEnabled()
        && tutorialSteps.indexOf(tutorialStep) < currentStepNumber).count()
        + "/" + Stream.of(tutorialSteps).filter(TutorialStep::isStepCounterEnabled).count());
    stepCounter.setId(R.id.tutorialStepCounter);
    stepCounter.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.form_font_size_extra_small));
    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) stepCounter.getLayoutParams();
    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
    layoutParams.bottomMargin = context.getResources().getDimensionPixelSize(R.dimen.form_padding);
    return stepCounter;
  }

  private TextView buildCloseButton(Context context) {
    TextView closeButton = createTextView(context, Strings.get(R.string.tutorial_close_button));
    closeButton.setId(R.id.tutorialCloseButton);
    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) closeButton.getLayoutParams();
    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    int margin = context.getResources().getDimensionPixelSize(R.dimen.form_padding);
    layoutParams.setMargins(margin, margin, margin, margin);
    closeButton.setBackground(ViewUtils.getDrawable(context, R.drawable.tutorial_close_button));
    closeButton.setOnClickListener(v -> onFinish());
    return closeButton;
  }

  /**
   * Gives the view RelativeLayout params, which callers cast to add layout rules.
   */
  @SuppressWarnings("WeakerAccess")
  TextView createTextView(Context context, String text) {
    TextView tutorialText = new TextView(context);
    tutorialText.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT));
    tutorialText.setTextColor(ViewUtils.getColor(context, R.color.tutorial_overlay_text_color));
    tutorialText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.form_font_size));
    tutorialText.setTypeface(ViewUtils.getDefaultBoldTypeFace(context));
    tutorialText.setText(text);
    return tutorialText;
  }

  @SuppressWarnings("WeakerAccess")
  RelativeLayout createTutorialStepText(Context context, String title, String message) {
    RelativeLayout relativeLayout = new RelativeLayout(context);
    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT);
    int margin = context.getResources().getDimensionPixelSize(R.dimen.tutorial_step_text_margin_left_right);
    // Sets left and right margins only; vertical placement is left to the caller's rules.
    layoutParams.leftMargin = layoutParams.rightMargin = margin;
    relativeLayout.setLayoutParams(layoutParams);
    TextView titleText = createTextView(context, title);
    titleText.setId(R.id.tutorialStepTitle);
    titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.form_font_size_large));
    relativeLayout.addView(titleText);
    TextView messageText = createTextView(context, message);
    // The message id lets callers place extra views under the message, as the availability step
    // does.
    messageText.setId(R.id.tutorialStepMessage);
    RelativeLayout.LayoutParams layoutParams1 = (RelativeLayout.LayoutParams) messageText.getLayoutParams();
    layoutParams1.addRule(RelativeLayout.BELOW, titleText.getId());
    layoutParams1.topMargin = context.getResources().getDimensionPixelOffset(R.dimen.form_vertical_spacing);
    relativeLayout.addView(messageText);
    return relativeLayout;
  }

  /**
   * Called by the close button and by back on step 1; the body is empty here, so those actions do
   * nothing unless a subclass overrides it.
   */
  public void onFinish() {

  }

}
