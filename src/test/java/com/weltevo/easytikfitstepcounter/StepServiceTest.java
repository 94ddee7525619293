/*
 * Checks StepService through the page codes and sensor samples: step detection, the three count
 * levels, saving and resuming across launches, daily restart, and the history list, chart and
 * table read back from SQLite. Rows are also written straight into history.db to set up days in
 * other months and years. Dates are built relative to today so the tests hold on any run day.
 */
package com.weltevo.easytikfitstepcounter;

import static com.weltevo.easytikfitstepcounter.Launch.idle;
import static com.weltevo.easytikfitstepcounter.Launch.lastPageCall;
import static com.weltevo.easytikfitstepcounter.Launch.page;
import static com.weltevo.easytikfitstepcounter.Launch.sample;
import static com.weltevo.easytikfitstepcounter.Launch.sensors;
import static com.weltevo.easytikfitstepcounter.Launch.walk;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;

import com.weltevo.easytikfitstepcounter.core.AppState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Calendar;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class StepServiceTest {

    private MainActivity activity;
    private AppState state;

    @Before
    public void start() {
        activity = Launch.start();
        state = activity.stepTracker;
    }

    // The test runs on the UI thread, so the bridge acts at once.
    private void call(String code) { page(activity).call(code, 0); }

    // A day as the history stores it, the given months back from this one.
    private static String day(int monthsBack, int dayOfMonth) {
        Calendar c = Calendar.getInstance();
        // Moving to day 1 before going back a month keeps the month arithmetic from clamping a
        // late day; the given day is then formatted in, so (12, 5) is the 5th of the same month a
        // year ago.
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.add(Calendar.MONTH, -monthsBack);
        return String.format(Locale.US, "%tY-%<tm-%02d", c, dayOfMonth);
    }

    private void addHistoryRow(String day, int steps) {
        // Flags 0 open the file read-write without creating it, so the database must already
        // exist. A second row for the same day fails on the primary key.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(activity.getDatabasePath("history.db").getPath(), null, 0);
        db.execSQL("INSERT INTO history VALUES (?, ?, 60, 1.5, 2.5)", new Object[]{day, steps});
        db.close();
    }

    @Test
    public void countingTurnsSamplesIntoStepsDurationCaloriesAndDistance() {
        // With step length 50 and weight 60, ten steps give 25 calories and 10 * 50 / 100 = 5 m
        // with the step-length box ticked; 8 s of walking gives 8 ticks.
        page(activity).call3("ssl", "50");
        page(activity).call3("sw", "60");
        call("pl");
        walk(10);
        assertEquals(10, state.stepsCount);
        assertEquals(10, state.stepsTotal);
        assertEquals(10, state.stepsScore);
        assertEquals(8, state.durationCount);
        assertEquals(25f, state.caloriesCount, 0.001f);
        assertEquals(5f, state.distanceCount, 0.001f);
        // With the box off, distance comes from StepUtils.stepsToMeters: 6.0 m for 11 steps.
        // Calories reach 11 * 2.5 = 27.5, and duration is still 8 after 8.8 s.
        page(activity).call3("sslcb", "0");
        walk(1);
        assertEquals(6f, state.distanceTotal, 0.001f);
        assertEquals("javascript:js_steps(0,11,8,27.5,6.0,11,8,27.5,6.0)", lastPageCall(activity));
        call("rf");
        // rf sends 1 as the first argument.
        assertTrue(lastPageCall(activity).startsWith("javascript:js_steps(1,11,"));
    }

    @Test
    public void pauseStopsCountingAndResetClearsOnlyTheSession() {
        call("pl");
        walk(3);
        call("ps");
        // After ps, neither steps nor idle time count: 3 steps walked in 2.4 s give 2 ticks.
        walk(2);
        idle(5000);
        assertEquals(3, state.stepsCount);
        assertEquals(2, state.durationCount);
        assertFalse(activity.stepService.overlayVisible);
        call("rs");
        assertEquals(0, state.stepsCount);
        assertEquals(0, state.durationCount);
        assertEquals(3, state.stepsTotal);
        // Totals stay; 14.8 and 2.22 are the values for 3 steps under the default settings.
        assertEquals("javascript:js_steps(0,0,0,0.0,0.0,3,2,14.8,2.22)", lastPageCall(activity));
    }

    @Test
    public void walkModeIsSavedAndTheNextStartResumesCounting() {
        call("i");
        // The first i reports firstRun as true.
        assertTrue(lastPageCall(activity).matches("javascript:js_init\\('Jan_.*_Dec','Mon_.*_Sun','DMY',true\\)"));
        call("rp_strt");
        call("pl");
        call("stcs");
        MainActivity next = Launch.start();
        // No pl on the new launch: i alone resumes counting from the saved walk mode, and
        // launchCount reaches 2.
        page(next).call("i", 0);
        assertEquals(2, next.stepTracker.launchCount);
        assertFalse(next.stepTracker.firstRun);
        walk(2);
        assertEquals(2, next.stepTracker.stepsCount);
    }

    @Test
    public void dailyRestartClearsTodayOnlyOnANewDayWithTheSettingOn() {
        call("pl");
        walk(2);
        call("ps");
        call("dar");
        assertEquals(2, state.stepsTotal);
        // With dayStatus forced to 0, the setting turned off still stops the restart.
        state.dayStatus = 0;
        page(activity).call3("sdr", "0");
        call("dar");
        assertEquals(2, state.stepsTotal);
        // A third launch on a day other than the last one seen is a new day.
        activity.getSharedPreferences("data_state", Context.MODE_PRIVATE).edit().putLong("AC", 2).putString("DAILY_RESTART", "1").commit();
        activity = Launch.start();
        state = activity.stepTracker;
        assertEquals(0, state.dayStatus);
        call("dar");
        assertEquals(0, state.stepsTotal);
        assertEquals(0, state.stepsCount);
        assertEquals(1, state.dayStatus);
        call("hr");
        // The 2 steps were written to the history before the restart cleared the totals.
        assertTrue(lastPageCall(activity).contains("\"steps\":2,"));
    }

    @Test
    public void scoreKeepsLifetimeStepsAndCaloriesAcrossResets() {
        call("pl");
        walk(3);
        call("rs");
        call("sc");
        assertTrue(lastPageCall(activity).startsWith("javascript:js_score(3,14.8"));
    }

    @Test
    public void historyListChartAndTableReadTheWrittenDays() {
        // This first hr creates history.db, which addHistoryRow needs in order to open it.
        call("hr");
        addHistoryRow(day(1, 10), 100);
        addHistoryRow(day(1, 20), 200);
        addHistoryRow(day(12, 5), 300);
        addHistoryRow(day(12, 25), 400);
        call("pl");
        walk(2);
        call("hr");
        String today = day(0, Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
        assertTrue(lastPageCall(activity).startsWith("javascript:js_history([{\"day\":\"" + today + "\",\"steps\":2,"));

        page(activity).call3("dasd", day(1, 20));
        call("hr");
        // Anchored on the 20th, the list covers the 14th to the 20th, so the regex allows exactly
        // one row.
        assertTrue(lastPageCall(activity).matches("javascript:js_history\\(\\[\\{\"day\":\"" + day(1, 20) + "\",\"steps\":200,[^{]*\\]\\)"));
        call("hp");
        // hp moves the anchor to the 13th, giving the 7th to the 13th, which holds only the 10th.
        assertTrue(lastPageCall(activity).matches("javascript:js_history\\(\\[\\{\"day\":\"" + day(1, 10) + "\",\"steps\":100,[^{]*\\]\\)"));
        call("hn");
        assertTrue(lastPageCall(activity).contains(day(1, 20)));

        call("hcl");
        call("hcp");
        String month = day(1, 1).substring(0, 7);
        assertTrue(lastPageCall(activity).startsWith("javascript:js_chart(" + Integer.parseInt(month.substring(0, 4)) + ","
                + Integer.parseInt(month.substring(5)) + ",[{\"day\":\"" + day(1, 10) + "\""));
        assertTrue(lastPageCall(activity).contains(day(1, 20)));
        call("hcn");
        assertTrue(lastPageCall(activity).contains(today));

        String lastYear = day(12, 1).substring(0, 4);
        page(activity).call3("dasy", lastYear);
        // Last year's month sums to 300 + 400 = 700 steps, 60 + 60 = 120 s, 3 calories and 5 m.
        assertTrue(lastPageCall(activity).contains("{\"month\":\"" + day(12, 1).substring(0, 7) + "\",\"steps\":700,\"duration\":120,\"calories\":3,\"distance\":5}"));
        call("htn");
        // Next and then previous must come back to the selected year.
        call("htp");
        assertTrue(lastPageCall(activity).startsWith("javascript:js_table(" + lastYear + ","));
        call("htb");
        assertTrue(lastPageCall(activity).startsWith("javascript:js_table(" + Calendar.getInstance().get(Calendar.YEAR) + ","));
        assertTrue(lastPageCall(activity).contains("\"steps\":2,"));
    }

    @Test
    public void aFailedCreateIsRolledBackAndTheNextOpenCreatesTheTable() {
        String path = activity.getDatabasePath("history.db").getPath();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(path, null);
        db.execSQL("CREATE TABLE history (day TEXT)");
        db.close();
        call("pl");
        // The history table lacks the columns, so these writes fail and the marks stay where they
        // were.
        walk(2);
        call("hr");
        db = SQLiteDatabase.openDatabase(path, null, 0);
        assertEquals(0, db.getVersion());
        db.execSQL("DROP TABLE history");
        db.close();
        // After the drop, the next open creates the table, and the unwritten 2 steps reach it.
        call("hr");
        assertTrue(lastPageCall(activity).contains("\"steps\":2,"));
    }

    @Test
    public void screenOffWhileCountingShowsTheLockOverlayAndUnlockHidesIt() {
        // While not counting, screen-off leaves the dialogs hidden.
        activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle(100);
        assertEquals(View.GONE, activity.findViewById(R.id.dialogs).getVisibility());
        call("pl");
        activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle(100);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.dialogs).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.dialog_lock).getVisibility());
        activity.onBackPressed();
        // Back does not close the lock overlay; only the unlock button does.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.dialogs).getVisibility());
        activity.findViewById(R.id.btn_unlock).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.dialogs).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.dialog_lock).getVisibility());
    }

    @Test
    public void pauseResumeAndDestroyKeepTheCounts() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        call("rp_strt");
        call("pl");
        walk(2);
        controller.pause();
        assertTrue(shadowOf(activity.webView).wasOnPauseCalled());
        controller.resume();
        assertTrue(shadowOf(activity.webView).wasOnResumeCalled());
        // Resume registers exactly one listener, not a second one.
        assertEquals(1, shadowOf(sensors()).getListeners().size());
        walk(1);
        controller.pause().stop().destroy();
        // Destroy removes the listener and saves the state, which the next launch reads as 3
        // steps.
        assertEquals(0, shadowOf(sensors()).getListeners().size());
        assertEquals(3, Launch.start().stepTracker.stepsCount);
    }

    @Test
    public void aStepIsARiseToTheThresholdAtLeast250msAfterTheLast() {
        // Sensitivity 50 gives a threshold of 14.81, so 14.7 is below it and 14.81 reaches it.
        page(activity).call3("ss", "50");
        call("pl");
        sample(9.81f);
        sample(14.7f);
        assertEquals(0, state.stepsCount);
        sample(14.81f);
        // 20 right after 14.81 is not a new rise and adds nothing.
        sample(20f);
        assertEquals(1, state.stepsCount);
        idle(200);
        sample(9.81f);
        // Only 200 ms after the last step, so the rise is rejected.
        sample(20f);
        assertEquals(1, state.stepsCount);
        idle(50);
        sample(9.81f);
        // 250 ms in total have passed, which meets the gap, so this rise counts.
        sample(20f);
        assertEquals(2, state.stepsCount);
    }

    @Test
    public void historyGetsEachStepOnce() {
        call("pl");
        walk(2);
        call("ps");
        // ps has already written the 2 steps, so sc adds nothing more.
        call("sc");
        call("hr");
        assertTrue(lastPageCall(activity).contains("\"steps\":2,"));
        call("pl");
        walk(1);
        call("hr");
        // 3 rather than 5 shows each step was written only once.
        assertTrue(lastPageCall(activity).contains("\"steps\":3,"));
    }
}
