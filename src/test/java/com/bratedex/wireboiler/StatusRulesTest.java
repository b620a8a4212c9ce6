/*
 * Checks how StatusNotifier applies boiler status JSON to the BoilerState singleton and reports
 * errors, and when ErrorAdapter signals changes. setUp starts AppHost before fetching the two
 * singletons and registers the test itself as a listener. From then on, onErrors keeps the last
 * error list and onErrorsCleared counts clears. status() wraps a JSON fragment in a "status"
 * object and parses it with Gson into a StatusResponse before notifying, so each test feeds only
 * the fields it cares about.
 */
package com.bratedex.wireboiler;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;

import com.bratedex.wireboiler.adapter.ErrorAdapter;
import com.bratedex.wireboiler.model.BoilerState;
import com.bratedex.wireboiler.model.Schedule;
import com.bratedex.wireboiler.model.StatusResponse;
import com.bratedex.wireboiler.util.StatusNotifier;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StatusRulesTest implements StatusNotifier.StatusListener {
    private BoilerState state;
    private StatusNotifier notifier;
    private List<Integer> lastErrors;
    private int cleared;

    @Before
    public void setUp() throws Exception {
        AppHost.start();
        state = BoilerState.getInstance();
        notifier = StatusNotifier.getInstance(RuntimeEnvironment.getApplication());
        notifier.addListener(this);
    }

    /**
     * For example, status("{\"heating\":1}") parses {"status":{"heating":1}}.
     */
    private void status(String json) {
        notifier.notifyStatus(new Gson().fromJson("{\"status\":" + json + "}", StatusResponse.class));
    }

    @Test
    public void applyStatusKeepsWhatANullLeavesAndSetsFlagsOnlyForOne() {
        // Flags are set only by the value 1: err_leak 1 sets leaking, while err_freeze 2 leaves
        // freezing off.
        status("{\"showers\":2.5,\"minshowers\":3,\"heating\":1,\"err_leak\":1,\"err_freeze\":2,\"antifreeze\":1,\"liters\":[5],\"temperatures\":[40.0]}");
        assertEquals(1, state.getWorkingState());
        assertTrue(state.isLeaking());
        assertFalse(state.isFreezing());
        assertTrue(state.isAntifreeze());
        List<Integer> shownLiters = state.getLiters();
        // Fields missing from this status keep their earlier values, and an empty temperatures
        // array keeps the earlier reading of 40. With manual 2 and heating 0, the working state
        // reads 2.
        status("{\"manual\":2,\"heating\":0,\"temperatures\":[]}");
        assertEquals(2.5f, state.getAvailableShowers(), 0);
        assertEquals(3, state.getMinShowers());
        assertTrue(state.isLeaking());
        assertEquals(2, state.getWorkingState());
        assertArrayEquals(new float[]{40f}, state.getTemperatures(), 0);
        // liters alone are emptied by a status without them
        assertTrue(state.getLiters().isEmpty());
        // while the liters already read (the liters dialog's fields) stay as they were
        assertEquals(Arrays.asList(5), shownLiters);
    }

    @Test
    public void scheduleIsBuiltOnceMergingSameTimeAndShowers() {
        // Monday and Wednesday 06:30 with 2 showers, Monday 06:30 with 3, a zero-shower slot
        status("{\"schedule\":[{\"time\":1830,\"showers\":2},{\"time\":4710,\"showers\":2},{\"time\":1830,\"showers\":3},{\"time\":60,\"showers\":0}]}");
        List<Schedule> schedules = state.getSchedules();
        assertEquals(2, schedules.size());
        assertEquals(Arrays.asList(Calendar.MONDAY, Calendar.WEDNESDAY), schedules.get(0).getDays());
        assertEquals(6, schedules.get(0).getCalendar().get(Calendar.HOUR_OF_DAY));
        assertEquals(30, schedules.get(0).getCalendar().get(Calendar.MINUTE));
        assertEquals(3, schedules.get(1).getShowers());
        // A later schedule status does not rebuild the list, which still holds two schedules.
        status("{\"schedule\":[{\"time\":100,\"showers\":1}]}");
        assertEquals(2, state.getSchedules().size());
    }

    @Test
    public void errorsComeInOrderFromThisStatusAndClear() {
        // All five errors are reported in a fixed order (leak, freeze, temperature, heating,
        // limescale) whatever their order in the JSON, and no clear is signalled.
        status("{\"err_lime\":1,\"err_heat\":1,\"err_temp\":1,\"err_freeze\":1,\"err_leak\":1}");
        assertEquals(0, cleared);
        assertEquals(Arrays.asList(R.string.error_leaking, R.string.error_freezing, R.string.error_temperature_sensor_failed,
                R.string.error_heating_failure, R.string.error_limescale), lastErrors);
        // Once every error is zero, onErrorsCleared fires exactly once.
        status("{\"err_lime\":0,\"err_heat\":0,\"err_temp\":0,\"err_freeze\":0,\"err_leak\":0}");
        assertEquals(1, cleared);
    }

    @Test
    public void errorAdapterRedrawsOnlyWhenTheErrorsChange() {
        ErrorAdapter adapter = new ErrorAdapter();
        final int[] changes = {0};
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                changes[0]++;
            }
        });
        // The second call passes a different list with equal contents and must not notify, so one
        // change is counted. Both later calls change the contents, which brings the count to
        // three.
        adapter.setErrors(Arrays.asList(R.string.error_leaking));
        adapter.setErrors(new ArrayList<>(Arrays.asList(R.string.error_leaking)));
        assertEquals(1, changes[0]);
        adapter.setErrors(Arrays.asList(R.string.error_freezing));
        adapter.setErrors(Arrays.asList(R.string.error_freezing, R.string.error_leaking));
        assertEquals(3, changes[0]);
        assertEquals(2, adapter.getItemCount());
    }

    @Override
    public void onParamsResult(APIManager.SetParamsBody params) {
    }

    @Override
    public void onStatus(StatusResponse status) {
    }

    @Override
    public void onErrors(List<Integer> errors) {
        lastErrors = errors;
    }

    @Override
    public void onErrorsCleared() {
        cleared++;
    }
}
