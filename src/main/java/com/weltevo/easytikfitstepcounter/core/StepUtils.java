/*
 * Static helpers for step arithmetic and for locale-dependent month and weekday labels. Both label
 * methods return a single-quoted string with the names joined by underscores.
 */
package com.weltevo.easytikfitstepcounter.core;

import android.text.TextUtils;

import java.text.DateFormatSymbols;
import java.util.ArrayList;

public class StepUtils {

    public static String dateOrder = "DMY";

    /**
     * Scales by 0.57 and rounds to the nearest whole number, so 1000 steps give 570. Math.round
     * returns a long here, which is narrowed to int.
     */
    public static int stepsToMeters(int steps) { return (int) Math.round(steps * 0.57); }
    /**
     * For example, 1000 steps, stepLength 74 and weight 80 give (1000 × 74 / 3) × (80 / 400) ≈
     * 24666.67 × 0.2 ≈ 4933.33.
     */
    public static float estimateCalories(int steps, float stepLength, float weight) {
        return (steps * stepLength / 3.0F) * (weight / 400.0F);
    }
    public static String shortMonthNames() {
        String[] monthsRes = new DateFormatSymbols().getShortMonths();
        ArrayList<String> months = new ArrayList<>();
        // The short-month array holds a trailing empty entry for a thirteenth month; blank entries
        // are dropped. An English locale then yields 'Jan_Feb_…_Dec'.
        try { for (String month : monthsRes) { if (!month.trim().isEmpty()) months.add(month); } } catch (Exception e) { e.printStackTrace(); }
        return "'" + TextUtils.join("_", months) + "'";
    }
    // Weekday names rotated so the list starts on the second entry and ends with the first.
    public static String shortWeekdayNames() {
        // Index 0 of the short-weekday array is empty because Calendar.SUNDAY is 1. After
        // filtering, the list starts on Sunday, and the rotation gives
        // 'Mon_Tue_Wed_Thu_Fri_Sat_Sun' in English.
        String[] weekDaysRes = new DateFormatSymbols().getShortWeekdays();
        ArrayList<String> weekDays = new ArrayList<>();
        ArrayList<String> rotated = new ArrayList<>();
        try {
            for (String weekDay : weekDaysRes) { if (!weekDay.trim().isEmpty()) weekDays.add(weekDay); }
            for (int i = 0; i < weekDays.size(); i++) { if (i > 0) rotated.add(weekDays.get(i)); }
            // With no names at all, get(0) throws, the catch prints it, and the method returns
            // "''".
            rotated.add(weekDays.get(0));
        } catch (Exception e) { e.printStackTrace(); }
        return "'" + TextUtils.join("_", rotated) + "'";
    }
}
