/*
 * Fills the rank card with the rank title and icon, then either a rate prompt or the achievement
 * panel, followed by one icon per rank reached and the share button. bindRank is the entry point
 * and branches on shouldRate. The achievement branch takes medal levels from AchievementRanking's
 * code string and counters from a new StatsStore, and fills the progress bars 100 ms later on a
 * Handler. Every method is static, and the only shared state is appContext, which bindRank sets
 * before the rate button listener can read it.
 */
package com.calmevio.droidmaster.main.ram;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calmevio.droidmaster.R;
import com.calmevio.droidmaster.dialogs.ShareAchievementDialog;
import com.calmevio.droidmaster.ranking.AchievementBar;
import com.calmevio.droidmaster.ranking.AchievementRanking;
import com.calmevio.droidmaster.storage.StatsStore;
import com.calmevio.droidmaster.utils.DensityUtils;
import com.calmevio.droidmaster.utils.ViewUtils;
import com.calmevio.droidmaster.views.FlowLayout;

public class RankPresenter {

	/**
	 * Character 1 of the code drives the scheduler row, 2 the junk row, 3 the stopped-apps row and
	 * 4 the auto-clean row. For each row, '1', '2' and '3' set the title and icon and show the
	 * bronze, silver or gold medal. Any other character leaves that row's views untouched. A
	 * nonzero newAchievement then picks one row icon to animate in.
	 */
	private static void bindAchievements(final Context context,
			final LinearLayout rankLayout, final StatsStore stats,
			long newAchievement) {
		// Runs 100 ms later on the calling thread's looper, so the counters are read at that
		// moment, not at call time. Each bar gets its type, its own counter and the row's check
		// image and title. An exception is printed, and any bars after the failing one are left
		// unfilled.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					AchievementBar progress1 = (AchievementBar) rankLayout.findViewById(R.id.achievementRange1);
					progress1.setAchievementType(1);
					progress1.setProgress(stats.getSchedulerTime(),
							rankLayout.findViewById(R.id.ivCheck1),
							rankLayout.findViewById(R.id.tvAchievTitle1));

					AchievementBar progress2 = (AchievementBar) rankLayout.findViewById(R.id.achievementRange2);
					progress2.setAchievementType(2);
					progress2.setProgress(stats.getJunkDeletedMb(),
							rankLayout.findViewById(R.id.ivCheck2),
							rankLayout.findViewById(R.id.tvAchievTitle2));

					AchievementBar progress3 = (AchievementBar) rankLayout.findViewById(R.id.achievementRange3);
					progress3.setAchievementType(3);
					progress3.setProgress(stats.getStoppedApps(),
							rankLayout.findViewById(R.id.ivCheck3),
							rankLayout.findViewById(R.id.tvAchievTitle3));

					AchievementBar progress4 = (AchievementBar) rankLayout.findViewById(R.id.achievementRange4);
					progress4.setAchievementType(4);
					progress4.setProgress(stats.getAutoCleanUps(),
							rankLayout.findViewById(R.id.ivCheck4),
							rankLayout.findViewById(R.id.tvAchievTitle4));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, 100);

		// Read once, right away, unlike the bar values in the delayed runnable.
		String achievementCode = AchievementRanking.getAchievementCode(stats);

		// Characters 1 to 4 of the code hold the medal level of each achievement
		char autoCleanLevel = achievementCode.charAt(1);
		char findJunkLevel = achievementCode.charAt(2);
		char appsCloseLevel = achievementCode.charAt(3);
		char automaticLevel = achievementCode.charAt(4);

		ImageView autoCleanImage2 = (ImageView) rankLayout
				.findViewById(R.id.ivAchievGoodNightMedal);
		ImageView automaticImage = (ImageView) rankLayout
				.findViewById(R.id.ivAchievAutoMedal);
		ImageView appsCloseImage = (ImageView) rankLayout
				.findViewById(R.id.ivAchievKillerMedal);
		ImageView findJunkImage = (ImageView) rankLayout
				.findViewById(R.id.ivAchievJunkMedal);

		switch (autoCleanLevel) {
		case '1':
			// Bronze
			((TextView) rankLayout.findViewById(R.id.tvAchievTitle1))
					.setText(context
							.getString(R.string.achiev_used_scheduler));
			((ImageView) rankLayout.findViewById(R.id.ivAchievGoodNight))
					.setImageResource(R.drawable.ic_autoclean);
			
			TextView schedulerDescription = (TextView) rankLayout
					.findViewById(R.id.tvAchievementSchedulerDescription);
			// Bronze shows the silver description, while silver and gold both show the gold one.
			// So each row's description differs only between level 1 and the higher levels; the
			// other three rows follow the same pattern.
			schedulerDescription.setText(context
					.getString(R.string.achiev_used_scheduler_description_silver));

			// The medal view becomes visible only in these three cases; otherwise its visibility
			// stays as it was.
			autoCleanImage2.setVisibility(View.VISIBLE);
			autoCleanImage2.setImageResource(R.drawable.ic_achievement_bronze);
			break;
		case '2':
			// Silver
			TextView achievesTitle1 = (TextView) rankLayout
					.findViewById(R.id.tvAchievTitle1);
			achievesTitle1.setText(context
					.getString(R.string.achiev_used_scheduler));

			ImageView autoCleanImage1 = (ImageView) rankLayout
					.findViewById(R.id.ivAchievGoodNight);

			autoCleanImage1.setImageResource(R.drawable.ic_autoclean);
			TextView schedulerDescription2 = (TextView) rankLayout
					.findViewById(R.id.tvAchievementSchedulerDescription);
			schedulerDescription2.setText(context
					.getString(R.string.achiev_used_scheduler_description_gold));

			autoCleanImage2.setVisibility(View.VISIBLE);
			autoCleanImage2.setImageResource(R.drawable.ic_achievement_silver);
			break;
		case '3':
			// Gold
			TextView achievesTitle3 = (TextView) rankLayout
					.findViewById(R.id.tvAchievTitle1);
			achievesTitle3.setText(context
					.getString(R.string.achiev_used_scheduler));

			ImageView autoCleanImage = (ImageView) rankLayout
					.findViewById(R.id.ivAchievGoodNight);

			autoCleanImage.setImageResource(R.drawable.ic_autoclean);
			TextView schedulerDescription3 = (TextView) rankLayout
					.findViewById(R.id.tvAchievementSchedulerDescription);
			schedulerDescription3.setText(context
					.getString(R.string.achiev_used_scheduler_description_gold));

			autoCleanImage2.setVisibility(View.VISIBLE);
			autoCleanImage2.setImageResource(R.drawable.ic_achievement_gold);
			break;
		}

		// Same three-level pattern as the scheduler row, using the junk title, junk icon and junk
		// description strings.
		switch (findJunkLevel) {
		case '1':
			// Bronze
			TextView achievesTitle = (TextView) rankLayout
					.findViewById(R.id.tvAchievTitle2);
			achievesTitle.setText(context
					.getString(R.string.achiev_junk_deleted));

			ImageView findJunkImage1 = (ImageView) rankLayout
					.findViewById(R.id.ivAchievJunk);

			findJunkImage1.setImageResource(R.drawable.ic_findjunk);
			TextView findJunkDescription = (TextView) rankLayout
					.findViewById(R.id.tvAchievementJunkFinderDescription);
			findJunkDescription.setText(context
					.getString(R.string.achiev_junk_deleted_description_silver));

			findJunkImage.setVisibility(View.VISIBLE);
			findJunkImage.setImageResource(R.drawable.ic_achievement_bronze);
			break;
		case '2':
			// Silver
			TextView achievesTitle2 = (TextView) rankLayout
					.findViewById(R.id.tvAchievTitle2);
			achievesTitle2.setText(context
					.getString(R.string.achiev_junk_deleted));

			ImageView findJunkImage2 = (ImageView) rankLayout
					.findViewById(R.id.ivAchievJunk);

			findJunkImage2.setImageResource(R.drawable.ic_findjunk);
			TextView findJunkDescription2 = (TextView) rankLayout
					.findViewById(R.id.tvAchievementJunkFinderDescription);
			findJunkDescription2.setText(context
					.getString(R.string.achiev_junk_deleted_description_gold));

			findJunkImage.setVisibility(View.VISIBLE);
			findJunkImage.setImageResource(R.drawable.ic_achievement_silver);
			break;
		case '3':
			// Gold
			TextView achievesTitle3 = (TextView) rankLayout
					.findViewById(R.id.tvAchievTitle2);
			achievesTitle3.setText(context
					.getString(R.string.achiev_junk_deleted));

			ImageView findJunkImage4 = (ImageView) rankLayout
					.findViewById(R.id.ivAchievJunk);

			findJunkImage4.setImageResource(R.drawable.ic_findjunk);
			TextView findJunkDescription3 = (TextView) rankLayout
					.findViewById(R.id.tvAchievementJunkFinderDescription);
			findJunkDescription3.setText(context
					.getString(R.string.achiev_junk_deleted_description_gold));

			findJunkImage.setVisibility(View.VISIBLE);
			findJunkImage.setImageResource(R.drawable.ic_achievement_gold);
			break;
		}

		// The stopped-apps row uses the apps-done drawable as its icon at every level, unlike the
		// other rows.
		switch (appsCloseLevel) {
		case '1':
			// Bronze
			TextView achievesTitle = (TextView) rankLayout
					.findViewById(R.id.tvAchievTitle3);
			achievesTitle.setText(context
					.getString(R.string.achiev_stopped_apps));

			ImageView appsCloseImage1 = (ImageView) rankLayout
					.findViewById(R.id.ivAchievKiller);

			appsCloseImage1
					.setImageResource(R.drawable.ic_achievement_apps_done);
			TextView appsCloseDescription = (TextView) rankLayout
					.findViewById(R.id.tvAchievementCloseAppsDescription);
			appsCloseDescription.setText(context
					.getString(R.string.achiev_stopped_apps_description_silver));

			appsCloseImage.setVisibility(View.VISIBLE);
			appsCloseImage.setImageResource(R.drawable.ic_achievement_bronze);
			break;
		case '2':
			// Silver
			TextView achievesTitle2 = (TextView) rankLayout
					.findViewById(R.id.tvAchievTitle3);
			achievesTitle2.setText(context
					.getString(R.string.achiev_stopped_apps));

			ImageView appsCloseImage2 = (ImageView) rankLayout
					.findViewById(R.id.ivAchievKiller);

			appsCloseImage2
					.setImageResource(R.drawable.ic_achievement_apps_done);
			TextView appsCloseDescription2 = (TextView) rankLayout
					.findViewById(R.id.tvAchievementCloseAppsDescription);
			appsCloseDescription2.setText(context
					.getString(R.string.achiev_stopped_apps_description_gold));

			appsCloseImage.setVisibility(View.VISIBLE);
			appsCloseImage.setImageResource(R.drawable.ic_achievement_silver);
			break;
		case '3':
			// Gold
			TextView achievesTitle3 = (TextView) rankLayout
					.findViewById(R.id.tvAchievTitle3);
			achievesTitle3.setText(context
					.getString(R.string.achiev_stopped_apps));

			ImageView appsCloseImage4 = (ImageView) rankLayout
					.findViewById(R.id.ivAchievKiller);

			appsCloseImage4
					.setImageResource(R.drawable.ic_achievement_apps_done);
			TextView appsCloseDescription3 = (TextView) rankLayout
					.findViewById(R.id.tvAchievementCloseAppsDescription);
			appsCloseDescription3.setText(context
					.getString(R.string.achiev_stopped_apps_description_gold));

			appsCloseImage.setVisibility(View.VISIBLE);
			appsCloseImage.setImageResource(R.drawable.ic_achievement_gold);
			break;
		}

		// Character 4 drives the auto-clean row, which reuses the autoclean drawable also used by
		// the scheduler row.
		switch (automaticLevel) {
		case '1':
			// Bronze
			TextView achievesTitle = (TextView) rankLayout
					.findViewById(R.id.tvAchievTitle4);
			achievesTitle.setText(context.getString(R.string.achiev_auto_clean));

			ImageView automaticImage1 = (ImageView) rankLayout
					.findViewById(R.id.ivAchievAutomatic);

			automaticImage1.setImageResource(R.drawable.ic_autoclean);
			TextView automaticDescription = (TextView) rankLayout
					.findViewById(R.id.tvAchievementAutomaticDescription);

			automaticDescription
					.setText(context
							.getString(R.string.achiev_auto_clean_description_silver));

			automaticImage.setVisibility(View.VISIBLE);
			automaticImage.setImageResource(R.drawable.ic_achievement_bronze);
			break;
		case '2':
			// Silver
			TextView achievesTitle2 = (TextView) rankLayout
					.findViewById(R.id.tvAchievTitle4);
			achievesTitle2.setText(context.getString(R.string.achiev_auto_clean));

			ImageView automaticImage2 = (ImageView) rankLayout
					.findViewById(R.id.ivAchievAutomatic);

			automaticImage2.setImageResource(R.drawable.ic_autoclean);
			TextView automaticDescription2 = (TextView) rankLayout
					.findViewById(R.id.tvAchievementAutomaticDescription);

			automaticDescription2
					.setText(context
							.getString(R.string.achiev_auto_clean_description_gold));

			automaticImage.setVisibility(View.VISIBLE);
			automaticImage.setImageResource(R.drawable.ic_achievement_silver);
			break;
		case '3':
			// Gold
			TextView achievesTitle3 = (TextView) rankLayout
					.findViewById(R.id.tvAchievTitle4);
			achievesTitle3.setText(context.getString(R.string.achiev_auto_clean));

			ImageView automaticImage4 = (ImageView) rankLayout
					.findViewById(R.id.ivAchievAutomatic);

			automaticImage4.setImageResource(R.drawable.ic_autoclean);
			TextView automaticDescription3 = (TextView) rankLayout
					.findViewById(R.id.tvAchievementAutomaticDescription);
			automaticDescription3
					.setText(context
							.getString(R.string.achiev_auto_clean_description_gold));

			automaticImage.setVisibility(View.VISIBLE);
			automaticImage.setImageResource(R.drawable.ic_achievement_gold);
			break;
		}

		// 0 means there is no new achievement. The index from DensityUtils picks one of the four
		// row icons, in the same order as the code characters. Any other index animates nothing,
		// but the heading still switches to the new-achievement text.
		if (newAchievement != 0) {
			int achievIndex = DensityUtils.getNewAchievementIndex(newAchievement);

			switch (achievIndex) {
			case 1:
				ViewUtils.animateIn(context,
						rankLayout.findViewById(R.id.ivAchievGoodNight), true);
				break;
			case 2:
				ViewUtils.animateIn(context,
						rankLayout.findViewById(R.id.ivAchievJunk), true);
				break;
			case 3:
				ViewUtils.animateIn(context,
						rankLayout.findViewById(R.id.ivAchievKiller), true);
				break;
			case 4:
				ViewUtils.animateIn(context,
						rankLayout.findViewById(R.id.ivAchievAutomatic), true);
				break;
			}

			((TextView) rankLayout.findViewById(R.id.tvAchievements))
					.setText(context.getString(R.string.new_achievement));
		}
	}

	/**
	 * The brag button is shown only from API 14 onward, labeled "use" or "get" according to
	 * DensityUtils.isSnapInstalled. The listener is attached even when the button is gone. It
	 * keeps the installed flag captured here, so installing the app later changes nothing until
	 * this method runs again.
	 */
	private static void setupSnapButton(final Context context, TextView bragBtn) {
		final int currentapiVersion = android.os.Build.VERSION.SDK_INT;

		final boolean snapInstalled = DensityUtils.isSnapInstalled(context);
		if (currentapiVersion >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			bragBtn.setVisibility(View.VISIBLE);

			if (snapInstalled) {
				bragBtn.setText(context.getString(R.string.use_snap));
			} else {
				bragBtn.setText(context.getString(R.string.get_snap));
			}
		} else {
			bragBtn.setVisibility(View.GONE);
		}
		bragBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (snapInstalled) {
					Toast.makeText(
							context,
							context.getString(R.string.press_and_hold_the_combination),
							Toast.LENGTH_LONG).show();
				} else {
					DensityUtils.openSnapPage(context);
				}
			}
		});
	}

	public static void setupShareButton(final Context context, View shareBtn,
			final StatsStore stats) {
		// Each tap fades the tapped view and opens a new ShareAchievementDialog built on the given
		// StatsStore.
		shareBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				ViewUtils.fade(context, view, true);
				new ShareAchievementDialog(context, stats, 5, null).show();
			}
		});
	}

	/**
	 * Each count line is a colon and a space followed by StatsStore.formatStat for types 1 to 4,
	 * the same types given to the four progress bars.
	 */
	private static void bindAchievementCounts(Context context,
			LinearLayout rankLayout, StatsStore stats) {
		((TextView) rankLayout.findViewById(R.id.tvAchievement1Current))
				.setText(": " + stats.formatStat(1));
		((TextView) rankLayout.findViewById(R.id.tvAchievement2Current))
				.setText(": " + stats.formatStat(2));
		((TextView) rankLayout.findViewById(R.id.tvAchievement3Current))
				.setText(": " + stats.formatStat(3));
		((TextView) rankLayout.findViewById(R.id.tvAchievement4Current))
				.setText(": " + stats.formatStat(4));
	}

	/**
	 * Removing old children first lets this run on every bind without stacking icons. For rank 3
	 * the loop adds drawables 0, 1 and 2 from the rank_icons array, and rank 0 leaves the layout
	 * empty. Tapping an icon only plays a click animation.
	 */
	private static void bindRankIcons(final Context context,
			LinearLayout rankLayout, AchievementRanking rankScore) {
		int rank = rankScore.getRank();

		FlowLayout iconsLayout = (FlowLayout) rankLayout
				.findViewById(R.id.flRankingPics);
		TypedArray rankIcons = context.getResources().obtainTypedArray(
				R.array.rank_icons);
		iconsLayout.removeAllViews();

		// One icon for every rank reached so far
		for (int i = 0; i < rank; i++) {
			final ImageView rankIconImage = new ImageView(context);
			rankIconImage.setImageDrawable(rankIcons.getDrawable(i));
			iconsLayout.addView(rankIconImage);

			rankIconImage.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					ViewUtils.animateClick(context, v, true);
				}
			});
		}
		// The drawables have already been taken out, so the array can be recycled once the loop
		// ends.
		rankIcons.recycle();

		iconsLayout.invalidate();
	}

	/**
	 * Written by every bindRank call and read only when the rate button is tapped, so a tap uses
	 * the context from the most recent bind.
	 */
	private static Context appContext;

	/**
	 * A tap opens the rate page, sets status 1L in StatsStore and saves it at once.
	 */
	private static void setupRateButton(LinearLayout rankLayout,
			final StatsStore stats) {
		((Button) rankLayout.findViewById(R.id.btnRateNow))
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						DensityUtils.openRatePage(appContext, 0);
						stats.setStatus(1L);
						stats.save(false);
					}
				});
	}

	/**
	 * shouldRate swaps the achievement panel, rank icon row and brag button for the rate layout.
	 * bindRankIcons and setupShareButton run in both branches, so the icon row is still filled
	 * while it is hidden.
	 */
	public static void bindRank(final Context context,
			final LinearLayout rankLayout, AchievementRanking rankScore,
			long newAchievement, boolean shouldRate) {
		TextView titleText = (TextView) rankLayout
				.findViewById(R.id.tvResultRank);
		ImageView rankImage = (ImageView) rankLayout
				.findViewById(R.id.ivResultRank);
		TextView bragBtn = (TextView) rankLayout.findViewById(R.id.btnBrag);
		LinearLayout rateLayout = (LinearLayout) rankLayout
				.findViewById(R.id.liLaFiveStars);
		LinearLayout achievementsLayout = (LinearLayout) rankLayout
				.findViewById(R.id.liLaAchievements);
		LinearLayout shareBtn = (LinearLayout) rankLayout
				.findViewById(R.id.btnShareRank);

		final StatsStore stats = new StatsStore(context);

		// Set here, before setupRateButton attaches the listener that reads it.
		appContext = context;

		// Built from the rank1 string, a space, the rank number, a colon and the rank title; rank
		// 3 yields the prefix, then "3: " and the title.
		titleText.setText(context.getString(R.string.rank1) + " "
				+ rankScore.getRank() + ": " + rankScore.getRankTitle());
		rankImage.setImageDrawable(rankScore.getRankIcon());

		if (shouldRate) {
			rankLayout.findViewById(R.id.flRankingPics).setVisibility(View.GONE);

			rateLayout.setVisibility(View.VISIBLE);
			achievementsLayout.setVisibility(View.GONE);
			bragBtn.setVisibility(View.GONE);

			setupRateButton(rankLayout, stats);
		} else {
			rateLayout.setVisibility(View.GONE);
			achievementsLayout.setVisibility(View.VISIBLE);
			rankLayout.findViewById(R.id.flRankingPics).setVisibility(
					View.VISIBLE);
			bindAchievements(context, rankLayout, stats, newAchievement);
			bindAchievementCounts(context, rankLayout, stats);
			setupSnapButton(context, bragBtn);
		}

		bindRankIcons(context, rankLayout, rankScore);
		setupShareButton(context, shareBtn, stats);
	}
}
