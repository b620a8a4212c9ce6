/*
 * Robolectric tests of the settings screen. openSettings launches the app, waits for the main
 * screen and optionally for a status, then opens settings on top. The content stays hidden behind
 * a pattern lock: draw turns (row, column) pairs into touches at cell centres, and unlock draws
 * the top row and then the right column. click calls a public button handler by reflection.
 * Dialogs are then filled and confirmed through the host, and results are checked both in
 * confirmation texts and in cloud status keys.
 */
package com.bratedex.wireboiler;

import static com.bratedex.wireboiler.AppHost.prefs;
import static com.bratedex.wireboiler.AppHost.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratedex.wireboiler.model.BoilerState;
import com.bratedex.wireboiler.util.LocaleHelper;
import com.eftimoff.patternview.PatternView;
import com.google.gson.JsonPrimitive;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends HostedTest {
    private SettingsActivity settings;

    @Before
    public void setUp() throws Exception {
        AppHost.setUp(AppHost.HOME_SSID);
    }

    /**
     * Passing false is for a cloud that does not answer, where waiting for a status would fail.
     */
    private void openSettings(boolean waitForStatus) {
        host.launch();
        assertTrue(host.runUntil(() -> host.top() instanceof MainActivity, 8000));
        if (waitForStatus) assertTrue(host.runUntil(() -> BoilerState.getInstance().hasStatus(), 8000));
        host.open(new Intent(host.top(), SettingsActivity.class));
        host.run(300);
        settings = (SettingsActivity) host.top();
    }

    /** Draws a pattern through the given cells (row, column) on the pattern view. */
    private void draw(int... cells) {
        PatternView pattern = settings.findViewById(R.id.activity_settings_parrern_view);
        // A 3x3 grid: the pair (row, column) goes to ((column + 0.5) * cell, (row + 0.5) * cell).
        // With width 300, (1, 2) becomes x 250, y 150.
        float cell = pattern.getWidth() / 3f;
        long now = SystemClock.uptimeMillis();
        for (int i = 0; i < cells.length; i += 2) {
            // The first pair is DOWN and the last is UP, with MOVE in between. A single pair would
            // send only DOWN.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == cells.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            pattern.dispatchTouchEvent(MotionEvent.obtain(now, now + i, action, (cells[i + 1] + 0.5f) * cell, (cells[i] + 0.5f) * cell, 0));
        }
        host.run(200);
    }

    private boolean unlocked() {
        return settings.findViewById(R.id.activity_settings_main_layout).getVisibility() == View.VISIBLE;
    }

    private void unlock() {
        // Cells (0,0), (0,1), (0,2), (1,2), (2,2): the top row left to right, then down the right
        // column.
        draw(0, 0, 0, 1, 0, 2, 1, 2, 2, 2);
        assertTrue(unlocked());
    }

    @Test
    public void onlyTheTopRowAndRightColumnUnlock() {
        openSettings(true);
        // Stopping at (1,2) does not unlock and clears the drawn pattern, and an extra (1,1) fails
        // too. The top row drawn right to left followed by the right column does unlock. With a
        // status present, no ProgressDialog shows.
        draw(0, 0, 0, 1, 0, 2, 1, 2);
        assertFalse(unlocked());
        assertTrue(((PatternView) settings.findViewById(R.id.activity_settings_parrern_view)).getPattern().isEmpty());
        draw(0, 0, 0, 1, 0, 2, 1, 2, 1, 1);
        assertFalse(unlocked());
        draw(0, 2, 0, 1, 0, 0, 1, 2, 2, 2);
        assertTrue(unlocked());
        assertTrue(settings.getFragmentManager().findFragmentByTag("ProgressDialog") == null);
    }

    @Test
    public void unlockingBeforeAnyStatusWaitsWithProgressAndNoTemperatures() {
        // With devicepass changed no status arrives, so unlocking shows the ProgressDialog
        // fragment and a single no-data text in place of temperatures.
        AppHost.cloud.set("devicepass", new JsonPrimitive("changed"));
        openSettings(false);
        unlock();
        assertNotNull(settings.getFragmentManager().findFragmentByTag("ProgressDialog"));
        LinearLayout holder = settings.findViewById(R.id.activity_settings_temperature_holder);
        assertEquals(1, holder.getChildCount());
        assertEquals(string(R.string.no_temperature_sensor_data_found), ((TextView) holder.getChildAt(0)).getText().toString());
    }

    @Test
    public void temperatureRowsFollowTheStatus() {
        openSettings(true);
        // After 2500 ms the holder has three children; the test reads child 1 (sensor 2 at 41.0)
        // and child 2 (the tap sensor at 22.5).
        host.run(2500);
        LinearLayout holder = settings.findViewById(R.id.activity_settings_temperature_holder);
        assertEquals(3, holder.getChildCount());
        assertEquals(string(R.string.temperature_sensor_text, 2, "41.0"), ((TextView) holder.getChildAt(1)).getText().toString());
        assertEquals(string(R.string.tap_temperature_sensor_text, "22.5"), ((TextView) holder.getChildAt(2)).getText().toString());
    }

    private void click(String methodName) throws Exception {
        // Calls the public handler taking a View, with a null view, then runs 300 ms. A missing or
        // non-public handler fails with NoSuchMethodException.
        SettingsActivity.class.getMethod(methodName, View.class).invoke(settings, (View) null);
        host.run(300);
    }

    @Test
    public void contactPhoneIsStoredAndAnEmptyEntryCancels() throws Exception {
        openSettings(true);
        unlock();
        click("setContactPhoneNumberClicked");
        // An empty entry keeps the stored number unchanged.
        host.typeInDialog(0, "");
        host.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("555-0100", prefs().getString("contact_phone_number", null));
        click("setContactPhoneNumberClicked");
        host.typeInDialog(0, "555-0177");
        host.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(host.visibleTexts().contains(string(R.string.contact_phone_number_confirmation, "555-0177")));
        // after process death the system restores the open dialog without its listener: OK changes nothing
        click("setContactPhoneNumberClicked");
        // The top controller is taken out of host.activities, paused, saved into the bundle,
        // stopped and destroyed. A new SettingsActivity is then built from that bundle and pushed,
        // so host.top and typeInDialog reach the restored screen.
        ActivityController<? extends Activity> killed = host.activities.remove(host.activities.size() - 1);
        Bundle saved = new Bundle();
        killed.pause().saveInstanceState(saved).stop().destroy();
        ActivityController<SettingsActivity> restored = Robolectric.buildActivity(SettingsActivity.class).setup(saved);
        host.activities.add(restored);
        host.typeInDialog(0, "555-0199");
        host.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("555-0177", prefs().getString("contact_phone_number", null));
        // Finishing settings returns to the main screen, whose phone text must show the number
        // stored in prefs.
        restored.get().finish();
        host.run(300);
        assertEquals("555-0177", ((TextView) host.top().findViewById(R.id.activity_main_phone_number)).getText().toString());
    }

    @Test
    public void eachBoilerSettingIsSentClampedAndConfirmed() throws Exception {
        openSettings(true);
        unlock();
        click("setSensorsDepthClick");
        // Three fields: 300 is held at 255, 12 is kept, and the empty third field is dropped, so
        // liters becomes [255,12].
        host.typeInDialog(0, "300");
        host.typeInDialog(1, "12");
        host.typeInDialog(2, "");
        host.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(host.waitForText(string(R.string.liters_confirmation, "255, 12"), 8000));
        assertEquals("[255,12]", AppHost.cloud.status().get("liters").toString());

        // Each entry holds the handler name, the text typed, the status key and the expected
        // stored value: 12 becomes 9, 300 becomes 255, 7 stays 7, and -5 becomes 0.
        String[][] entries = {{"setAlwaysOneShowerModeClicked", "12", "minshowers", "9"},
                {"setMaximumHeatingTemperatureClicked", "300", "maxtemperature", "255"},
                {"setDudTypeClicked", "7", "dudtype", "7"},
                {"setCompanyNumberClicked", "-5", "support", "0"}};
        int[] confirmations = {R.string.set_num_of_min_showers_mode_confirmation, R.string.max_temp_confirmation,
                R.string.dud_type_confirmation, R.string.support_company_confirmation};
        for (int i = 0; i < entries.length; i++) {
            click(entries[i][0]);
            // Each setting first gets "x" and OK; the asserted value comes from the valid entry
            // typed next.
            host.typeInDialog(0, "x");
            host.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
            click(entries[i][0]);
            host.typeInDialog(0, entries[i][1]);
            host.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
            // The minimum-showers confirmation takes the int 9, while the others take the expected
            // value as a string.
            String expected = i == 0 ? string(confirmations[i], 9) : string(confirmations[i], entries[i][3]);
            assertTrue(entries[i][0], host.waitForText(expected, 8000));
            assertEquals(entries[i][3], AppHost.cloud.status().get(entries[i][2]).getAsString());
        }

        click("setAntiFreezeModeClicked");
        // The anti-freeze dialog takes no text: OK sends antifreeze 1 and the negative button
        // sends 0, each with its own confirmation.
        host.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(host.waitForText(string(R.string.anti_freeze_mode_confirmation_on), 8000));
        assertEquals(1, AppHost.cloud.status().get("antifreeze").getAsInt());
        click("setAntiFreezeModeClicked");
        host.clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(host.waitForText(string(R.string.anti_freeze_mode_confirmation_off), 8000));
        assertEquals(0, AppHost.cloud.status().get("antifreeze").getAsInt());
    }

    @Test
    public void resetBoilerAndAppSendsAnEmptyScheduleThenReturnsToSetup() throws Exception {
        openSettings(true);
        unlock();
        click("resetDudAndAppClicked");
        // Confirming the reset returns to ConnectionActivity with its key input. The cloud holds
        // one slot with 0 showers, and KEY is gone from prefs.
        host.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(host.runUntil(() -> host.top() instanceof ConnectionActivity, 8000));
        assertEquals(1, AppHost.cloud.status().getAsJsonArray("schedule").size());
        assertEquals(0, AppHost.cloud.status().getAsJsonArray("schedule").get(0).getAsJsonObject().get("showers").getAsInt());
        assertFalse(prefs().contains("KEY"));
        assertNotNull(host.top().findViewById(R.id.activity_setup_input_key));
    }

    @Test
    public void languagesRelaunchTheScreen() throws Exception {
        openSettings(true);
        // the first run starts in Hebrew
        assertEquals("he", LocaleHelper.getLocale(settings));
        for (String language : Arrays.asList("ar", "en")) {
            click("changeLanguageClicked");
            ShadowAlertDialog dialog = org.robolectric.Shadows.shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog());
            // Item 0 is English and item 2 is Arabic. Choosing one finishes this settings instance
            // and opens a new one in that locale, which starts locked and so is unlocked again.
            dialog.clickOnItem(language.equals("en") ? 0 : 2);
            host.run(500);
            assertTrue(settings.isFinishing());
            settings = (SettingsActivity) host.top();
            assertEquals(language, LocaleHelper.getLocale(settings));
            unlock();
            assertTrue(host.visibleTexts().contains(language.equals("en") ? "Language" : "اللغة"));
        }
        // back on the main screen, the next shower's day reads in English too
        settings.finish();
        host.run(300);
        // The text must start with a capital letter followed by lowercase letters and a space, as
        // an English day name does.
        assertTrue(host.runUntil(() -> ((TextView) host.top().findViewById(R.id.schedule_row_time)).getText().toString().matches("[A-Z][a-z]+ .*"), 5000));
    }
}
