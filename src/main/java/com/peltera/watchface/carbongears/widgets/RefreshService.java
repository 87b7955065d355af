/*
 * A single receiver is registered in onCreate for time ticks and battery changes and removed in
 * onDestroy. START_STICKY asks the system to recreate the service if its process is killed. Each
 * tick redraws the widgets while one is active, and the first tick after none is active stops the
 * service.
 */
package com.peltera.watchface.carbongears.widgets;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.IBinder;

import com.peltera.watchface.carbongears.utils.Utils;

/**
 * While it runs, redraws the widgets on each minute's time tick and keeps the phone's battery
 * level stored as "phoneBattery"; it stops itself once no widget is left.
 */
public class RefreshService extends Service {

    private SharedPreferences sharedPrefs;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                if (level >= 0 && scale > 0) {
                    // The level is turned into a percentage with integer division, e.g. 45 of
                    // scale 50 gives "90%" and 1 of 3 gives "33%".
                    sharedPrefs.edit().putString("phoneBattery", (level * 100 / scale) + "%").commit();
                }
            } else if (Utils.isFaceActive(sharedPrefs)) {
                Utils.updateWidgets(RefreshService.this, sharedPrefs);
            } else {
                stopSelf();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        sharedPrefs = getSharedPreferences("CarbonGears_Prefs", 0);
        // ACTION_TIME_TICK reaches only receivers registered in code, so minute redraws depend on
        // this service running.
        IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_TICK);
        // Battery changes are a sticky broadcast, so the current level arrives right after
        // registering.
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        registerReceiver(receiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
