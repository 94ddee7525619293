/*
 * Turns accelerometer samples into steps and a one-second timer into duration while walk mode is
 * on, and pushes every change to the web page as JavaScript calls. Steps and seconds accumulate in
 * the shared AppState. writeHistory keeps per-day totals in SQLite by adding only what was counted
 * since the last write, tracked by the stepsCountLast and durationCountLast marks. Every page
 * request that reads history writes first, so the page always sees the current session. track must
 * be the only place that starts or stops the listener and the tick, because it clears both before
 * it starts either.
 */
package com.weltevo.easytikfitstepcounter.app2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;

import com.weltevo.easytikfitstepcounter.MainActivity;
import com.weltevo.easytikfitstepcounter.core.AppState;
import com.weltevo.easytikfitstepcounter.core.DatabaseHelper;
import com.weltevo.easytikfitstepcounter.core.ServiceState;
import com.weltevo.easytikfitstepcounter.core.StepUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Counts steps from the accelerometer while walk mode is on, and keeps the counts at three levels
 * in AppState: Count (this session), Total (today) and Score (lifetime). The counts not yet
 * written are added to today's row of the history table; the page reads that table back as a
 * list of seven days, a month's chart and a year's table.
 */
public class StepService implements SensorEventListener {

    // A step is counted at most once per 250 ms of sensor time.
    private static final long STEP_GAP_NANOS = 250_000_000L;

    /**
     * Registered for screen-off in the constructor; it acts only while counting is true.
     */
    public BroadcastReceiver receiver;
    public boolean overlayVisible = false;
    // Anchor day of the history list, yyyy-MM-dd; empty means today.
    public String selectedDate = "";

    private final MainActivity activity;
    private final AppState state;
    private final ServiceState serviceState;
    private final DatabaseHelper database;
    private final SensorManager sensorManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick = this::tick;
    private final SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    /**
     * Mirrors the last track call; the screen-off receiver reads it.
     */
    private boolean counting = false;
    /**
     * Whether the previous sample reached the threshold, so only a rise from below counts as a
     * step.
     */
    private boolean aboveThreshold = false;
    /**
     * Starting at Long.MIN_VALUE lets the first rise always pass the gap check, and MIN_VALUE plus
     * the gap stays negative without overflowing.
     */
    private long lastStepTime = Long.MIN_VALUE;
    /**
     * Month shown by the chart; only sendChart reads it, and the chart methods move it one month
     * at a time.
     */
    private Calendar chartMonth = Calendar.getInstance();
    private int tableYear = Calendar.getInstance().get(Calendar.YEAR);

    /**
     * Reads activity.stepTracker once, so that field must already be set when this is built.
     */
    public StepService(MainActivity activityRef) {
        activity = activityRef;
        state = activity.stepTracker;
        serviceState = new ServiceState(activity);
        // day is the primary key, so each day has at most one row, which the INSERT OR REPLACE in
        // writeHistory relies on.
        database = new DatabaseHelper(activity, "history.db", "history", "CREATE TABLE history (day TEXT PRIMARY KEY, steps INTEGER, duration INTEGER, calories REAL, distance REAL)");
        sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The screen went off: while counting, the lock overlay covers the page.
                if (counting) activity.dialogs.showDialogs();
            }
        };
        activity.registerReceiver(receiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        try {
            float x = event.values[0], y = event.values[1], z = event.values[2];
            double magnitude = Math.sqrt(x * x + y * y + z * z);
            // Higher sensitivity lowers the threshold: 50 gives 9.81 + 50 / 10 = 14.81, and 100
            // gives 9.81, which is gravity at rest. A sensitivity that is not a number throws
            // here, and the sample is dropped by the catch.
            double threshold = 9.81 + (100 - Float.parseFloat(state.sensitivity)) / 10;
            boolean above = magnitude >= threshold;
            // A step needs a rise from below the threshold to at or above it, and 250 ms of sensor
            // time since the last counted step.
            if (above && !aboveThreshold && event.timestamp >= lastStepTime + STEP_GAP_NANOS) {
                lastStepTime = event.timestamp;
                addStep();
            }
            // Updated even when the gap check rejects a rise, so the signal must fall below the
            // threshold again before the next rise can count.
            aboveThreshold = above;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Count, Total and Score grow together. caloriesScore accumulates one step at a time, while
     * the session and day calories and distances are recomputed from whole step counts, so they
     * follow the current settings.
     */
    private void addStep() {
        state.stepsCount++;
        state.stepsTotal++;
        state.stepsScore++;
        state.caloriesScore += calories(1);
        state.caloriesCount = calories(state.stepsCount);
        state.distanceCount = meters(state.stepsCount);
        state.caloriesTotal = calories(state.stepsTotal);
        state.distanceTotal = meters(state.stepsTotal);
        refresh(0);
    }

    private float calories(int steps) {
        // Step length and weight are parsed on every call; a value that is not a number throws.
        return StepUtils.estimateCalories(steps, Float.parseFloat(state.stepLength), Float.parseFloat(state.weight));
    }

    // With the step-length box ticked, the set step length (cm) gives the distance in metres.
    private float meters(int steps) {
        // Example: 10 steps at 50 cm gives 10 * 50 / 100 = 5 m.
        if ("1".equals(state.stepLengthCb)) return steps * Float.parseFloat(state.stepLength) / 100;
        return StepUtils.stepsToMeters(steps);
    }

    /**
     * Runs on the main looper once a second and reposts itself, so it keeps going until track
     * removes it. Ten steps in Launch.walk take 8 s and so give 8 ticks.
     */
    private void tick() {
        state.durationCount++;
        state.durationTotal++;
        refresh(0);
        handler.postDelayed(tick, 1000L);
    }

    // Turns the accelerometer listener and the duration tick on or off; on twice still runs once.
    private void track(boolean on) {
        // Removing both before anything else leaves exactly one listener and one pending tick
        // after any sequence of calls.
        sensorManager.unregisterListener(this);
        handler.removeCallbacks(tick);
        counting = on;
        if (!on) return;
        // Without an accelerometer the duration still ticks, but no steps are ever counted.
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (sensor != null) sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
        handler.postDelayed(tick, 1000L);
    }

    private void send(String js) {
        // Every page update goes through this javascript: URL, and a failure is only logged, so a
        // lost update is never retried.
        try {
            activity.webView.loadUrl("javascript:" + js);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void startCounting() {
        serviceState.walkMode = 1;
        track(true);
        overlayVisible = true;
        refresh(0);
    }

    /**
     * History is written before saveState so the marks that writeHistory advances are already set
     * when the state is saved.
     */
    public void pauseCounting() {
        serviceState.walkMode = 0;
        track(false);
        overlayVisible = false;
        writeHistory();
        state.saveState();
        refresh(0);
    }

    public void resetCounting() {
        // Writes first so the session's unwritten steps reach today's row before clearCount drops
        // them.
        writeHistory();
        clearCount();
        state.saveState();
        refresh(0);
    }

    private void clearCount() {
        state.stepsCount = state.durationCount = 0;
        state.caloriesCount = state.distanceCount = 0;
        // The marks are cleared along with the counts. Otherwise count 0 minus mark 3 would make
        // the next writeHistory subtract 3 steps from today's row.
        state.stepsCountLast = state.durationCountLast = 0;
    }

    public void applyDailyRestart() {
        // Runs only when the setting is "1" and dayStatus is 0; setting dayStatus to 1 makes later
        // calls on the same day do nothing. Score is never cleared.
        if (!"1".equals(state.dailyRestart) || state.dayStatus != 0) return;
        writeHistory();
        clearCount();
        state.stepsTotal = state.durationTotal = 0;
        state.caloriesTotal = state.distanceTotal = 0;
        state.dayStatus = 1;
        state.saveState();
        refresh(0);
    }

    public void refresh(int n) {
        // Sends the flag n, then the session's steps, seconds, calories and distance, then the
        // same four for the day. Floats print as Java float strings, such as 0.0 or 27.5.
        send("js_steps(" + n + "," + state.stepsCount + "," + state.durationCount + "," + state.caloriesCount + "," + state.distanceCount + ","
                + state.stepsTotal + "," + state.durationTotal + "," + state.caloriesTotal + "," + state.distanceTotal + ")");
    }

    public void showScore() {
        writeHistory();
        send("js_score(" + state.stepsScore + "," + state.caloriesScore + ")");
    }

    public void initialize() {
        state.launchCount++;
        // startDate is set only on the first call, while launchCount grows on every call.
        if (state.startDate == 0) state.startDate = System.currentTimeMillis();
        String js = "js_init(" + StepUtils.shortMonthNames() + "," + StepUtils.shortWeekdayNames() + ",'" + StepUtils.dateOrder + "'," + state.firstRun + ")";
        // firstRun is sent as true only once, because it is cleared and saved before the call goes
        // out.
        state.firstRun = false;
        state.saveState();
        send(js);
        // Counting resumes here on its own only if it was started and walk mode 1 was saved.
        if (state.started && serviceState.walkMode == 1) startCounting();
    }

    public void load() {
        try {
            JSONObject o = new JSONObject();
            // The keys are the ones the page sets settings with, as the tests show with ss, ssl,
            // sw, sslcb and sdr.
            o.put("ss", state.sensitivity).put("ssg", state.goal).put("ssl", state.stepLength).put("sslcb", state.stepLengthCb);
            o.put("sfd", state.firstDay).put("sdr", state.dailyRestart).put("sw", state.weight).put("sh", state.height);
            o.put("skm", state.activeKm).put("skg", state.activeKg).put("st", state.state);
            o.put("ha", state.historyActive).put("hda", state.historyDateActive).put("rg", state.goalReached).put("strt", state.started);
            send("js_load(" + o + ")");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs even when the JSON fails, so the page still gets the counts, with flag 1.
        refresh(1);
    }

    public void saveServiceState() { serviceState.saveState(); }

    // Adds the steps and seconds counted since the last write to today's row.
    private void writeHistory() {
        // Only the part since the last write is added: a count of 5 with a mark of 3 adds 2 steps.
        int steps = state.stepsCount - state.stepsCountLast, duration = state.durationCount - state.durationCountLast;
        // With nothing new, the database is not opened at all.
        if (steps == 0 && duration == 0) return;
        try {
            SQLiteDatabase db = database.getWritableDatabase();
            // The row is chosen by the date at write time, so steps counted before midnight but
            // written after it go to the new day.
            String day = dayFormat.format(Calendar.getInstance().getTime());
            try (Cursor c = db.rawQuery("SELECT steps, duration FROM history WHERE day = ?", new String[]{day})) {
                if (c.moveToFirst()) {
                    steps += c.getInt(0);
                    duration += c.getInt(1);
                }
            }
            db.execSQL("INSERT OR REPLACE INTO history (day, steps, duration, calories, distance) VALUES (?, ?, ?, ?, ?)",
                    new Object[]{day, steps, duration, calories(steps), meters(steps)});
            // The marks advance only after the insert succeeds; if it throws, the same steps are
            // added again by the next write.
            state.stepsCountLast = state.stepsCount;
            state.durationCountLast = state.durationCount;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Writes the history first, then ends the page call with the query's rows as a JSON array,
    // each column under its name.
    private void sendHistory(String call, String sql, String... args) {
        // Writing first makes today's row include the running session.
        writeHistory();
        JSONArray rows = new JSONArray();
        try (Cursor c = database.getReadableDatabase().rawQuery(sql, args)) {
            while (c.moveToNext()) {
                JSONObject row = new JSONObject();
                for (int i = 0; i < c.getColumnCount(); i++) {
                    int type = c.getType(i);
                    // Anything that is neither text nor integer, such as the REAL columns and
                    // sums, is read as a double.
                    row.put(c.getColumnName(i), type == Cursor.FIELD_TYPE_STRING ? c.getString(i) : type == Cursor.FIELD_TYPE_INTEGER ? c.getLong(i) : c.getDouble(i));
                }
                rows.put(row);
            }
            // call already holds the opening parenthesis and any leading arguments, so only the
            // rows and the closing parenthesis are added.
            send(call + rows + ")");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Calendar anchor() {
        Calendar day = Calendar.getInstance();
        try {
            // A selectedDate that fails to parse leaves the anchor at today.
            if (!selectedDate.isEmpty()) day.setTime(dayFormat.parse(selectedDate));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return day;
    }

    public void historyRefresh() {
        Calendar day = anchor();
        String last = dayFormat.format(day.getTime());
        day.add(Calendar.DAY_OF_MONTH, -6);
        // Seven days ending at the anchor, D-6 through D inclusive. Comparing the text works
        // because zero-padded yyyy-MM-dd sorts in date order.
        sendHistory("js_history(", "SELECT * FROM history WHERE day BETWEEN ? AND ? ORDER BY day", dayFormat.format(day.getTime()), last);
    }

    private void moveAnchor(int days) {
        Calendar day = anchor();
        day.add(Calendar.DAY_OF_MONTH, days);
        // Stored so that later refreshes stay on the moved week: -7 from an anchor on the 20th
        // gives the 13th, and a list covering the 7th to the 13th.
        selectedDate = dayFormat.format(day.getTime());
        historyRefresh();
    }

    public void historyPrevious() { moveAnchor(-7); }

    public void historyNext() { moveAnchor(7); }

    private void sendChart() {
        // Calendar.MONTH starts at 0, so 1 is added for the page and the prefix.
        int year = chartMonth.get(Calendar.YEAR), month = chartMonth.get(Calendar.MONTH) + 1;
        // %% gives a literal %, so the pattern is year-month-% and LIKE matches every day of that
        // month.
        String prefix = String.format(Locale.US, "%04d-%02d-%%", year, month);
        sendHistory("js_chart(" + year + "," + month + ",", "SELECT * FROM history WHERE day LIKE ? ORDER BY day", prefix);
    }

    public void historyChartLoad() {
        chartMonth = Calendar.getInstance();
        sendChart();
    }

    public void historyChartPrevious() {
        // Calendar.add carries across year boundaries, so January goes back to the previous
        // December.
        chartMonth.add(Calendar.MONTH, -1);
        sendChart();
    }

    public void historyChartNext() {
        chartMonth.add(Calendar.MONTH, 1);
        sendChart();
    }

    private void sendTable() {
        // substr(day, 1, 7) is yyyy-MM, so the rows come one per month of tableYear with summed
        // columns.
        sendHistory("js_table(" + tableYear + ",", "SELECT substr(day, 1, 7) AS month, SUM(steps) AS steps, SUM(duration) AS duration,"
                + " SUM(calories) AS calories, SUM(distance) AS distance FROM history WHERE day LIKE ? GROUP BY month ORDER BY month", tableYear + "-%");
    }

    // The page calls this off the UI thread, so the table is sent from the UI thread.
    public void setSelectedYear(String year) {
        // Surrounding spaces are allowed; a value that is not a number throws before tableYear
        // changes.
        tableYear = Integer.parseInt(year.trim());
        activity.runOnUiThread(this::sendTable);
    }

    public void historyTableBack() {
        tableYear = Calendar.getInstance().get(Calendar.YEAR);
        sendTable();
    }

    public void historyTablePrevious() {
        tableYear--;
        sendTable();
    }

    public void historyTableNext() {
        tableYear++;
        sendTable();
    }

    public void resumeTracking() {
        activity.webView.onResume();
        // The sensor restarts only when walk mode is 1 and tracking was started; otherwise this
        // only redraws.
        if (serviceState.walkMode == 1 && state.started) track(true);
        refresh(0);
    }

    /**
     * walkMode is kept and saved, so the next resume or initialize can restart counting.
     */
    public void stopTracking() {
        track(false);
        overlayVisible = false;
        writeHistory();
        state.saveState();
        serviceState.saveState();
    }

    public void release() {
        stopTracking();
        // Closed after stopTracking's final write, which needs the database.
        database.close();
    }

    public void notifyAdClosed() { send("js_ad_c()"); }
}
