/*
 * Home-screen widget provider that gives every widget instance the layout from getLayoutId and
 * makes a tap on it send the command broadcast that the live wallpaper's receiver listens for.
 */
package com.belnebex.wpchanger;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

public class WpChangerAppWidgetProvider extends AppWidgetProvider {
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		final int N = appWidgetIds.length;
		for (int i = 0; i < N; i++) {
			int appWidgetId = appWidgetIds[i];
			RemoteViews views = new RemoteViews(context.getPackageName(), getLayoutId());
			// Request code 0 and identical intents mean all instances share one PendingIntent, so
			// any widget tap sends the same broadcast.
			views.setOnClickPendingIntent(R.id.llayWidget,
					PendingIntent.getBroadcast(context, 0, new Intent("com.belnebex.wpchanger.SendCommand"), 0));
			appWidgetManager.updateAppWidget(appWidgetId, views);
		}
	}

	/**
	 * Subclasses override this to swap the layout; onUpdate calls it once per widget.
	 */
	protected int getLayoutId() {
		return R.layout.wp_changer_widget;
	}
}
