/*
 * Forwards widget host events to the shared widget code. Resize and update events rebuild each
 * widget through TemperatureAppWidgetConfigure.updateWidget, and removal events delete the stored
 * widget rows.
 */
package com.tk.android.fbsmart.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.os.Bundle;

import com.tk.android.fbsmart.provider.widget.WidgetQuery;

public class TemperatureWidgetProvider extends AppWidgetProvider {
  @Override public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
    TemperatureAppWidgetConfigure.updateWidget(context, appWidgetId);
  }

  @Override public void onDeleted(Context context, int[] appWidgetIds) {
    for (int i = 0; i < appWidgetIds.length; ++i) {
      // Deletes one row per removed id, so other widgets keep their configuration.
      new WidgetQuery().whereWidgetId(new int[]{appWidgetIds[i]}).delete(context.getContentResolver());
    }
  }

  @Override public void onDisabled(Context context) {
    // With no where clause, this deletes every stored widget row once the last instance is
    // removed.
    new WidgetQuery().delete(context.getContentResolver());
  }

  @Override public void onEnabled(Context context) {
    super.onEnabled(context);
  }

  @Override public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
    for (int i = 0; i < appWidgetIds.length; ++i) {
      TemperatureAppWidgetConfigure.updateWidget(context, appWidgetIds[i]);
    }
  }
}
