/*
 * Starts the manifest's launcher activity under Robolectric and checks its first screen: the
 * version line, the unpaired state with only the connect button enabled, the notification
 * permission asked for on start, and three buttons that open system settings for this package;
 * controls are found by the start of their shown text.
 */
package by.obmedex.nomeronabor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    @Test
    public void opensWithVersionAndUnpairedState() throws Exception {
        Activity a = Start.launcher();
        assertEquals("Версия: 1.0", Ui.find(a, "Версия").getText().toString());
        // Ui.find throws an AssertionError when no view's text starts with this, so the call alone
        // asserts the status is shown.
        Ui.find(a, "Не подключено.");
        assertTrue(Ui.find(a, "Подключить").isEnabled());
        assertFalse(Ui.find(a, "Отключить от компьютера").isEnabled());
    }

    @Test
    public void systemScreenButtonsAndNotificationPermission() throws Exception {
        Activity a = Start.launcher();
        ShadowActivity sa = shadowOf(a);
        assertEquals(1, sa.getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                sa.getLastRequestedPermission().requestedPermissions);
        String[][] buttons = {
                {"Разрешить открывать набор сразу", Settings.ACTION_MANAGE_OVERLAY_PERMISSION},
                {"Переключатель не нажимается?", Settings.ACTION_APPLICATION_DETAILS_SETTINGS},
                {"Не засыпать в фоне", Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS}};
        // getNextStartedActivity takes the intent off the queue, so each pass checks only the
        // intent its own click started.
        for (String[] b : buttons) {
            Ui.find(a, b[0]).performClick();
            Intent started = sa.getNextStartedActivity();
            assertEquals(b[1], started.getAction());
            assertEquals("package:by.obmedex.nomeronabor", started.getDataString());
        }
    }
}
