/*
 * Hosts MainActivity under Robolectric for a command-line run and gives the tests shared helpers.
 * The helpers start the app, move main-looper time, fire the page-load callback, reach the bridge,
 * read the last URL the web view loaded, and feed accelerometer samples. Because samples carry
 * SystemClock time, which idle advances, the step gap in StepService sees the idled time.
 */
package com.weltevo.easytikfitstepcounter;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;

import com.weltevo.easytikfitstepcounter.core.JsBridge;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;

/**
 * The start. Robolectric hosts the app here, and it runs only inside JUnit, so main() runs this
 * class's one test: MainActivity on a device with an accelerometer, 11 s for the consent and the
 * splash, the page's load finished, then each argument played as the page or the device would:
 * {@code code} JsBridge.call, {@code key=value} call3, {@code key:n} call2, {@code ~N} N steps,
 * {@code back} the back button. After each, 1 s passes and the last page call and any screen the
 * app opened are printed. The tests start the app the same way.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    public static void main(String[] args) {
        // The arguments go through a system property because JUnitCore runs the test in this same
        // JVM and cannot pass them any other way. The exit code is 0 only if the run passes.
        System.setProperty("launch.args", String.join("\n", args));
        System.exit(JUnitCore.runClasses(Launch.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() {
        MainActivity activity = start();
        idle(11000);
        pageLoaded(activity);
        print(activity, "(start)");
        for (String arg : System.getProperty("launch.args", "").split("\n")) {
            // Splitting an empty property gives one empty string, which is skipped.
            if (arg.isEmpty()) continue;
            play(activity, arg);
            print(activity, arg);
        }
        StringBuilder banner = new StringBuilder();
        ViewGroup container = activity.findViewById(R.id.a);
        // Lists the simple class names of the children of view a, or nothing.
        for (int i = 0; i < container.getChildCount(); i++) banner.append(' ').append(container.getChildAt(i).getClass().getSimpleName());
        System.out.println("views: l " + shown(activity, R.id.l) + ", dialogs " + shown(activity, R.id.dialogs) + ", dialog_lock "
                + shown(activity, R.id.dialog_lock) + "; a holds:" + (banner.length() == 0 ? " nothing" : banner));
    }

    static MainActivity start() {
        // The accelerometer is added only when none exists, so several starts in one test leave
        // one sensor.
        if (sensors().getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null) shadowOf(sensors()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // setup runs the activity through create, start and resume before returning it.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Advances the main-looper clock and runs everything due, such as StepService's one-second
     * tick.
     */
    static void idle(long millis) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis)); }

    static void pageLoaded(MainActivity activity) {
        // Calls the web view's registered client directly, since no page really loads here.
        shadowOf(activity.webView).getWebViewClient().onPageFinished(activity.webView, "file:///android_asset/index.html");
    }

    static JsBridge page(MainActivity activity) { return (JsBridge) shadowOf(activity.webView).getJavascriptInterface("Android"); }

    /**
     * Includes the javascript: calls StepService sends, so it shows the latest page call.
     */
    static String lastPageCall(MainActivity activity) { return shadowOf(activity.webView).getLastLoadedUrl(); }

    static void play(MainActivity activity, String arg) {
        // Split with a limit of 2 at the first = or :, so k=a:b gives key k and value a:b.
        String[] parts = arg.split("[=:]", 2);
        if (arg.equals("back")) activity.onBackPressed();
        else if (arg.startsWith("~")) walk(Integer.parseInt(arg.substring(1)));
        else if (arg.contains("=")) page(activity).call3(parts[0], parts[1]);
        else if (arg.contains(":")) page(activity).call2(parts[0], Integer.parseInt(parts[1]));
        else page(activity).call(arg, 0);
        idle(1000);
    }

    // Each step is a sample at rest, then a high one 400 ms later.
    static void walk(int steps) {
        for (int i = 0; i < steps; i++) {
            // The rest sample falls below the threshold and 400 ms exceeds the 250 ms gap, so
            // every rise counts. Each step uses 800 ms, so ten steps give 8 s of duration.
            sample(9.81f);
            idle(400);
            sample(20f);
            idle(400);
        }
    }

    static void sample(float z) {
        Sensor accelerometer = sensors().getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors()).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[]{0, 0, z}).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
    }

    static SensorManager sensors() { return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE); }

    private static void print(MainActivity activity, String arg) {
        System.out.println("> " + arg + "\n  page: " + lastPageCall(activity));
        // Drains all intents started since the last print, not just one.
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) System.out.println("  opened: " + i.getAction() + " " + i.getData());
    }

    private static String shown(MainActivity activity, int id) { return activity.findViewById(id).getVisibility() == View.VISIBLE ? "shown" : "hidden"; }
}
