/*
 * Persists a single int, walkMode (default 1), in its own private preferences file under the key
 * WALK. The constructor loads it, and saveState writes it with a synchronous commit whose result
 * is ignored. A stored WALK value replaces the in-memory value on every loadState call.
 */
package com.weltevo.easytikfitstepcounter.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

public class ServiceState {

    public int walkMode = 1;

    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    @SuppressLint("CommitPrefEdits")
    public ServiceState(Context context) {
        try {
            prefs = context.getSharedPreferences("data_state_service2", Context.MODE_PRIVATE);
            editor = prefs.edit();
            loadState();
        } catch (Exception e) { e.printStackTrace(); }
    }

    public void loadState() {
        walkMode = prefs.getInt("WALK", walkMode);
    }

    public void saveState() {
        try {
            editor.putInt("WALK", walkMode);
            editor.commit();
        } catch (Exception e) { e.printStackTrace(); }
    }
}
