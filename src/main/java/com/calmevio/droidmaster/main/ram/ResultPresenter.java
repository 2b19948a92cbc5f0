/*
 * Shows the dashboard's result overlay for one of five result kinds. show hides every panel except
 * the one for the type, shows the close button, sets MainActivity.backPressMode to 1 and animates
 * the layout in, then fills the visible panel. One-click and storage share the text panel and
 * differ only in their title. BatteryPanel and RamView fill the battery and RAM panels. The rank
 * panel is only made visible here.
 */
package com.calmevio.droidmaster.main.ram;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calmevio.droidmaster.R;
import com.calmevio.droidmaster.main.MainActivity;
import com.calmevio.droidmaster.ranking.AchievementRanking;
import com.calmevio.droidmaster.utils.ViewUtils;

/**
 * Opens the dashboard's result panel with the part for the type: 0 one-click result, 1 storage,
 * 2 rank (filled by RankPresenter), 3 battery, 4 running apps. While it is open, Back closes it.
 */
public class ResultPresenter {

    public static final int TYPE_ONE_CLICK = 0;
    public static final int TYPE_STORAGE = 1;
    public static final int TYPE_RANK = 2;
    public static final int TYPE_BATTERY = 3;
    public static final int TYPE_RAM = 4;

    public static void show(Context context, RelativeLayout resultLayout, int type, AppScanResult result,
                            AchievementRanking ranking) {
        View textPanel = resultLayout.findViewById(R.id.liLaResultText);
        View rankPanel = resultLayout.findViewById(R.id.svResultRank);
        RelativeLayout batteryPanel = (RelativeLayout) resultLayout.findViewById(R.id.reLaResultBattery);
        LinearLayout ramPanel = (LinearLayout) resultLayout.findViewById(R.id.liLaResultRam);
        // All four panels get a visibility on every call, so a panel left open by an earlier type
        // is hidden again rather than left under the new one.
        textPanel.setVisibility(type == TYPE_ONE_CLICK || type == TYPE_STORAGE ? View.VISIBLE : View.GONE);
        rankPanel.setVisibility(type == TYPE_RANK ? View.VISIBLE : View.GONE);
        batteryPanel.setVisibility(type == TYPE_BATTERY ? View.VISIBLE : View.GONE);
        ramPanel.setVisibility(type == TYPE_RAM ? View.VISIBLE : View.GONE);
        resultLayout.findViewById(R.id.btnClose).setVisibility(View.VISIBLE);

        MainActivity.backPressMode = 1;
        ViewUtils.animateIn(context, resultLayout, true);

        switch (type) {
            // result is read only for these two types and for TYPE_RAM, so rank and battery
            // callers may pass null. Here its summary must already be set, as getStorageResult and
            // getRamResult both do.
            case TYPE_ONE_CLICK:
            case TYPE_STORAGE:
                ((TextView) resultLayout.findViewById(R.id.tvResultTitle)).setText(
                        type == TYPE_ONE_CLICK ? R.string.main_memory_freed : R.string.main_storage_free);
                ((TextView) resultLayout.findViewById(R.id.tvResultValue)).setText(result.summary);
                break;
            case TYPE_BATTERY:
                new BatteryPanel().init(context, batteryPanel);
                break;
            case TYPE_RAM:
                RamView.showRamScreen(context, resultLayout, ramPanel, result);
                break;
        }
    }
}
