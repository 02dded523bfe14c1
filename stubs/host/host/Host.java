// The host's part, not the app's: Robolectric stands in for the phone. This starts the backend
// stand-in, points the app at it through the app's own server-mode setting, starts and finishes
// the activities that the app asks for as Android would, and reads what the screen shows.
package host;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.veldavik.mobile.utils.AppData;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.function.Predicate;

import stubserver.Backend;

import static org.robolectric.Shadows.shadowOf;

public final class Host {

    private static Backend backend;
    private static final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private static final Deque<Intent> intents = new ArrayDeque<>();

    private Host() {}

    /** The backend stand-in, started once on 127.0.0.1; PubNub's client reaches it as its proxy. */
    public static synchronized Backend backend() {
        if (backend == null) {
            backend = Backend.start(0);
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(backend.port()));
        }
        return backend;
    }

    /** The app's own setting: server mode 3 (VIRTUALBOX) with the stand-in's address. */
    public static void pointAppAtBackend() {
        AppData.setInt("SERVER_MODE", 3);
        AppData.setString("VIRTUAL_BOX_URL", "127.0.0.1:" + backend().port());
    }

    /** Starts the launcher activity that the manifest names, from the launcher intent. */
    public static Activity launch() {
        stack.clear();
        intents.clear();
        lastStep = 0;
        newProcess();
        android.content.Context app = RuntimeEnvironment.getApplication();
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /**
     * Robolectric keeps the app's classes loaded from one test to the next; a launch on a phone
     * starts a new process, so the app's process-wide state starts empty.
     */
    private static void newProcess() {
        // Only these two are emptied; a real new process would start every static field of the app
        // afresh.
        com.veldavik.mobile.utils.Session.clear();
        try {
            java.lang.reflect.Field strings = com.veldavik.mobile.utils.Strings.class.getDeclaredField("strings");
            strings.setAccessible(true);
            ((java.util.Map<?, ?>) strings.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) {
        Class<? extends Activity> cls;
        try {
            cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // As Android does: the covered screen pauses, the new one starts, then the covered one
        // stops and saves its state.
        ActivityController<? extends Activity> covered = !stack.isEmpty() && !top().isFinishing() ? stack.peek() : null;
        if (covered != null) {
            covered.pause();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
        stack.push(controller);
        intents.push(intent);
        controller.setup();
        if (covered != null) {
            covered.stop().saveInstanceState(new android.os.Bundle());
        }
        return controller.get();
    }

    public static Activity top() {
        return stack.isEmpty() ? null : stack.peek().get();
    }

    /**
     * Runs the app (its main looper and its request threads) until the condition holds for the
     * activity on top, or the time runs out; returns the activity on top.
     */
    public static Activity runUntil(Predicate<Activity> until, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            step();
            Activity top = top();
            if (top != null && until.test(top)) {
                return top;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out on " + (top == null ? "no activity" : describe(top)));
            }
            sleep(20);
        }
    }

    /** Runs the app until nothing has changed on screen for the given quiet time. */
    public static Activity settle(long quietMillis, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        String last = null;
        long since = System.currentTimeMillis();
        while (System.currentTimeMillis() < end) {
            step();
            Activity top = top();
            String now = top == null ? "" : describe(top);
            if (!now.equals(last)) {
                last = now;
                since = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - since >= quietMillis) {
                break;
            }
            sleep(20);
        }
        return top();
    }

    private static long lastStep;

    /**
     * One turn: the app's clock moves on as much as real time has (the backend's clock is real),
     * the main looper does its work, then each activity that the app started or finished is
     * started or finished.
     */
    public static void step() {
        long now = System.nanoTime() / 1000000;
        long passed = lastStep == 0 ? 0 : now - lastStep;
        lastStep = now;
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(passed));
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next != null && next.getComponent() == null) {
            allowPermissions(); // the system's permission dialog: the user allows
            return;
        }
        if (next != null) {
            // Of the intent flags only FLAG_ACTIVITY_CLEAR_TASK is honoured; Android also applies
            // others, such as FLAG_ACTIVITY_CLEAR_TOP and the manifest's launch modes.
            if ((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                while (!stack.isEmpty()) {
                    finishTop(false);
                }
            }
            start(next);
            return;
        }
        while (stack.size() > 0 && top().isFinishing()) {
            finishTop(true);
        }
    }

    private static void allowPermissions() {
        Activity top = top();
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(top).getLastRequestedPermission();
        if (request == null) {
            return;
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        // Each entry stays 0, which is PackageManager.PERMISSION_GRANTED, so every permission
        // asked for is granted and none is ever denied as on a phone.
        int[] results = new int[request.requestedPermissions.length];
        top.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    private static void finishTop(boolean resumeBelow) {
        ActivityController<? extends Activity> done = stack.pop();
        Intent doneIntent = intents.pop();
        Activity finished = done.get();
        done.pause().stop().destroy();
        if (resumeBelow && !stack.isEmpty()) {
            Activity below = top();
            if (!below.isFinishing()) {
                shadowOf(below).receiveResult(doneIntent, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
                stack.peek().restart().resume();
            }
        }
    }

    /** The activity's name, then each text and button that shows, one a line. */
    public static String describe(Activity activity) {
        List<String> lines = new ArrayList<>();
        lines.add("Screen: " + activity.getClass().getSimpleName());
        collect(activity.getWindow().getDecorView(), lines);
        return String.join("\n", lines);
    }

    private static void collect(View view, List<String> lines) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String shown = text.getText().toString().trim();
            if (view instanceof EditText) {
                lines.add("  [field] " + (shown.isEmpty() ? String.valueOf(text.getHint()) : shown));
            } else if (!shown.isEmpty()) {
                lines.add((view instanceof Button || view.hasOnClickListeners() ? "  [button] " : "  ") + shown);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), lines);
            }
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
