/*
 * Drives the main dashboard screen. It binds the RAM, storage, rank and battery rings and the
 * shortcut buttons from an already inflated root view, fills them from system readings and the
 * stored stats, and opens result panels or other screens on taps. The constructor binds views,
 * creates the stats, ranking and settings stores, and wires listeners. It then posts an initial
 * ring setup and starts a refresh loop that re-reads memory every 7 seconds while updates are
 * enabled and the main activity is in the foreground. Each memory reading runs updateMemory, then
 * refreshData, then updateRank, so it also refreshes the last-action date, points and rank and may
 * open achievement dialogs. Messages through onMessage start, stop or nudge these updates, and on
 * first launch a step-by-step tooltip tutorial runs over a help overlay.
 */
package com.calmevio.droidmaster.main.dashboard;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v7.widget.CardView;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calmevio.droidmaster.R;
import com.calmevio.droidmaster.actions.junkfinder.JunkFinderActivity;
import com.calmevio.droidmaster.actions.appmanager.AppManagerActivity;
import com.calmevio.droidmaster.actions.autoactions.actions.autocleanup.AutoCleanersActivity;
import com.calmevio.droidmaster.actions.oneclicksettings.OneClickCleanUpSettingsActivity;
import com.calmevio.droidmaster.applock.vivek.applock.FirstLock;
import com.calmevio.droidmaster.booster.appboost.pace.gameboosterturbobooster.MainActivity1;
import com.calmevio.droidmaster.dialogs.RecommendDialog;
import com.calmevio.droidmaster.dialogs.ShareAchievementDialog;
import com.calmevio.droidmaster.events.AnalyticsTracker;
import com.calmevio.droidmaster.github.clans.fab.FloatingActionButton;
import com.calmevio.droidmaster.main.MainActivity;
import com.calmevio.droidmaster.main.ram.AppScanResult;
import com.calmevio.droidmaster.main.ram.RankPresenter;
import com.calmevio.droidmaster.main.ram.ResultPresenter;
import com.calmevio.droidmaster.overlay.OverlayController;
import com.calmevio.droidmaster.ranking.AchievementRanking;
import com.calmevio.droidmaster.storage.SettingsStore;
import com.calmevio.droidmaster.storage.StatsStore;
import com.calmevio.droidmaster.utils.AppActions;
import com.calmevio.droidmaster.utils.DensityUtils;
import com.calmevio.droidmaster.utils.MemoryUtils;
import com.calmevio.droidmaster.utils.ThemeUtils;
import com.calmevio.droidmaster.utils.ViewUtils;
import com.calmevio.droidmaster.views.ColoredBackgroundView;
import com.calmevio.droidmaster.views.RoundInfoView;
import com.calmevio.droidmaster.views.RoundInfoView1;
import com.calmevio.droidmaster.views.RoundInfoView2;
import com.calmevio.droidmaster.views.RoundInfoViewBattery;
import com.ryanharter.android.tooltips.ToolTip;
import com.ryanharter.android.tooltips.ToolTipLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * As an AnalyticsTracker it reacts to the "start", "stop" and "back_pressed_close_result" messages
 * in onMessage, and treats any other message as a request to redraw the RAM and rank rings.
 */
public class DashboardView implements AnalyticsTracker {

    View privacyView;
    View boosterView;
    ToolTipLayout tooltipLayout;
    /**
     * Static, so each newly built dashboard overwrites these buttons for every instance; the
     * first-launch dialog's OK button clicks nextButton to show the first tooltip.
     */
    public static Button nextButton;
    public static Button skipButton;
    private LinearLayout autoCleanUpButton;
    private ImageButton batteryStatsButton;
    private LinearLayout cleanUpButton;
    private TextView oneClickSettingsButton;
    private ImageButton closeButton;
    private LinearLayout appManagerButton;
    private TextView oneClickButton;
    private LinearLayout privacyButton;
    private RoundInfoView oneClickRing;
    private RoundInfoView2 rankInfoView;



    private RoundInfoViewBattery batteryInfoView;
    private RoundInfoView1 spaceInfoView;
    private ImageView rankIcon;
    private LinearLayout rankResultLayout;
    private RelativeLayout helpScreen;
    private RelativeLayout resultLayout;

    private TextView rankPercentageText;
    private TextView spacePercentageText;
    private TextView lastActionText;
    private TextView pointsText;
    private TextView memoryFreeText;
    private TextView memoryTotalText;
    private TextView percentageText;
    private TextView rankText;


    private TextView rankPointsText;

    /**
     * Reassigned by scheduleInitialAnimation and by every refresh pass; the one-click runs post on
     * whichever Handler is current, which is bound to the looper of the thread that created it.
     */
    private Handler handler;
    private Runnable refreshRunnable;
    private LinearLayout boosterButton;
    private LinearLayout adLayout;

    TextView batteryPercentageText;
    TextView batteryLabel;
    FloatingActionButton fabButton;
    LinearLayout appLockButton;
    /**
     * Stays null until setListener is called; ring percentages reported before then are dropped.
     */
    OnPercentageListener listener;
    /**
     * Static and tinted through oneClickRing.setValue; accentColor is copied from its color after
     * each memory update.
     */
    public static ColoredBackgroundView backgroundView;
    /**
     * Cleared by the "stop" message. While false, the refresh loop stops rescheduling and
     * refreshData does nothing.
     */
    private boolean updatesEnabled = true;
    /**
     * Starts at 0, so the first scheduleRefresh call always passes the 7000 ms check.
     */
    private long lastRefreshTime = 0;
    /**
     * Points seen at the previous updateRank; starts at 0, so the first update shows the full
     * point total as a gain.
     */
    private long lastRankPoints = 0;
    public static int accentColor;
    private int percentage = 100;
    /**
     * Index of the next tooltip: steps 0 to 4 each show one, and any press at 5 or above ends the
     * tutorial.
     */
    int tutorialStep = 0;
    CardView adCard;
    View spaceView;
    View ramView;
    View rankView;
    View batteryView;
    View appManagerView;
    View cleanerView;
    private View rootView;
    private Context context;
    private StatsStore statsStore;
    private SettingsStore settingsStore;
    /**
     * Static dialogs, overwritten each time a new one is shown.
     */
    public static RecommendDialog recommendDialog;
    public static ShareAchievementDialog resultDialog;

    private AchievementRanking rankingManager;
    LinearLayout primaryLayout;
    RelativeLayout helpLayout;
    LinearLayout spaceLayout;
    LinearLayout ramLayout;
    LinearLayout rankLayout;
    LinearLayout batteryLayout;


    public DashboardView(final Context context, View activityRoot, FragmentFactory fragmentFactory) {
        this.updatesEnabled = true;
        this.percentage = 100;
        this.lastRankPoints = 0;
        this.lastRefreshTime = 0;
        this.rootView = activityRoot;
        this.context = context;
        // Views must be bound first, because setupClickListeners, setupNavigation and all update
        // methods read the fields set here.
        bindViews();
        statsStore = new StatsStore(context);
        rankingManager = new AchievementRanking(context, statsStore);
        settingsStore = new SettingsStore();
        settingsStore.loadSettings(context);
        setupClickListeners();
        primaryLayout = (LinearLayout) rootView.findViewById(R.id.vv);
        helpLayout = (RelativeLayout) activityRoot.findViewById(R.id.help);
        setupNavigation(context);
        // Assigns handler before any tap can post on it, and defers the first ring setup until
        // after the current message.
        scheduleInitialAnimation();
        // Runs a refresh pass at once; lastRefreshTime is 0, so the 7000 ms gate passes if updates
        // are enabled and the activity is in the foreground.
        scheduleRefresh();


        refreshData();

        // First launch: a non-cancelable intro dialog is shown, and its OK button starts the
        // tooltip tutorial.
        if (MainActivity.isFirstLaunch) {
            final Dialog dialog = new Dialog(context, R.style.mdialog);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.mdialog);
            TextView textView = (TextView) dialog.findViewById(R.id.intro);
            Typeface typeface = Typeface.createFromAsset(rootView.getResources().getAssets(), "segoepr.ttf");
            textView.setTypeface(typeface);
            String introtext = "<b>" + rootView.getResources().getString(R.string.dialog_help) + "<b>";
            textView.setText(Html.fromHtml(introtext));
            dialog.setCancelable(false);
            Button ok = (Button) dialog.findViewById(R.id.bok);
            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // nextButton is set by setupButtons below, which runs before the user can
                    // press OK; with tutorialStep at 0 this click shows the storage tooltip.
                    nextButton.performClick();
                    dialog.dismiss();
                }
            });
            dialog.show();
            spaceLayout = (LinearLayout) rootView.findViewById(R.id.liLaSpace);
            ramLayout = (LinearLayout) rootView.findViewById(R.id.liLaRAM);
            rankLayout = (LinearLayout) rootView.findViewById(R.id.liLaRank);
            batteryLayout = (LinearLayout) rootView.findViewById(R.id.liLaBattery);
            // Must hold an entry for each of steps 0 to 4, since showTooltip indexes it by step.
            helpContent = context.getResources().getStringArray(R.array.helpcontent);
            // the help overlay swallows all touches while the tutorial runs
            helpLayout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;

                }
            });
            // Needs the four row layouts and helpContent, which are looked up just above.
            setupButtons(activityRoot);
        } else {
            // Not a first launch, so the help overlay is hidden and no tutorial runs.
            helpLayout.setVisibility(View.GONE);


        }
    }

    /**
     * The listener receives each percentage the RAM ring reports through its value listener.
     */
    public void setListener(OnPercentageListener listener) {
        this.listener = listener;
    }

    public String[] helpContent;

    /**
     * Called only from the first-launch branch of the constructor, after spaceLayout, ramLayout,
     * rankLayout, batteryLayout and helpContent are set.
     */
    public void setupButtons(View activityRoot) {
        tooltipLayout = (ToolTipLayout) rootView.findViewById(R.id.tooltip_container);
        nextButton = (Button) activityRoot.findViewById(R.id.next);
        skipButton = (Button) activityRoot.findViewById(R.id.skip);

        spaceView = activityRoot.findViewById(R.id.spaceview);
        ramView = activityRoot.findViewById(R.id.ramview);
        rankView = activityRoot.findViewById(R.id.rankview);
        batteryView = activityRoot.findViewById(R.id.batteryview);
        appManagerView = activityRoot.findViewById(R.id.appmanagerview);
        cleanerView = activityRoot.findViewById(R.id.cleanerview);
        privacyView = activityRoot.findViewById(R.id.privacyview);
        boosterView=activityRoot.findViewById(R.id.boosterview);


        nextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Every press makes all highlight views visible before the step-specific tooltip
                // is shown.
                spaceView.setVisibility(View.VISIBLE);
                ramView.setVisibility(View.VISIBLE);
                rankView.setVisibility(View.VISIBLE);
                batteryView.setVisibility(View.VISIBLE);
                appManagerView.setVisibility(View.VISIBLE);
                cleanerView.setVisibility(View.VISIBLE);
                privacyView.setVisibility(View.VISIBLE);
                boosterView.setVisibility(View.VISIBLE);

                // Each press shows the tooltip for the current step and then advances. Step 0
                // anchors to the storage row, 1 to RAM, 2 to rank and 3 to battery, all below the
                // anchor; step 4 anchors above the fab. The sixth press hides the overlay.
                switch (tutorialStep) {
                    case 0:
                        // The previous tooltip is dismissed first, so at most one is on screen.
                        tooltipLayout.dismiss(true);
                        showTooltip(context, rootView, spaceLayout, tutorialStep, Gravity.BOTTOM);
                        break;
                    case 1:
                        tooltipLayout.dismiss(true);
                        showTooltip(context, rootView, ramLayout, tutorialStep, Gravity.BOTTOM);
                        break;
                    case 2:
                        tooltipLayout.dismiss(true);
                        showTooltip(context, rootView, rankLayout, tutorialStep, Gravity.BOTTOM);
                        break;
                    case 3:
                        tooltipLayout.dismiss(true);
                        showTooltip(context, rootView, batteryLayout, tutorialStep, Gravity.BOTTOM);
                        break;
                    case 4:
                        tooltipLayout.dismiss(true);
                        showTooltip(context, rootView, fabButton, tutorialStep, Gravity.TOP);
                        // On the last tooltip, the next press finishes and skipping is no longer
                        // offered.
                        nextButton.setText("Done");
                        skipButton.setVisibility(View.INVISIBLE);
                        break;
                    default:
                        helpLayout.setVisibility(View.GONE);
                        MainActivity.isFirstLaunch = false;
                        break;
                }
                // Counts past 5 as well; any later press still lands in the default branch.
                tutorialStep++;
            }
        });
        // Skip, like Done, clears MainActivity.isFirstLaunch.
        skipButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                helpLayout.setVisibility(View.GONE);
                MainActivity.isFirstLaunch = false;
            }
        });
    }


    /**
     * step picks the text from helpContent while the builder is given tutorialStep; every caller
     * passes tutorialStep, so both agree.
     */
    public void showTooltip(Context context, View rootView, View anchor, int step, int gravity) {
        // Text is black on the amber round-cornered background; the same amber is the tooltip's
        // own color.
        View tooltipView = createTooltipView(helpContent[step], Color.BLACK, 0xFFF1AA00);
        tooltipView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ToolTip tooltip = new ToolTip.Builder(context)
                .anchor(anchor)
                .rootView(rootView)
                .step(tutorialStep)
                .color(0xFFF1AA00)
                .gravity(gravity)
                .pointerSize(30)
                .contentView(tooltipView)
                .build();
        // The tooltip is shown through the tooltip_container layout, which dismiss(true) later
        // clears.
        tooltipLayout.addTooltip(tooltip);
    }

    /**
     * Builds a bold text view in the asset font; padding is 10 dp in pixels, so at density 2.0 it
     * is 20 px top and bottom and 40 px at the sides.
     */
    public View createTooltipView(String message, int textColor, int backgroundColor) {
        int padding = (int) (10 * rootView.getResources().getDisplayMetrics().density);
        TextView tooltipView = new TextView(rootView.getContext());
        // Only the fab tooltip (step 4) centers its text.
        if (tutorialStep == 4)
            tooltipView.setGravity(android.view.Gravity.CENTER);
        // The view id is the current step number.
        tooltipView.setId(tutorialStep);
        Typeface typeface = Typeface.createFromAsset(rootView.getResources().getAssets(), "segoepr.ttf");
        tooltipView.setTypeface(typeface);
        tooltipView.setPadding(padding * 2, padding, padding * 2, padding);
        tooltipView.setTextSize(16);
        String introtext = "<b>" + message + "<b>";
        tooltipView.setText(Html.fromHtml(introtext));
        tooltipView.setTextColor(textColor);
        tooltipView.setBackgroundDrawable(rootView.getResources().getDrawable(R.drawable.roundcorners));
        return tooltipView;

    }

    // refreshes the rings at most every 7 seconds and reschedules itself while updates are enabled
    private void scheduleRefresh() {
        if (updatesEnabled && MainActivity.isInForeground) {
            // A call less than 7000 ms after the last refresh does nothing, including not
            // rescheduling; the call posted 7000 ms later passes.
            if (System.currentTimeMillis() - lastRefreshTime >= 7000) {
                lastRefreshTime = System.currentTimeMillis();
                animateRings();
                updateMemory();
                // Reveals the RAM percentage text if it is hidden, once a refresh pass has set its
                // value.
                if (percentageText.getVisibility() == View.INVISIBLE) {
                    percentageText.setVisibility(View.VISIBLE);
                }
                refreshRunnable = new Runnable() {
                    @Override
                    public void run() {
                        scheduleRefresh();
                    }
                };
                // Each pass creates a new Handler and overwrites the field, so one-click runs also
                // post on the latest one.
                handler = new Handler();
                handler.postDelayed(refreshRunnable, 7000);
            }
        }
    }

    /**
     * Hands the five shortcut icons to ShortcutAnimator in a single array.
     */
    private void animateShortcutIcons() {
        View oneTouchIcon = rootView.findViewById(R.id.ivOneTouch);
        View cleanUpIcon = rootView.findViewById(R.id.ivCleanUp);
        View autoIcon = rootView.findViewById(R.id.ivAuto);
        View appManagerIcon = rootView.findViewById(R.id.ivAppMan);
        View privacyAdvisorIcon = rootView.findViewById(R.id.ivPrivacyAdvisor);
        ShortcutAnimator.animate(context, new View[]{oneTouchIcon, cleanUpIcon, autoIcon, appManagerIcon, privacyAdvisorIcon});
    }

    /**
     * Looks up every view the dashboard reads or writes; a layout whose view types differ from
     * these casts throws ClassCastException here.
     */
    private void bindViews() {
        oneClickRing = (RoundInfoView) rootView.findViewById(R.id.oneClickRingColor);
        // Forwards each percentage the RAM ring reports to the external listener, if one is set.
        oneClickRing.setOnValueListener(new RoundInfoView.OnValueListener() {
            @Override
            public void onValueChanged(int percentage) {
                if (listener != null) {
                    listener.onPercentageChanged(percentage);
                }
            }
        });
        spaceInfoView = (RoundInfoView1) rootView.findViewById(R.id.infoViewSpace);
        rankInfoView = (RoundInfoView2) rootView.findViewById(R.id.infoViewRank);
        batteryInfoView=(RoundInfoViewBattery)rootView.findViewById(R.id.infoViewSpacebatt);

        oneClickButton = (TextView) rootView.findViewById(R.id.btnOneClick);
        percentageText = (TextView) rootView.findViewById(R.id.tvOneClickPercentage);
        memoryTotalText = (TextView) rootView.findViewById(R.id.tvOneClickMemoryTotalValue);
        memoryFreeText = (TextView) rootView.findViewById(R.id.tvOneClickMemoryFreeValue);
        spacePercentageText = (TextView) rootView.findViewById(R.id.tvInfoViewSpacePercentage);
        batteryPercentageText=(TextView) rootView.findViewById(R.id.tvInfoViewSpacePercentageBattery);
        batteryLabel=(TextView)rootView.findViewById(R.id.batterylabel);

        lastActionText = (TextView) rootView.findViewById(R.id.tvLastAction);
        rankText = (TextView) rootView.findViewById(R.id.tvRank);
        rankPointsText = (TextView) rootView.findViewById(R.id.tvRankPoints);
        pointsText = (TextView) rootView.findViewById(R.id.tvPoints);
        rankIcon = (ImageView) rootView.findViewById(R.id.ivRank);
        rankPercentageText = (TextView) rootView.findViewById(R.id.tvInfoViewRankPercentage);

        helpScreen = (RelativeLayout) rootView.findViewById(R.id.reLaHelpScreen);
        resultLayout = (RelativeLayout) rootView.findViewById(R.id.reLaResult);
        closeButton = (ImageButton) rootView.findViewById(R.id.btnClose);

        // A 5 px black shadow with no offset draws a glow behind the points text.
        pointsText.setShadowLayer(5, 0, 0, Color.BLACK);
        rankResultLayout = (LinearLayout) rootView.findViewById(R.id.liLaResultRank);
        backgroundView = (ColoredBackgroundView) rootView.findViewById(R.id.vColoredBackground);


        fabButton = (FloatingActionButton) rootView.findViewById(R.id.fab_b);
        // The shortcut icons start animating as soon as they are bound.
        animateShortcutIcons();


    }

    /**
     * Uses the same parameters as scheduleInitialAnimation and the default branch of onMessage; a
     * change to one must be copied to the others. Each ring reads its current height, which is 0
     * before layout.
     */
    private void animateRings() {
        oneClickRing.configure(oneClickRing.getHeight(), 121, 299, 2.3D);
        spaceInfoView.configure(spaceInfoView.getHeight(), 120, 184, 2.7D);
        rankInfoView.configure(rankInfoView.getHeight(), 240, 172, 2.7D);
        batteryInfoView.configure(batteryInfoView.getHeight(), 240, 172,2.7D);
    }

    private void setupClickListeners() {

        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Example: with currentStep at 0, the first close sets it to 1 and the second to
                // 2; the third sees a value above 1, resets the main state and sets the step back
                // to 0.
                MainActivity.backPressMode = 0;
                if (MainActivity.currentStep > 1) {
                    MainActivity.setState(0);
                    MainActivity.currentStep = 0;
                } else {
                    MainActivity.currentStep += 1;
                }
                ViewUtils.animateClick(context, v, true);
                ViewUtils.animateOut(context, resultLayout, true);

            }
        });

        // Vibrates and opens the one-click cleanup settings. Returning true consumes the press, so
        // no click (and no boost) follows on release.
        fabButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                // Vibrates for 200 ms as feedback for the long press.
                vibrator.vibrate(200);
                ViewUtils.animateClick(context, v, true);

                Intent cleanUpSettingsIntent = new Intent(context, OneClickCleanUpSettingsActivity.class);
                cleanUpSettingsIntent.putExtra("com.example.droid.optimizer.color", 0xFF283649);
                context.startActivity(cleanUpSettingsIntent);
                return true;
            }
        });
        fabButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                // The whitelist is read at press time, while the kill mode is re-read when the
                // delayed run starts.
                final ArrayList whiteList = AppActions.getWhitelist(context, 0);
                ViewUtils.animateClick(context, v, true);
                View woosh = rootView.findViewById(R.id.ivWoosh);
                woosh.setVisibility(View.VISIBLE);
                ViewUtils.animateOut(context, woosh, true);
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        // Reloading the settings makes a kill mode changed in the settings screen
                        // apply to this run.
                        settingsStore.loadSettings(context);
                        AppScanResult result = AppActions.killProcesses(context, 2, settingsStore.getKillMode(), whiteList);
                        updateMemory();
                        // The freed amount is turned into display text before the one-click result
                        // panel shows it.
                        result.summary = DensityUtils.format(context, result.amount);
                        ResultPresenter.show(context, resultLayout, ResultPresenter.TYPE_ONE_CLICK, result, null);
                        // refreshData may open achievement dialogs if this cleanup earned one.
                        refreshData();
                        // Tells other trackers that the stats changed.
                        AnalyticsTracker.EventBroadcaster.send("update");
                    }
                };
                // The cleanup runs 550 ms after the press, on the handler's thread, after the
                // click and woosh animations have started.
                handler.postDelayed(runnable, 550);
            }
        });
        // A touch listener runs for every MotionEvent the button receives; only the press of a
        // tap posts a cleanup run. Returning false lets the view go on handling the event.
        oneClickButton.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(final View v, MotionEvent event) {
                // Move, up and cancel events return at once, so one tap starts one cleanup.
                if (event.getAction() != MotionEvent.ACTION_DOWN) return false;
                final ArrayList whiteList = AppActions.getWhitelist(context, 0);
                ViewUtils.animateClick(context, v, true);

                View woosh = rootView.findViewById(R.id.ivWoosh);
                woosh.setVisibility(View.VISIBLE);
                ViewUtils.animateOut(context, woosh, true);
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        settingsStore.loadSettings(context);
                        AppScanResult result = AppActions.killProcesses(context, 2, settingsStore.getKillMode(), whiteList);
                        updateMemory();
                        result.summary = DensityUtils.format(context, result.amount);
                        ResultPresenter.show(context, resultLayout, ResultPresenter.TYPE_ONE_CLICK, result, null);
                        refreshData();

                            // A stored status of 2 opens the recommend dialog once; the status is
                            // then set to 1 and saved, so later taps skip it.
                            if (statsStore.getStatus() == 2) {
                                recommendDialog = new RecommendDialog(context);
                                recommendDialog.show();
                                // The dialog's left icon follows the app type reported by
                                // ThemeUtils.
                                int appIcon = ThemeUtils.getAppIcon(ThemeUtils.getAppType(context));
                                recommendDialog.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, appIcon);
                                recommendDialog.showRecommendNowView();
                                statsStore.setStatus(1);
                                statsStore.save(false);
                            }

                        AnalyticsTracker.EventBroadcaster.send("update");
                    }
                };
                handler.postDelayed(runnable, 550);

                return false;
            }
        });
        spaceInfoView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Storage figures are read fresh on each tap.
                AppScanResult result = MemoryUtils.getStorageResult(context);
                ViewUtils.animateClick(context, spaceInfoView, true);
                ResultPresenter.show(context, resultLayout, ResultPresenter.TYPE_STORAGE, result, null);
            }
        });
        oneClickRing.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ViewUtils.animateClick(context, oneClickRing, true);
                AppScanResult result = AppActions.getRamResult(context);
                ResultPresenter.show(context, resultLayout, ResultPresenter.TYPE_RAM, result, null);

            }
        });
        rankInfoView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ViewUtils.animateClick(context, rankInfoView, true);
                // Binds the rank panel with 0 as the achievement before showing it.
                RankPresenter.bindRank(context, rankResultLayout, rankingManager, 0, false);
                ResultPresenter.show(context, resultLayout, ResultPresenter.TYPE_RANK, null, rankingManager);
            }
        });
        batteryInfoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.animateClick(context, batteryInfoView, true);
                // The panel opens first, then the battery ring and label are re-read.
                ResultPresenter.show(context, resultLayout, ResultPresenter.TYPE_BATTERY, null, null);
                updateBattery();
            }
        });
    }

    /**
     * Opens the rank result panel for the achievement just reached, as read by refreshData.
     */
    private void showRankResult(long newAchievement) {
        ViewUtils.animateClick(context, rankInfoView, true);
        ResultPresenter.show(context, resultLayout, ResultPresenter.TYPE_RANK, null, rankingManager);
        // Binding after the panel is shown fills it with the new achievement instead of 0.
        RankPresenter.bindRank(context, rankResultLayout, rankingManager, newAchievement, false);
    }

    /**
     * Posting with a 1 ms delay runs the ring setup after the current message, when layout may
     * have given the rings a height. updateMemory re-posts this while the RAM ring's height is
     * still 0.
     */
    private void scheduleInitialAnimation() {
        handler = new Handler();
        Runnable runnable = new Runnable() {
            public void run() {
                oneClickRing.configure(oneClickRing.getHeight(), 121, 299, 2.3D);
                spaceInfoView.configure(spaceInfoView.getHeight(), 120, 184, 2.7D);
                rankInfoView.configure(rankInfoView.getHeight(), 240, 172, 2.7D);
                batteryInfoView.configure(batteryInfoView.getHeight(), 240, 172, 2.7D);
                updateMemory();
                updateStorage();
                updateBattery();
            }
        };
        handler.postDelayed(runnable, 1);
    }

    private void updateStorage() {
        long free = MemoryUtils.getFreeStorage();
        long size = MemoryUtils.getTotalStorage();
        // Example: 8,000,000,000 free of 32,000,000,000 gives 0.25, shown as 25.
        float percentage = (float) free / size;
        float value = (percentage * 100);
        // A null background keeps the storage ring from tinting the screen; only the RAM ring does
        // that.
        spaceInfoView.setValue((int) value, spacePercentageText, null, 0);
        TextView tvSdFreeValue = (TextView) rootView.findViewById(R.id.tvSdFreeValue);
        TextView tvSdTotalValue = (TextView) rootView.findViewById(R.id.tvSdTotalValue);
        // The size texts get their own fresh reads of free and total storage.
        spaceInfoView.showSizes(tvSdFreeValue, tvSdTotalValue, MemoryUtils.getFreeStorage(), MemoryUtils.getTotalStorage());
    }

    private void updateBattery(){
        boolean usbCharge = false;
        boolean acCharge = false;
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Registering a null receiver for the battery action returns the last sticky battery
        // intent without registering any receiver.
        Intent batteryStatus = context.registerReceiver(null, ifilter);
        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // A full battery counts as charging.
        boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                status == BatteryManager.BATTERY_STATUS_FULL;
        int chargePlug = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        if(chargePlug == BatteryManager.BATTERY_PLUGGED_USB)
        {
            usbCharge=true;
        }
        if(chargePlug == BatteryManager.BATTERY_PLUGGED_AC)
        {
            acCharge = true;
        }
        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL,-1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE,-1);

        String chargeText;
        if(isCharging == true){
            // Each reading taken while charging stores the current time as the last launch and
            // saves it.
            statsStore.setLastLaunch(System.currentTimeMillis()); statsStore.save(false);
            chargeText = "Charging\n";
            // USB gives "Charging\nvia USB" and AC gives "Charging\nvia AC"; any other plug type
            // leaves "Charging\n".
            if(usbCharge){
                chargeText = "Charging\n";
                chargeText += "via USB";
            }
            if(acCharge){
                chargeText = chargeText + "via AC";
            }

        }
        else{
            chargeText = "    Not\nCharging";
        }
        // Example: level 45 on scale 100 gives 0.45, shown as 45.
        float percentage = ((float)level/(float)scale);
        float value = (percentage * 100);
        batteryInfoView.showValue((int)value,batteryPercentageText,null,0);
        batteryLabel.setText(chargeText);
    }

    private void updateMemory() {
        // Before layout the ring has no height; re-posting the initial setup makes this method run
        // again, so it repeats until the ring is measured.
        if(oneClickRing.getHeight() == 0){
            scheduleInitialAnimation();
        }
        double total = MemoryUtils.getTotalRam();
        long free = MemoryUtils.getFreeRam(context);
        // Total is scaled up by 1024 and free down by 1024 (integer division) before they are
        // compared and shown.
        long convertedTotal = (long) (total * 1024);
        long convertedFree = free / 1024;
        // share of free memory in percent
        double used = total / convertedFree;
        // Example: total 4000 and convertedFree 1000 give used 4.0 and 25 percent. If
        // convertedFree is 0, used becomes infinite and the percentage 0.
        double percentage = 100 / used;
        percentage = Math.round(percentage);

        this.percentage = (int) percentage;
        // A new highest percentage replaces the store instance, records the value and saves it.
        if (this.percentage > statsStore.getHighestPercentage()) { statsStore = new StatsStore(context); statsStore.setHighestPercentage(this.percentage); statsStore.save(false); }
        // setValue also receives backgroundView, which is the reason accentColor is read only
        // after this call.
        oneClickRing.setValue(this.percentage, percentageText, backgroundView, 0);
        // Free memory is shown rounded down to a multiple of 1024: 1,500,000 becomes 1464 and then
        // 1,499,136.
        oneClickRing.showMemory(memoryFreeText, memoryTotalText, convertedFree * 1024, convertedTotal);
        accentColor = backgroundView.getColor();
        // Each memory reading also refreshes the date, points and rank.
        refreshData();
    }

    /**
     * Does nothing while updates are stopped; otherwise it redraws the highest percentage,
     * last-action date, rank and points from a new StatsStore.
     */
    private void refreshData() {
        if (updatesEnabled) {
            statsStore = new StatsStore(context);
            oneClickRing.setHighestPercentageEver(statsStore.getHighestPercentage());
            Calendar calendar = Calendar.getInstance(Locale.getDefault());
            calendar.setTimeInMillis(statsStore.getLastUpdate());
            String dateString;
            // A stored time of 0 or less shows an empty date instead of a formatted one.
            if (statsStore.getLastUpdate() > 0) {
                // The pattern gives weekday, day, month name, year and 24-hour time, using the
                // default locale for names.
                SimpleDateFormat sdf = new SimpleDateFormat("EEE dd MMM yyyy HH:mm");
                dateString = sdf.format(calendar.getTime());
            } else {
                dateString = "";
            }
            lastActionText.setText(dateString);
            // updateRank also saves the store, including the last rank index.
            updateRank(statsStore);
            OverlayController.showPoints(context, statsStore, pointsText);
            // The stored achievement is cleared and saved before the dialogs open, so a later
            // refresh does not show it again.
            if (statsStore.getNewAchievement() != 0) {
                long newAchievement = statsStore.getNewAchievement();
                statsStore.setNewAchievement(0);
                statsStore.save(false);
                showRankResult(newAchievement);
                resultDialog = new ShareAchievementDialog(context, statsStore, (int) newAchievement, null);
                resultDialog.show();
            }
        }
    }


    /**
     * Updates the rank ring, name, points and icon. The rank index is stored as the last rank
     * index, and a change in that index opens the achievement dialog.
     */
    private void updateRank(StatsStore statsStore) {
        rankingManager = new AchievementRanking(context, statsStore);
        rankInfoView.setValue(rankingManager.getProgress(), rankPercentageText, null, 0);
        rankText.setText(rankingManager.getRankName());
        // Shown as current points over the points needed for the next rank, for example "120/200".
        rankPointsText.setText(rankingManager.getPoints() + "/" + rankingManager.getNextRankPoints());
        rankIcon.setImageDrawable(rankingManager.getRankIcon());
        // Example: 120 points last time and 150 now shows "+30".
        if (lastRankPoints < rankingManager.getPoints()) {
            pointsText.setText("+" + (rankingManager.getPoints() - lastRankPoints));
            ViewUtils.animateIn(context, pointsText, true);
        }
        // a new rank was reached since the last check
        if (statsStore.getLastRankIndex() != rankingManager.getRankIndex() && rankingManager.getRankIndex() <= rankingManager.ranks.length) {
            pointsText.setText("!");
            ViewUtils.animateIn(context, pointsText, true);
            // Built on this activity even while it is finishing: its window stays until it is
            // destroyed, while MainActivity.appContext may be another, already destroyed main screen.
            resultDialog = new ShareAchievementDialog(context, statsStore, 0, null);
            resultDialog.show();
            resultDialog.addRankAchievement(context, rankingManager);
        }
        // Storing points and rank index after the checks makes the next call report only newer
        // gains.
        lastRankPoints = rankingManager.getPoints();
        statsStore.setLastRankIndex(rankingManager.getRankIndex());
        statsStore.save(false);
    }

    /**
     * Wires each shortcut to its screen; every launch passes a color extra under the same key, and
     * the auto-cleanup screen gets the current background color.
     */
    public void setupNavigation(final Context context) {
        batteryStatsButton = (ImageButton) rootView.findViewById(R.id.btnBatteryStats);
        batteryStatsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.animateClick(context, v, true);
                ResultPresenter.show(context, resultLayout, ResultPresenter.TYPE_BATTERY, null, null);
            }
        });
        appLockButton = (LinearLayout) rootView.findViewById(R.id.btnapplock);
        appLockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent appLockIntent = new Intent(DashboardView.this.context, FirstLock.class);
                appLockIntent.putExtra("com.example.droid.optimizer.color", 0xFF97C024);
                context.startActivity(appLockIntent);
            }
        });
        cleanUpButton = (LinearLayout) rootView.findViewById(R.id.btnCleanUp);
        cleanUpButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent junkFinderIntent = new Intent(context, JunkFinderActivity.class);
                junkFinderIntent.putExtra("com.example.droid.optimizer.color", 0xFFF26024);
                context.startActivity(junkFinderIntent);
            }
        });

        boosterButton = (LinearLayout) rootView.findViewById(R.id.btnBooster);
        boosterButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent boosterIntent = new Intent(context, MainActivity1.class);
                boosterIntent.putExtra("com.example.droid.optimizer.color", 0xFF28A3DF);
                context.startActivity(boosterIntent);
            }
        });

        adLayout = (LinearLayout) rootView.findViewById(R.id.ad_layout);
        adCard = (CardView) rootView.findViewById(R.id.ad_card);


        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Screen width and density are printed to standard output each time navigation is set up.
        System.out.println("displayMetrics.widthPixels: " + displayMetrics.widthPixels);
        System.out.println("displayMetrics.density: "+displayMetrics.density);

        // The field is typed as TextView but holds a Button from the layout.
        oneClickSettingsButton = (Button) rootView.findViewById(R.id.btnOneClickSettings);
        oneClickSettingsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ViewUtils.animateClick(context, v, true);
                Intent cleanUpSettingsIntent = new Intent(context, OneClickCleanUpSettingsActivity.class);
                cleanUpSettingsIntent.putExtra("com.example.droid.optimizer.color", 0xFFF26024);
                context.startActivity(cleanUpSettingsIntent);
            }
        });
        privacyButton = (LinearLayout) rootView.findViewById(R.id.btnPrivacy);
        privacyButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent privacyIntent = new Intent(context, AppManagerActivity.class);
                privacyIntent.putExtra("com.example.droid.optimizer.color", 0xFFE92064);
                // Opens the app manager with the privacy flag set; the app manager button opens it
                // without the flag.
                privacyIntent.putExtra("privacy", true);
                context.startActivity(privacyIntent);
            }
        });
        appManagerButton = (LinearLayout) rootView.findViewById(R.id.btnAppManager);
        appManagerButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent appManagerIntent = new Intent(context, AppManagerActivity.class);
                appManagerIntent.putExtra("com.example.droid.optimizer.color", 0xFF00796B);
                context.startActivity(appManagerIntent);
            }
        });
        autoCleanUpButton = (LinearLayout) rootView.findViewById(R.id.btnAutoCleanUp);
        autoCleanUpButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent autoCleanIntent = new Intent(context, AutoCleanersActivity.class);
                autoCleanIntent.putExtra("com.example.droid.optimizer.color", backgroundView.getColor());
                context.startActivity(autoCleanIntent);
            }
        });
    }


    /**
     * val must be non-null, because equals is called on it directly.
     */
    @Override
    public void onMessage(Object val) {
        if (val.equals("start")) {
            // The refresh loop is restarted only if updates were stopped; a "start" message while
            // updates are enabled only refreshes the values.
            if (!updatesEnabled) {
                updatesEnabled = true;
                scheduleInitialAnimation();
                scheduleRefresh();
            }
            // All four readings are refreshed on every "start".
            refreshData();
            updateMemory();
            updateStorage();
            updateBattery();
        } else if (val.equals("stop")) {
                if (updatesEnabled) {
                    // Stopping only clears the flag: the next refresh pass does not reschedule,
                    // and refreshData returns without work.
                    updatesEnabled = false;
                }
        } else if (val.equals("back_pressed_close_result")) {
                // Uses the same step logic as the close button; the two must change together.
                ViewUtils.animateOut(context, resultLayout, true);
                if (MainActivity.currentStep > 1) {
                    MainActivity.setState(0);
                    MainActivity.currentStep = 0;
                } else {
                    MainActivity.currentStep += 1;
                }
        } else {
            // Any other message redraws the RAM and rank rings at their current heights and
            // re-reads memory.
            oneClickRing.configure(oneClickRing.getHeight(), 121, 299, 2.3D);
            rankInfoView.configure(rankInfoView.getHeight(), 240, 172, 2.7D);
            updateMemory();
        }
    }

    /**
     * Implemented by the owner to receive each RAM percentage from the ring's value listener.
     */
    public interface OnPercentageListener {
        void onPercentageChanged(int percentage);
    }
}
