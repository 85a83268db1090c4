/*
 * Creates the settings widget through the shadow app-widget manager and clicks its image button.
 * It then checks that Settings starts with the widget's id among the intent extras.
 */
package com.lanravo.livewallpaper.ivyleaf;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class SettingWidgetTest {

    @Test
    public void widgetButtonOpensSettings() {
        Application application = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(application));
        int id = widgets.createWidget(SettingWidget.class, R.layout.widget);
        widgets.getViewFor(id).findViewById(R.id.imageButton).performClick();
        Intent intent = shadowOf(application).getNextStartedActivity();
        assertEquals(Settings.class.getName(), intent.getComponent().getClassName());
        // The -1 fallback makes a missing extra fail, because no created widget has that id.
        assertEquals(id, intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
    }
}
