/*
 * Handles widget configuration: it returns RESULT_OK with the widget id so the host keeps the
 * widget, opens the drawing screen, and finishes at once.
 */
package co.jalmevio.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;

import co.jalmevio.JalmeVioActivity;

public class WidgetConfigActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Falls back to INVALID_APPWIDGET_ID when the launching intent carries no id.
        int appWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

        Intent resultValue = new Intent().setAction(PairdWidgetProvider.ACTION_REFRESH_WIDGET);
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // The result has to be set before finish so the host receives RESULT_OK.
        setResult(RESULT_OK, resultValue);
        // Passes an empty dashboard id.
        JalmeVioActivity.startDrawing(getApplicationContext(),"");
        finish();
    }
}
