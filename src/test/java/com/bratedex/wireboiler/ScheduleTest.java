/*
 * Robolectric tests of the schedule screen and its parts. openSchedule launches the app, waits for
 * the main screen and the loaded schedule, then clicks the schedule fab. Rows are read from the
 * RecyclerView's child views by index. cloudSchedule turns the cloud's schedule array into
 * "time:showers" strings, so whole sent schedules can be compared as lists. Add and edit dialogs
 * are searched with inDialog, and the last two tests build WeekdayPicker and ScheduleAdapter
 * directly without opening any screen.
 */
package com.bratedex.wireboiler;

import static com.bratedex.wireboiler.AppHost.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import com.bratedex.wireboiler.adapter.ScheduleAdapter;
import com.bratedex.wireboiler.model.BoilerState;
import com.bratedex.wireboiler.model.Schedule;
import com.bratedex.wireboiler.views.WeekdayPicker;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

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
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ScheduleTest extends HostedTest {

    @Before
    public void setUp() throws Exception {
        // Runs after the inherited startHost, so the host exists when AppHost.setUp receives
        // HOME_SSID.
        AppHost.setUp(AppHost.HOME_SSID);
    }

    private void openSchedule() {
        host.launch();
        assertTrue(host.runUntil(() -> host.top() instanceof MainActivity && BoilerState.getInstance().isScheduleLoaded(), 8000));
        host.top().findViewById(R.id.activity_main_schedule_fab).performClick();
        host.run(500);
        assertTrue(host.top() instanceof ScheduleActivity);
    }

    private ViewGroup row(int index) {
        RecyclerView list = host.top().findViewById(R.id.activity_schedule_schedule_recycler_view);
        // getChildAt counts views attached to the list, not adapter positions.
        return (ViewGroup) list.getChildAt(index);
    }

    private int rows() {
        return ((RecyclerView) host.top().findViewById(R.id.activity_schedule_schedule_recycler_view)).getChildCount();
    }

    private static String rowText(ViewGroup row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** What the stand-in holds, as minute of week to showers. */
    private static List<String> cloudSchedule() {
        List<String> slots = new ArrayList<>();
        for (JsonElement slot : AppHost.cloud.status().getAsJsonArray("schedule")) {
            // Minutes count from Sunday 00:00. Example: 1830 is 1440 + 390, Monday 06:30, and 7260
            // is 5*1440 + 60, Friday 01:00. A row with two days becomes two slots.
            slots.add(slot.getAsJsonObject().get("time").getAsInt() + ":" + slot.getAsJsonObject().get("showers").getAsInt());
        }
        return slots;
    }

    private static String dayName(int day) {
        Calendar calendar = new GregorianCalendar();
        // Setting only DAY_OF_WEEK on today's calendar picks that weekday, and the app's own
        // TimeFormatter formats it, so expected names follow the current locale.
        calendar.set(Calendar.DAY_OF_WEEK, day);
        return com.bratedex.wireboiler.util.TimeFormatter.formatDayName(calendar);
    }

    @Test
    public void listsTheBoilersSchedule() {
        openSchedule();
        assertEquals(2, rows());
        // Row 0 joins its days with ", " (Monday and Wednesday at 06:30, 2 showers), and row 1 has
        // Friday alone.
        assertEquals(dayName(Calendar.MONDAY) + ", " + dayName(Calendar.WEDNESDAY), rowText(row(0), R.id.schedule_activity_row_days));
        assertEquals("2", rowText(row(0), R.id.schedule_activity_row_num_of_showers));
        assertEquals("06:30", rowText(row(0), R.id.schedule_activity_row_time));
        assertEquals(dayName(Calendar.FRIDAY), rowText(row(1), R.id.schedule_activity_row_days));
    }

    private Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void addWithTodayPreselectedAndRefuseWithoutADay() {
        openSchedule();
        host.top().findViewById(R.id.activity_schedule_new_fab).performClick();
        host.run(200);
        WeekdayPicker weekdays = inDialog(WeekdayPicker.class);
        int today = new GregorianCalendar().get(Calendar.DAY_OF_WEEK);
        // A new entry starts with today alone selected.
        assertEquals(Arrays.asList(today), weekdays.getSelectedDays());
        TimePicker time = inDialog(TimePicker.class);
        time.setHour(21);
        time.setMinute(15);
        View picker = dialog().findViewById(R.id.number_picker);
        long now = SystemClock.uptimeMillis();
        // Dragging up from y 100 to y 10 moves the picker by one, ending at the 2 showers that the
        // cloud check expects.
        picker.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 100, 0));
        picker.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        host.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // The row is added locally at once, before the cloud has the new slot.
        assertEquals(3, rows());
        // Example: on Thursday (5), 4*1440 + 21*60 + 15 = 5760 + 1275 = 7035.
        int minuteOfWeek = (today - 1) * 1440 + 21 * 60 + 15;
        assertTrue(host.runUntil(() -> cloudSchedule().contains(minuteOfWeek + ":2"), 8000));
        // One selected day adds one slot to the three existing ones.
        assertEquals(4, cloudSchedule().size());

        host.top().findViewById(R.id.activity_schedule_new_fab).performClick();
        host.run(200);
        weekdays = inDialog(WeekdayPicker.class);
        // With every day cleared, OK shows no_day_selected and adds no row.
        weekdays.setDays(new ArrayList<>());
        host.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(string(R.string.no_day_selected), ShadowToast.getTextOfLatestToast());
        assertEquals(3, rows());
    }

    @Test
    public void editAndDeleteSendTheWholeSchedule() {
        openSchedule();
        row(1).findViewById(R.id.schedule_activity_row_edit).performClick();
        host.run(200);
        WeekdayPicker weekdays = inDialog(WeekdayPicker.class);
        // The edit dialog starts with the row's own days. Adding Saturday resends the whole
        // schedule with 8700:3, Saturday 01:00, and keeps the time and the showers.
        assertEquals(Arrays.asList(Calendar.FRIDAY), weekdays.getSelectedDays());
        weekdays.setDays(Arrays.asList(Calendar.FRIDAY, Calendar.SATURDAY));
        host.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(host.runUntil(() -> cloudSchedule().equals(Arrays.asList("1830:2", "4710:2", "7260:3", "8700:3")), 8000));
        assertEquals(dayName(Calendar.FRIDAY) + ", " + dayName(Calendar.SATURDAY), rowText(row(1), R.id.schedule_activity_row_days));

        // Deleting asks for confirmation first. OK removes the row locally and resends the
        // schedule without both Monday and Wednesday slots.
        row(0).findViewById(R.id.schedule_activity_row_trash).performClick();
        host.run(200);
        assertTrue(host.visibleTexts().contains(string(R.string.delete_confirmation_message)));
        host.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, rows());
        assertTrue(host.runUntil(() -> cloudSchedule().equals(Arrays.asList("7260:3", "8700:3")), 8000));
    }

    /** The first view of the given class in the dialog on top. */
    private <T extends View> T inDialog(Class<T> cls) {
        // Searches the latest dialog's decor view, so the dialog must already be showing.
        return find(dialog().getWindow().getDecorView(), cls);
    }

    /**
     * Depth-first and pre-order: the view itself is tested before its children, and the first
     * match wins. The loop condition checks for ViewGroup, so leaves are skipped, and null comes
     * back when nothing matches.
     */
    private static <T extends View> T find(View view, Class<T> cls) {
        if (cls.isInstance(view)) return cls.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), cls);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void weekdayPickerSelectsByClickAndRunsRightToLeftInHebrew() {
        // Built on the application context, outside any screen.
        WeekdayPicker picker = new WeekdayPicker(RuntimeEnvironment.getApplication());
        picker.setDays(Arrays.asList(Calendar.MONDAY, Calendar.MONDAY, Calendar.THURSDAY));
        // The duplicate Monday collapses while the order is kept, and a null list leaves the
        // selection unchanged.
        assertEquals(Arrays.asList(Calendar.MONDAY, Calendar.THURSDAY), picker.getSelectedDays());
        picker.setDays(null);
        assertEquals(Arrays.asList(Calendar.MONDAY, Calendar.THURSDAY), picker.getSelectedDays());
        // the first button is Saturday's letter in Hebrew, Sunday's in English
        assertEquals("ש", ((TextView) picker.getChildAt(1)).getText().toString());
        com.bratedex.wireboiler.util.LocaleHelper.updateLocale(RuntimeEnvironment.getApplication(), "en");
        // After switching to English and reinitialising TimeFormatter's formats, a newly built
        // picker shows the English letter in the same place.
        com.bratedex.wireboiler.util.TimeFormatter.initFormats();
        assertEquals("S", ((TextView) new WeekdayPicker(RuntimeEnvironment.getApplication()).getChildAt(1)).getText().toString());
    }

    @Test
    public void adapterSortsDaysFromTheLocalesFirstDay() {
        // The UK week starts on Monday. setSchedules reorders the schedule's own day list in
        // place: Wednesday, Sunday, Monday becomes Monday, Wednesday, Sunday. No context is passed
        // to the adapter.
        Locale.setDefault(Locale.UK);
        Schedule schedule = new Schedule(new GregorianCalendar(), 1, new ArrayList<>(Arrays.asList(Calendar.WEDNESDAY, Calendar.SUNDAY, Calendar.MONDAY)));
        new ScheduleAdapter(null).setSchedules(new ArrayList<>(Arrays.asList(schedule)));
        assertEquals(Arrays.asList(Calendar.MONDAY, Calendar.WEDNESDAY, Calendar.SUNDAY), schedule.getDays());
    }
}
