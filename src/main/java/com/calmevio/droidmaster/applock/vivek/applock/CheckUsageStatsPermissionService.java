/*
 * Checks once a second whether getForegroundPackage returns a real package, which on API 21 and
 * later needs usage access. Once it does, the service opens AppListViewActivity as a new task and
 * stops itself.
 */
package com.calmevio.droidmaster.applock.vivek.applock;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

/*
 * Waits until the user has granted usage access, then brings the app list back and stops.
 */
public class CheckUsageStatsPermissionService extends Service {
    private static final long CHECK_INTERVAL = 1000;

    private final Handler handler = new Handler();
    private final Runnable checkUsageAccess = new Runnable() {
        @Override
        public void run() {
            // Below API 21 this passes on the first check, because noInfo only comes from the
            // usage-stats path.
            if (!ApplicationLockService.getForegroundPackage(CheckUsageStatsPermissionService.this).equals("noInfo")) {
                Intent appList = new Intent(CheckUsageStatsPermissionService.this, AppListViewActivity.class);
                appList.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(appList);
                stopSelf();
            } else {
                handler.postDelayed(this, CHECK_INTERVAL);
            }
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Removing the callback first keeps repeated starts from running several polling chains.
        handler.removeCallbacks(checkUsageAccess);
        handler.postDelayed(checkUsageAccess, CHECK_INTERVAL);
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(checkUsageAccess);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
