/*
 * Robolectric tests that drive MainActivity through AppHost and check both what the screen shows
 * and which values reach AppHost.cloud's status. Most tests call openMain, which launches the app
 * and waits until the main screen is on top and BoilerState reports the schedule loaded. Touch
 * helpers such as slide act on views, and host.run advances time so that sends and refreshes can
 * complete. Results are read either from view texts or from status keys such as vacation, manual,
 * minshowers and timeofweek. Some tests change cloud values before opening, to reach other
 * branches.
 */
package com.bratedex.wireboiler;

import static com.bratedex.wireboiler.AppHost.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bratedex.wireboiler.model.BoilerState;
import com.bratedex.wireboiler.model.Schedule;
import com.bratedex.wireboiler.views.Slider;
import com.google.gson.JsonNull;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends HostedTest {
    /**
     * Set only by openMain; scheduleButtonWaitsForTheSchedule skips openMain and reaches the
     * screen through host.top() instead.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // JUnit runs the inherited startHost before this subclass @Before, so the host already
        // exists when AppHost.setUp receives HOME_SSID.
        AppHost.setUp(AppHost.HOME_SSID);
        // Sharing is allowed by default so that the share menu item exists;
        // noShareWithoutPermissionAndNonNumbersCancel overwrites this with false before opening
        // the screen.
        AppHost.prefs().edit().putBoolean("allow_share", true).apply();
    }

    private void openMain() {
        host.launch();
        // Both conditions must hold within 8000 ms, so later checks of the next-schedule row and
        // the status texts read loaded data.
        assertTrue(host.runUntil(() -> host.top() instanceof MainActivity && BoilerState.getInstance().isScheduleLoaded(), 8000));
        main = (MainActivity) host.top();
        // The extra 500 ms lets updates that follow the load land before any assertion reads the
        // views.
        host.run(500);
    }

    private String text(int id) {
        // Casts to TextView, so an id of another view type fails with ClassCastException and a
        // missing id fails with NullPointerException.
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private Slider slider() {
        return main.findViewById(R.id.activity_main_slider);
    }

    /** A finger put down at x on the slider and lifted there. */
    private void slide(float x) {
        // DOWN and UP are sent at the same x and at y 10, 50 ms apart. The tests use x 0 for the
        // left end, width/2 for the middle and width for the right end. The 1000 ms run gives the
        // slider time to react before the caller checks anything.
        long now = SystemClock.uptimeMillis();
        slider().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 10, 0));
        slider().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, 10, 0));
        host.run(1000);
    }

    @Test
    public void liveStatusShowsTheBoiler() {
        openMain();
        assertEquals("3.5", text(R.id.activity_main_showers_counter));
        // In the initial status the slider sits at state 2, the right end with the on drawable;
        // sliding to x 0 gives state 1.
        assertEquals(R.drawable.on, shadowOf(slider().knob.getDrawable()).getCreatedFromResId());
        assertEquals(2, slider().getState());
        assertEquals(AppHost.HOME_SSID, text(R.id.activity_main_wifi_indicator));
        // The minimum-showers line starts at 1, the same value that the cloud's minshowers still
        // holds in noShareWithoutPermissionAndNonNumbersCancel.
        assertEquals(string(R.string.set_num_of_min_showers_mode_confirmation, 1), text(R.id.activity_main_one_shower_mode));
        assertEquals(View.VISIBLE, main.findViewById(R.id.activity_main_one_shower_mode).getVisibility());
        assertNotNull(text(R.id.activity_main_time));
        TextView next = main.findViewById(R.id.schedule_row_num_of_showers);
        assertEquals(View.VISIBLE, next.getVisibility());

        // A network named BOILER- plus KEY switches the indicator to dud_is_connected, and no
        // network switches it to the cellular text. Each switch gets 2500 ms to show.
        host.connectTo("BOILER-" + AppHost.KEY);
        host.run(2500);
        assertEquals(string(R.string.dud_is_connected), text(R.id.activity_main_wifi_indicator));
        host.connectTo(null);
        host.run(2500);
        assertEquals(string(R.string.connected_over_cellular_network), text(R.id.activity_main_wifi_indicator));
    }

    @Test
    public void sliderSendsVacationAutoAndManualShowers() {
        openMain();
        slide(0);
        assertEquals(1, slider().getState());
        // The left end sends vacation 1; the middle, when coming from vacation, sends vacation 0.
        assertTrue(host.runUntil(() -> AppHost.cloud.status().get("vacation").getAsInt() == 1, 8000));

        slide(slider().getWidth() / 2f);
        assertTrue(host.runUntil(() -> AppHost.cloud.status().get("vacation").getAsInt() == 0, 8000));

        slide(slider().getWidth());
        // The right end sends nothing yet: it opens a number-picker dialog that starts at 2.
        View picker = ShadowDialog.getLatestDialog().findViewById(R.id.number_picker);
        assertEquals("2", ((TextView) picker).getText().toString());
        long now = SystemClock.uptimeMillis();
        // Dragging up from y 100 to y 10 raises the picker by one, from 2 to 3, which the manual
        // == 3 check confirms after OK.
        picker.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 100, 0));
        picker.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        host.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(host.runUntil(() -> AppHost.cloud.status().get("manual").getAsInt() == 3, 8000));
        host.run(1000);
        assertEquals(string(R.string.dud_on_description, 3), text(R.id.activity_main_description_text_view));

        // from "on", the middle sends manual 0
        slide(slider().getWidth() / 2f);
        assertTrue(host.runUntil(() -> AppHost.cloud.status().get("manual").getAsInt() == 0, 8000));
    }

    @Test
    public void sliderReturnsOnCancelAndOnTimeout() {
        openMain();
        slide(slider().getWidth());
        // Cancelling the picker leaves the slider at state 2 and sends nothing.
        host.clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, slider().getState());

        // the cloud stops answering; a status already on its way would still end the wait
        AppHost.cloud.set("devicepass", new JsonPrimitive("changed"));
        host.run(1000);
        slide(0);
        // The wait of more than 15 s outlasts the slider's wait for an answer. The slider goes
        // back to 2 instead of staying at the left end's state 1, and a connection_error toast
        // appears.
        host.run(15500);
        assertEquals(string(R.string.connection_error), ShadowToast.getTextOfLatestToast());
        assertEquals(2, slider().getState());
    }

    @Test
    public void errorsShowMinimiseRestoreAndCallSupport() {
        openMain();
        // The initial status carries two errors, leaking and limescale, plus a support phone
        // number, so the error holder is visible from the start.
        assertEquals(View.VISIBLE, main.findViewById(R.id.activity_main_error_holder).getVisibility());
        assertTrue(host.visibleTexts().containsAll(Arrays.asList(string(R.string.error_leaking), string(R.string.error_limescale))));
        assertEquals("555-0100", text(R.id.activity_main_phone_number));

        // Minimising makes the holder INVISIBLE (not GONE) and shows the warning fab; clicking the
        // fab brings the holder back.
        host.tap(main.findViewById(R.id.activity_main_errors_button_minimized));
        assertEquals(View.INVISIBLE, main.findViewById(R.id.activity_main_error_holder).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.activity_main_warning_fab).getVisibility());
        main.findViewById(R.id.activity_main_warning_fab).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.activity_main_error_holder).getVisibility());

        // With no activity resolving ACTION_DIAL, the call button only shows the cannot_make_calls
        // toast.
        host.tap(main.findViewById(R.id.activity_main_errors_button));
        assertEquals(string(R.string.cannot_make_calls), ShadowToast.getTextOfLatestToast());
        Intent dial = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:555-0100"));
        ResolveInfo dialer = new ResolveInfo();
        dialer.activityInfo = new android.content.pm.ActivityInfo();
        dialer.activityInfo.packageName = "dialer";
        dialer.activityInfo.name = "Dialer";
        // After a ResolveInfo is registered for this exact dial intent, the next tap sends an
        // intent, recorded last in host.externalIntents, whose tel: data matches.
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(dial, dialer);
        host.tap(main.findViewById(R.id.activity_main_errors_button));
        assertEquals(dial.getData(), host.externalIntents.get(host.externalIntents.size() - 1).getData());

        // Clearing both error flags in the cloud must, through later status updates, hide both the
        // holder and the fab within 6000 ms.
        AppHost.cloud.set("err_leak", new JsonPrimitive(0));
        AppHost.cloud.set("err_lime", new JsonPrimitive(0));
        assertTrue(host.runUntil(() -> main.findViewById(R.id.activity_main_error_holder).getVisibility() == View.INVISIBLE, 6000));
        assertEquals(View.INVISIBLE, main.findViewById(R.id.activity_main_warning_fab).getVisibility());
    }

    @Test
    public void boilerClockOffByAnHourIsSetFromThePhone() {
        // A clock offset of 3600 s makes the app show the time_not_synced_title dialog; OK sends
        // the phone's time as timeofweek.
        AppHost.cloud.set("clockoffsetseconds", new JsonPrimitive(3600));
        // the boiler's week starts on Sunday also where the phone's week starts on Monday
        Locale.setDefault(Locale.UK);
        openMain();
        host.run(1000);
        assertTrue(host.visibleTexts().contains(string(R.string.time_not_synced_title)));
        host.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // The 60 s tolerance absorbs the time between the send and this comparison.
        assertTrue(host.runUntil(() -> Math.abs(AppHost.cloud.status().get("timeofweek").getAsLong() - secondsOfWeekNow()) < 60, 8000));
    }

    /**
     * Counts seconds from Sunday 00:00:00. Calendar numbers Sunday as 1 in every locale, so the UK
     * setting does not shift it. Example: Tuesday 08:30:15 gives 2*86400 + 8*3600 + 30*60 + 15 =
     * 203415. The largest value is 604799.
     */
    private static long secondsOfWeekNow() {
        Calendar now = new GregorianCalendar();
        return (now.get(Calendar.DAY_OF_WEEK) - 1) * 86400L + now.get(Calendar.HOUR_OF_DAY) * 3600L
                + now.get(Calendar.MINUTE) * 60L + now.get(Calendar.SECOND);
    }

    @Test
    public void menuOpensSettingsSetsMinimumShowersAndShares() {
        openMain();
        // The settings item opens SettingsActivity on top; finishing it returns to the main screen
        // for the next menu item.
        shadowOf(main).clickMenuItem(R.id.action_settings);
        host.run(200);
        assertTrue(host.top() instanceof SettingsActivity);
        host.top().finish();
        host.run(200);

        shadowOf(main).clickMenuItem(R.id.action_min_shower);
        host.run(200);
        // Typing 12 ends at 9, both in the confirmation text and in minshowers, so values above 9
        // are held at 9.
        host.typeInDialog(0, "12");
        host.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(host.waitForText(string(R.string.set_num_of_min_showers_mode_confirmation, 9), 8000));
        assertEquals(9, AppHost.cloud.status().get("minshowers").getAsInt());

        Toolbar toolbar = main.findViewById(R.id.activity_connection_toolbar);
        // The share item is present because setUp allowed sharing.
        assertNotNull(toolbar.getMenu().findItem(R.id.action_share));
        shadowOf(main).clickMenuItem(R.id.action_share);
        host.run(100);
        String share = host.externalIntents.get(host.externalIntents.size() - 1).getStringExtra(Intent.EXTRA_TEXT);
        // The shared text is the share string followed directly by the link, so cutting that
        // prefix off leaves the link.
        String link = share.substring(string(R.string.share).length());

        // the link sets up another phone
        AppHost.prefs().edit().clear().apply();
        host.open(new Intent(Intent.ACTION_VIEW, Uri.parse(link), main, ConnectionActivity.class));
        host.run(500);
        assertEquals(AppHost.HOME_SSID, AppHost.prefs().getString("home_wifi", null));
        assertEquals(AppHost.KEY, new com.bratedex.wireboiler.util.StringCipher(AppHost.prefs().getString("KEY", "")).decrypt());
    }

    @Test
    public void noShareWithoutPermissionAndNonNumbersCancel() {
        AppHost.prefs().edit().putBoolean("allow_share", false).apply();
        openMain();
        Toolbar toolbar = main.findViewById(R.id.activity_connection_toolbar);
        assertNotNull(toolbar.getMenu().findItem(R.id.action_min_shower));
        // With sharing not allowed, the share item is absent while the minimum-showers item stays.
        assertNull(toolbar.getMenu().findItem(R.id.action_share));

        shadowOf(main).clickMenuItem(R.id.action_min_shower);
        host.run(200);
        // A non-number confirmed with OK sends nothing, so minshowers keeps its initial 1.
        host.typeInDialog(0, "many");
        host.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, AppHost.cloud.status().get("minshowers").getAsInt());
    }

    @Test
    public void scheduleButtonWaitsForTheSchedule() {
        // With no schedule in the cloud a status still arrives, so the wait is only for hasStatus
        // and not for isScheduleLoaded.
        AppHost.cloud.set("schedule", JsonNull.INSTANCE);
        host.launch();
        assertTrue(host.runUntil(() -> host.top() instanceof MainActivity && BoilerState.getInstance().hasStatus(), 8000));
        // A click before the schedule exists keeps MainActivity on top. Once the cloud gets a
        // schedule, ScheduleActivity opens with no second click. After that, a click opens it
        // within 200 ms.
        host.top().findViewById(R.id.activity_main_schedule_fab).performClick();
        host.run(1000);
        assertTrue(host.top() instanceof MainActivity);
        AppHost.cloud.set("schedule", new JsonParser().parse("[{\"time\":100,\"showers\":1}]"));
        assertTrue(host.runUntil(() -> host.top() instanceof ScheduleActivity, 8000));
        host.top().finish();
        host.run(200);
        host.top().findViewById(R.id.activity_main_schedule_fab).performClick();
        host.run(200);
        assertTrue(host.top() instanceof ScheduleActivity);
    }

    @Test
    public void nextScheduleIsTheNearestComingTime() {
        openMain();
        // The service is stopped first, so the rows checked below come from the direct
        // showNextSchedule calls.
        host.stopService();
        Calendar now = new GregorianCalendar();
        int today = now.get(Calendar.DAY_OF_WEEK);
        // Wraps Saturday to Sunday: Saturday 7 gives 7 % 7 + 1 = 1, and Tuesday 3 gives 4.
        int tomorrow = today % 7 + 1;
        int hour = now.get(Calendar.HOUR_OF_DAY);
        Calendar earlier = new GregorianCalendar();
        earlier.add(Calendar.HOUR_OF_DAY, -1);
        Calendar later = new GregorianCalendar();
        later.add(Calendar.MINUTE, 30);
        // earlier today comes again only next week; tomorrow's loses to the one in half an hour
        main.showNextSchedule(Arrays.asList(new Schedule(earlier, 5, new ArrayList<>(Arrays.asList(today))),
                new Schedule(later, 4, new ArrayList<>(Arrays.asList(tomorrow, today)))));
        host.run(100);
        // The schedule half an hour ahead (4 showers) wins over the one that has already passed
        // today (5 showers).
        assertEquals("4", text(R.id.schedule_row_num_of_showers));
        main.showNextSchedule(new ArrayList<>());
        host.run(100);
        assertEquals(string(R.string.no_shower_scheduled), text(R.id.schedule_row_time));
        // An empty list shows no_shower_scheduled and hides the showers count as GONE, not
        // INVISIBLE.
        assertEquals(View.GONE, main.findViewById(R.id.schedule_row_num_of_showers).getVisibility());
    }
}
