/*
 * Holds the app's settings, counters and bookkeeping values as public fields and mirrors them to a
 * private SharedPreferences file named data_state. The constructor opens that file, keeps one
 * Editor for the object's lifetime and calls loadState at once. As a result, each field starts
 * with its stored value where one exists and with its initializer otherwise. Callers change the
 * fields directly, and nothing reaches storage until saveState runs. saveState puts every field
 * back under the same key it was read from and commits synchronously.
 */
package com.weltevo.easytikfitstepcounter.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * Most user settings are held as strings, such as weight "80" or goal "5000", so any code doing
 * arithmetic with them must parse them first. Counters and totals use int, long or float.
 */
public class AppState {

    public boolean started = false;
    public long appTime = 0, appTime2 = 0, appTime3 = 0;
    public int rateCount = 2;
    public long rateTime = 0;
    public boolean rated = false;
    public long launchCount = 0;
    public String lastDay = "";
    public String activeKm = "1", activeKg = "1";
    public String weight = "80", height = "180", stepLength = "74", stepLengthCb = "1";
    public String sensitivity = "70";
    public String goal = "5000";
    public String firstDay = "3";
    public String dailyRestart = "1";
    /**
     * Starts at "-1". The bridge's "rg" code sets it to "2" in memory only.
     */
    public String goalReached = "-1";
    public int stepsCount = 0, durationCount = 0;
    public float caloriesCount = 0, distanceCount = 0;
    public int stepsTotal = 0, durationTotal = 0;
    public float caloriesTotal = 0, distanceTotal = 0;
    public long stepsScore = 0;
    public float caloriesScore = 0;
    public int historyActive = 1, historyDateActive = 1;
    public long startDate = 0;
    public boolean firstRun = true, firstRunNext = true;
    /**
     * This is the only state field never loaded or saved. DialogController's daily check assigns
     * it on every construction, setting 1 for a repeat day or an early launch and 0 for a new day.
     */
    public int dayStatus;
    public int stepsCountLast = 0, durationCountLast = 0;
    public String state = "1";
    /**
     * Both fields stay null if opening the file throws in the constructor.
     */
    private SharedPreferences prefs;
    /**
     * A single Editor is reused, so puts from every saveState call go through the same object, and
     * each commit writes whatever has been put so far.
     */
    private SharedPreferences.Editor editor;

    @SuppressLint("CommitPrefEdits")
    public AppState(Context context) {
        try {
            prefs = context.getSharedPreferences("data_state", Context.MODE_PRIVATE);
            editor = prefs.edit();
            // Runs inside the try, so a failure while reading is printed and the fields keep their
            // initializers.
            loadState();
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Each getter passes the field's current value as its default. Keys that were never saved keep
     * any in-memory change, while stored keys overwrite it. A key must be read with the same type
     * it was written with, or the getter throws ClassCastException. So changing a field's type
     * also needs a new key.
     */
    public void loadState() {
        started = prefs.getBoolean("STRT", started);
        appTime = prefs.getLong("APP_T", appTime);
        appTime2 = prefs.getLong("APP_T2", appTime2);
        appTime3 = prefs.getLong("APP_T3", appTime3);
        rateCount = prefs.getInt("APP_RATE", rateCount);
        rateTime = prefs.getLong("APP_RATE_T", rateTime);
        rated = prefs.getBoolean("RATED", rated);
        launchCount = prefs.getLong("AC", launchCount);
        // Holds the short hash that DialogController's daily check stores, not a readable date.
        lastDay = prefs.getString("ANO1", lastDay);
        activeKm = prefs.getString("ACTIVE_km", activeKm);
        activeKg = prefs.getString("ACTIVE_kg", activeKg);
        weight = prefs.getString("WEIGHT", weight);
        height = prefs.getString("HEIGHT", height);
        stepLength = prefs.getString("LENGTH", stepLength);
        stepLengthCb = prefs.getString("LENGTH_CB", stepLengthCb);
        sensitivity = prefs.getString("SENSITIVITY", sensitivity);
        goal = prefs.getString("GOAL", goal);
        firstDay = prefs.getString("FIRST_DAY", firstDay);
        dailyRestart = prefs.getString("DAILY_RESTART", dailyRestart);
        goalReached = prefs.getString("GOAL_REACHED", goalReached);
        stepsCount = prefs.getInt("STEPS_COUNT", stepsCount);
        durationCount = prefs.getInt("DURATION_COUNT", durationCount);
        caloriesCount = prefs.getFloat("CALORIES_COUNT", caloriesCount);
        distanceCount = prefs.getFloat("DISTANCE_COUNT", distanceCount);
        stepsTotal = prefs.getInt("STEPS_TOTAL", stepsTotal);
        durationTotal = prefs.getInt("DURATION_TOTAL", durationTotal);
        caloriesTotal = prefs.getFloat("CALORIES_TOTAL", caloriesTotal);
        distanceTotal = prefs.getFloat("DISTANCE_TOTAL", distanceTotal);
        stepsScore = prefs.getLong("STEPS_SCORE", stepsScore);
        caloriesScore = prefs.getFloat("CALORIES_SCORE", caloriesScore);
        historyActive = prefs.getInt("HISTORY_ACTIVE", historyActive);
        historyDateActive = prefs.getInt("HISTORY_DATE_ACTIVE", historyDateActive);
        startDate = prefs.getLong("START_DATE", startDate);
        firstRun = prefs.getBoolean("FIRST", firstRun);
        firstRunNext = prefs.getBoolean("FIRST_N", firstRunNext);
        state = prefs.getString("ST", state);
        stepsCountLast = prefs.getInt("STEPS_COUNT_LAST", stepsCountLast);
        durationCountLast = prefs.getInt("DURATION_COUNT_LAST", durationCountLast);
    }

    /**
     * Writes all fields under the keys loadState reads. The result of commit is ignored and any
     * exception is only printed, so a failed save leaves the in-memory values unchanged and
     * unreported.
     */
    public void saveState() {
        try {
            editor.putBoolean("STRT", started);
            editor.putLong("APP_T", appTime);
            editor.putLong("APP_T2", appTime2);
            editor.putLong("APP_T3", appTime3);
            editor.putInt("APP_RATE", rateCount);
            editor.putLong("APP_RATE_T", rateTime);
            editor.putBoolean("RATED", rated);
            editor.putLong("AC", launchCount);
            editor.putString("ANO1", lastDay);
            editor.putString("ACTIVE_km", activeKm);
            editor.putString("ACTIVE_kg", activeKg);
            editor.putString("WEIGHT", weight);
            editor.putString("HEIGHT", height);
            editor.putString("LENGTH", stepLength);
            editor.putString("LENGTH_CB", stepLengthCb);
            editor.putString("SENSITIVITY", sensitivity);
            editor.putString("GOAL", goal);
            editor.putString("FIRST_DAY", firstDay);
            editor.putString("DAILY_RESTART", dailyRestart);
            editor.putString("GOAL_REACHED", goalReached);
            editor.putInt("STEPS_COUNT", stepsCount);
            editor.putInt("DURATION_COUNT", durationCount);
            editor.putFloat("CALORIES_COUNT", caloriesCount);
            editor.putFloat("DISTANCE_COUNT", distanceCount);
            editor.putInt("STEPS_TOTAL", stepsTotal);
            editor.putInt("DURATION_TOTAL", durationTotal);
            editor.putFloat("CALORIES_TOTAL", caloriesTotal);
            editor.putFloat("DISTANCE_TOTAL", distanceTotal);
            editor.putLong("STEPS_SCORE", stepsScore);
            editor.putFloat("CALORIES_SCORE", caloriesScore);
            editor.putInt("HISTORY_ACTIVE", historyActive);
            editor.putInt("HISTORY_DATE_ACTIVE", historyDateActive);
            editor.putLong("START_DATE", startDate);
            editor.putBoolean("FIRST", firstRun);
            editor.putBoolean("FIRST_N", firstRunNext);
            editor.putString("ST", state);
            editor.putInt("STEPS_COUNT_LAST", stepsCountLast);
            editor.putInt("DURATION_COUNT_LAST", durationCountLast);
            // commit writes synchronously on the calling thread, so the file is updated before
            // saveState returns.
            editor.commit();
        } catch (Exception e) { e.printStackTrace(); }
    }
}
