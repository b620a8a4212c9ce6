/*
 * Smoke test that opens each screen through the host in turn and asserts that each listed view id
 * is found in it. The opened screens stack on top of the first launched one.
 */
package com.bratedex.wireboiler;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends HostedTest {

    /**
     * The resource entry name is the failure message, so a missing view is reported by its id
     * name.
     */
    private static void assertViews(Activity activity, int... ids) {
        for (int id : ids) {
            assertNotNull(activity.getResources().getResourceEntryName(id), activity.findViewById(id));
        }
    }

    @Test
    public void everyScreenOpensWithItsViews() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof Application);
        // This class never calls AppHost.setUp, so the first launch stops at ConnectionActivity
        // with its key and password inputs.
        Activity setup = host.launch();
        assertTrue(setup instanceof ConnectionActivity);
        assertViews(setup, R.id.activity_setup_main_screen, R.id.activity_setup_input_key,
                R.id.activity_setup_input_password, R.id.activity_setup_input_ok, R.id.activity_connection_toolbar);

        // Every screen is opened with the setup screen as the intent's context, whatever is on
        // top.
        Activity chooseWifi = host.open(new Intent(setup, ChooseWifiActivity.class));
        assertViews(chooseWifi, R.id.activity_connection_choose_wifi_ad_hoc_connect, R.id.activity_choose_wifi_wifi_recycler_view,
                R.id.activity_choose_wifi_spinner, R.id.activity_connection_choose_wifi_toolbar);

        Activity main = host.open(new Intent(setup, MainActivity.class));
        assertViews(main, R.id.activity_main_main_layout, R.id.activity_main_showers_counter, R.id.activity_main_time,
                R.id.activity_main_not_connected_text_view, R.id.activity_connection_toolbar, R.id.activity_main_error_holder,
                R.id.activity_main_background_holder, R.id.activity_main_slider, R.id.activity_main_slider_legend,
                R.id.activity_main_errors_button, R.id.activity_main_description_text_view, R.id.activity_main_wifi_indicator,
                R.id.activity_main_one_shower_mode, R.id.activity_main_warning_fab, R.id.activity_main_errors_button_minimized,
                R.id.activity_main_next_schedule, R.id.activity_main_schedule_fab, R.id.activity_main_errors_recycler_view,
                R.id.activity_main_phone_number);

        Activity schedule = host.open(new Intent(setup, ScheduleActivity.class));
        assertViews(schedule, R.id.activity_schedule_schedule_recycler_view, R.id.activity_schedule_new_fab);

        Activity settings = host.open(new Intent(setup, SettingsActivity.class));
        assertViews(settings, R.id.activity_settings_main_layout, R.id.activity_settings_parrern_view,
                R.id.activity_settings_temperature_holder);
        // The final 500 ms run lets work started by the screens run before endHost shuts the host
        // down.
        host.run(500);
    }
}
