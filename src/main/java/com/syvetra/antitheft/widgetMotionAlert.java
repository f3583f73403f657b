package com.syvetra.antitheft;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.syvetra.pandaav.PreferenceKeys;
import com.syvetra.pandaavapi.utils.SettingsManager;
import com.syvetra.pcop.R;
import com.syvetra.utils.App;

/**
 * Home-screen widget whose tap opens the main view of ActivityMotionAlertAlarm. Its presence is
 * mirrored in a settings flag.
 */
public class widgetMotionAlert extends AppWidgetProvider {
    private static final String LOG_TAG = "widgetMotionAlert";
    public static String ACTION_WIDGET_RECEIVER = "com.syvetra.antitheft.widgetMotionAlert.ACTION_WIDGET_RECEIVER";
    public static String EXTRA_WIDGET_ID = "EX_DATA_WIDGET_ID";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
        for (int appWidgetId : appWidgetIds) {
            renderWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onEnabled(Context context) {
        // onEnabled runs when the first instance is added and onDisabled when the last one is
        // removed, so the flag tracks whether any instance exists. The write is skipped when the
        // value already matches.
        SettingsManager mSettings = new SettingsManager(App.getAppContext());
        if (!mSettings.getConfigBoolean(PreferenceKeys.antiTheftActivityMotionAlertWidgetCreated, false)) {
            mSettings.setConfigBool(PreferenceKeys.antiTheftActivityMotionAlertWidgetCreated, true);
        }
    }

    @Override
    public void onDisabled(Context context) {
        SettingsManager mSettings = new SettingsManager(App.getAppContext());
        if (mSettings.getConfigBoolean(PreferenceKeys.antiTheftActivityMotionAlertWidgetCreated, false)) {
            mSettings.setConfigBool(PreferenceKeys.antiTheftActivityMotionAlertWidgetCreated, false);
        }
    }

    // Broadcasts with ACTION_WIDGET_RECEIVER are ignored; everything else goes to the default handling.
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!intent.getAction().equals(ACTION_WIDGET_RECEIVER)) {
            super.onReceive(context, intent);
        }
    }

    static void renderWidget(Context context, AppWidgetManager appWidgetManager,
                                int appWidgetId) {
        context.getString(R.string.appwidget_motion_alert_text);
        // Construct the RemoteViews object
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_motion_alert);

        // Intent that starts ActivityMotionAlertAlarm when the widget is clicked
        Intent mainIntent = new Intent(App.getAppContext(), ActivityMotionAlertAlarm.class);

        Bundle extras = new Bundle();
        // The display mode is sent as an ordinal, so the receiver must map it back using the same
        // enum order.
        extras.putInt("DATA_TYPE_SHOW", ActivityMotionAlertAlarm.DisplayMode.SHOW_MAIN_VIEW.ordinal());
        extras.putInt(EXTRA_WIDGET_ID, appWidgetId);

        //add these bundles to the intent
        mainIntent.putExtras(extras);

        // PendingIntent matching ignores extras, so each instance's own widget id is its request code.
        PendingIntent pendingIntent = PendingIntent.getActivity(App.getAppContext(),
            appWidgetId, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Trigger pendingIntent when the main view of the widget is clicked
        views.setOnClickPendingIntent(R.id.antitheft_motion_alert_widget_main_view, pendingIntent);

        //Finally update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }
}
