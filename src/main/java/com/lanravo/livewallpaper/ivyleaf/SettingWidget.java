/*
 * Gives a home-screen widget a button that opens the Settings activity, tagged with a widget id,
 * and applies that one view to every id being updated.
 */
package com.lanravo.livewallpaper.ivyleaf;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

public class SettingWidget extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		
		RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget);
		// Only the first id is read, and an empty array throws here.
		final int appWidgetId = appWidgetIds[0];
		Intent configureIntent = new Intent(context, Settings.class);
		configureIntent.putExtra(
				AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		rv.setOnClickPendingIntent(
				R.id.imageButton,
				PendingIntent.getActivity(context, appWidgetId, configureIntent, 0));

		appWidgetManager.updateAppWidget(appWidgetIds, rv);
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}
	

}
