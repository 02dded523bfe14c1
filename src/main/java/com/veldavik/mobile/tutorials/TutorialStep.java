/*
 * Describes one tutorial step: the activity class it belongs to, parameters for that activity,
 * whether the step counter is shown, and an overlay view held for the step. onRender is an empty
 * hook that a subclass overrides to add behavior when the step is shown.
 */
package com.veldavik.mobile.tutorials;

import android.app.Activity;

import java.util.HashMap;

class TutorialStep {

    private final Class<?> activityClass;
    private HashMap<String, Object> activityParams = new HashMap<>();
    private boolean stepCounterEnabled = true;

    private TutorialOverlayView temporaryOverlayView;

    TutorialStep(Class<?> cls) {
        this.activityClass = cls;
    }

    TutorialStep(Class<?> cls, HashMap<String, Object> activityParams) {
        this.activityClass = cls;
        // The given map is stored as is and replaces the default empty map, so later changes made
        // by the caller show through getActivityParams.
        this.activityParams = activityParams;
    }

    public void onRender(Activity activity, ActivityTutorialView tutorialView) {
        // Override to add behaviors to tutorial
    }

    Class<?> getActivityClass() {
        return this.activityClass;
    }

    public HashMap<String, Object> getActivityParams() {
        return this.activityParams;
    }

    boolean isStepCounterEnabled() {
        return this.stepCounterEnabled;
    }

    void setStepCounterEnabled(boolean stepCounterEnabled) {
        this.stepCounterEnabled = stepCounterEnabled;
    }

    TutorialOverlayView getTemporaryOverlayView() {
        return temporaryOverlayView;
    }

    void setTemporaryOverlayView(TutorialOverlayView temporaryOverlayView) {
        this.temporaryOverlayView = temporaryOverlayView;
    }
}
