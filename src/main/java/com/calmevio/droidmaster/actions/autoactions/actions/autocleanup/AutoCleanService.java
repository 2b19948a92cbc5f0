/*
 * Runs one cleanup pass each time the service is started. onStartCommand reloads the settings and
 * then calls runAutoClean, so the settings field is set before the pass reads it. The pass can end
 * running apps and add them to the saved stopped-app counts, can clear the cache, and shows one
 * notification built from both results. It then adds the freed memory to the stats. A start with
 * the widget update action counts as a widget run: it does not raise the cleanup counter, it
 * redraws every widget, and it stops the service.
 */
package com.calmevio.droidmaster.actions.autoactions.actions.autocleanup;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.calmevio.droidmaster.R;
import com.calmevio.droidmaster.notification.NotificationHelper;
import com.calmevio.droidmaster.storage.AppLists;
import com.calmevio.droidmaster.storage.SettingsStore;
import com.calmevio.droidmaster.storage.StatsStore;
import com.calmevio.droidmaster.utils.AppActions;
import com.calmevio.droidmaster.utils.MemoryUtils;
import com.calmevio.droidmaster.widget.WidgetUpdateService;

import java.util.ArrayList;
import java.util.HashMap;

public class AutoCleanService extends Service {

	/**
	 * Returned from onBind; LocalBinder declares no members of its own.
	 */
	private final IBinder binder = new LocalBinder();
	private SettingsStore settings;

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	public class LocalBinder extends Binder {
        
    }

    @Override
    public void onDestroy() {
    	super.onDestroy();
    }

    public void runAutoClean(boolean byWidget){
    	String text = "";
    	int ANDROID_NOTIFICATION_ID = 69;
		// Snapshot taken before any cleanup step; both the notification figure and the stats total
		// subtract it, e.g. 200 MB free before and 260 MB after gives 60 MB.
		long freeMemoryBefore = MemoryUtils.getFreeMemory(this);
		if(settings.isAutoCleanEndAppsCheckedValue()){
			ArrayList closedApps = AppActions.endRunningApps(this, settings.isAutoCleanUseWhitelistCheckedValue(), null);
			// The stored counts are loaded, passed to countAll with this run's closed apps and
			// saved back, so each pass adds to a lasting tally.
			HashMap<String, Integer> allApps = AppLists.loadStoppedApps(getBaseContext());
			AppLists.countAll(allApps, closedApps);
			AppLists.saveStoppedApps(allApps, getBaseContext());
			long memoryFreed = MemoryUtils.getFreeMemory(this)-freeMemoryBefore;
			String freedMemory = MemoryUtils.formatSize(memoryFreed);
			text += closedApps.size()+" "+ getString(R.string.apps_closed) + "\n";
			text += getString(R.string.new_free_memory)+": "+freedMemory+". ";
		}
		if(settings.isAutoCleanCleanCacheCheckedValue()){
    		// The line break is needed only when the app-closing lines come before the cache line.
    		if(settings.isAutoCleanEndAppsCheckedValue()){
    			text += "\n";
    		}
    		String cacheSize = AppActions.clearCache(this);
    		text += getString(R.string.cleared_cache)+": "+cacheSize;
		}
		// The notification carries both the app-closing and the cache lines.
		if(settings.isShowToast()){
			NotificationHelper.showNotification(this, ANDROID_NOTIFICATION_ID, text);
		}
		//update the stats
		StatsStore stats = new StatsStore(this);
		// Widget runs still add freed memory below; only the cleanup counter skips them.
		if(!byWidget){
			stats.setAutoCleanUps(stats.getAutoCleanUps()+1);
		}
		// Free memory is read again here, after the cache step, so this total can differ from the
		// memoryFreed figure, which is taken before the cache is cleared.
		stats.setFreedMemory(stats.getFreedMemory() + MemoryUtils.getFreeMemory(this) - freeMemoryBefore);
		stats.setUpdated(true);
		if(byWidget){
			ComponentName thisWidget = new ComponentName(this.getApplicationContext(), WidgetUpdateService.class);
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
			int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
			for (int widgetId : appWidgetIds) {
				// Each widget gets a fresh RemoteViews built from widget_layout.
				RemoteViews remoteViews = new RemoteViews(getApplicationContext().getPackageName(), R.layout.widget_layout);
				appWidgetManager.updateAppWidget(widgetId, remoteViews);
			}
			// Only widget runs stop the service here.
			AutoCleanService.this.stopSelf();
		}	
    }

    @Override
    public int onStartCommand(Intent intent, int flags,int startId){
    	// Reloaded on every start, so changes saved by AutoCleanUpActivity apply to the next pass.
    	settings = new SettingsStore();
        settings.loadSettings(this);
    	if(intent != null){
    		if(intent.getAction()!=null && intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)){
    			runAutoClean(true);
    			return super.onStartCommand(intent, flags, startId);
    		}
    	}
    	else{
    		// The system passes a null intent when it restarts the service; such a start returns 0
    		// and runs no cleanup.
    		return 0;
    	}
    	// Every other start, such as the alarm's PendingIntent or the restart button, counts as a
    	// scheduled cleanup.
    	runAutoClean(false);
    	return super.onStartCommand(intent, flags, startId);
    }
}
