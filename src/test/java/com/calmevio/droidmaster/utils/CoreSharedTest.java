/*
 * Robolectric tests of code shared across screens: the two static event buses, the rank and medal
 * figures computed from StatsStore, and the ViewUtils animations. The bus test collects everything
 * delivered into one list, so its single equality checks the order of delivery and that double
 * registration and sends after unregistering add nothing. The animation test checks end visibility
 * at once, then idles the looper so the shared running flag can clear.
 */
package com.calmevio.droidmaster.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.calmevio.droidmaster.core.logging.ActionLogger;
import com.calmevio.droidmaster.events.AnalyticsTracker;
import com.calmevio.droidmaster.events.EventListener;
import com.calmevio.droidmaster.ranking.AchievementRanking;
import com.calmevio.droidmaster.storage.StatsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CoreSharedTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void busesDeliverSynchronouslyOncePerListener() {
		final List<Object> events = new ArrayList<Object>();
		EventListener listener = new EventListener() {
			public void onEvent(Object event) {
				events.add(event);
			}
		};
		// Registered twice, yet each event is expected to arrive once.
		EventListener.ActionLogger.register(listener);
		EventListener.ActionLogger.register(listener);
		// ActionLogger.log is expected to post its text on the same EventListener.ActionLogger bus
		// and deliver before returning.
		ActionLogger.log("back pressed");
		EventListener.ActionLogger.post("load");
		EventListener.ActionLogger.unregister(listener);
		// Sent after unregistering, so it must not reach the list.
		EventListener.ActionLogger.post("late");

		AnalyticsTracker tracker = new AnalyticsTracker() {
			public void onMessage(Object message) {
				events.add(message);
			}
		};
		AnalyticsTracker.EventBroadcaster.register(tracker);
		AnalyticsTracker.EventBroadcaster.register(tracker);
		// send must deliver before it returns, since the list is checked right after
		// unregistering.
		AnalyticsTracker.EventBroadcaster.send("update");
		AnalyticsTracker.EventBroadcaster.unregister(tracker);
		assertEquals(java.util.Arrays.asList("back pressed", "load", "update"), events);
	}

	@Test
	public void rankAndMedalsFollowTheStats() {
		StatsStore stats = new StatsStore(context);
		AchievementRanking start = new AchievementRanking(context, stats);
		// Empty stats give rank 1, no rank reached, and the first entry of rank_names as the name.
		assertEquals(1, start.getRank());
		assertEquals("A0000", AchievementRanking.getAchievementCode(stats));
		assertFalse(AchievementRanking.isRankAchieved(context, start));
		assertNotNull(start.getRankIcon());
		assertEquals(context.getResources().getStringArray(com.calmevio.droidmaster.R.array.rank_names)[0], start.getRankName());

		stats.setStoppedApps(260);
		stats.setAutoCleanUps(10);
		AchievementRanking ranked = new AchievementRanking(context, stats);
		assertEquals("A0021", AchievementRanking.getAchievementCode(stats));
		// Expected points are 260 + 50 + 300 = 610. Rank 3 runs from 300 to the next rank at 700,
		// so progress is (610 - 300) * 100 / 400 = 77, with integer division dropping the half.
		assertEquals(260 + 50 + 300, ranked.getPoints());
		assertEquals(3, ranked.getRank());
		assertEquals(700, ranked.getNextRankPoints());
		assertEquals((610 - 300) * 100 / 400, ranked.getProgress());
		assertTrue(AchievementRanking.isRankAchieved(context, ranked));
		// Every rank needs an icon, so rank_icons must be at least as long as ranks.
		assertTrue(context.getResources().obtainTypedArray(com.calmevio.droidmaster.R.array.rank_icons).length()
				>= ranked.ranks.length);
		// Stats 1 to 4 at levels '1' to '3' must all have positive thresholds.
		for (int stat = 1; stat <= 4; stat++)
			for (char level = '1'; level <= '3'; level++)
				assertTrue(AchievementRanking.getThreshold(stat, level) > 0);
	}

	@Test
	public void animationsLeaveTheRightEndState() {
		// A bare Activity, made visible so the views get a window.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().visible().get();
		FrameLayout root = new FrameLayout(activity);
		View panel = new View(activity);
		root.addView(panel);
		activity.setContentView(root);

		// animateOut sets GONE at once and raises the static animationRunning flag while the
		// animation plays.
		ViewUtils.animateOut(activity, panel, true);
		assertEquals(View.GONE, panel.getVisibility());
		assertTrue(ViewUtils.animationRunning);
		ViewUtils.animateIn(activity, panel, true);
		assertEquals(View.VISIBLE, panel.getVisibility());
		// The last argument is the visibility the fade-out leaves behind.
		ViewUtils.fade(activity, panel, false, View.INVISIBLE);
		assertEquals(View.INVISIBLE, panel.getVisibility());
		ViewUtils.fade(activity, panel, true);
		ViewUtils.animateClick(activity, panel, true);
		ViewUtils.showError(activity, panel);
		assertEquals(View.VISIBLE, panel.getVisibility());
		// One second of looper time is expected to finish every animation started above and clear
		// the flag.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(ViewUtils.animationRunning);

		// A click on the view passed second is expected to finish the activity passed last.
		ViewUtils.setupTitleBar(activity, root, activity);
		root.performClick();
		assertTrue(activity.isFinishing());
	}
}
