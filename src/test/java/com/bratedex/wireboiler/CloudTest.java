/*
 * Calls the app's Communicator directly and checks both the cloud server's stored state and what
 * StatusNotifier hands back. The test registers itself as a StatusListener, collecting each status
 * and each setparams reply in arrival order. The static send methods only queue messages, and
 * sendQueued drains that queue on the test thread, so a request reaches the server only once it
 * runs.
 */
package com.bratedex.wireboiler;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Pair;

import com.bratedex.wireboiler.model.Schedule;
import com.bratedex.wireboiler.model.StatusResponse;
import com.bratedex.wireboiler.util.Communicator;
import com.bratedex.wireboiler.util.MessageQueue;
import com.bratedex.wireboiler.util.QueuedMessage;
import com.bratedex.wireboiler.util.StatusNotifier;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

/** The app's Communicator and APIManager against the cloud API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CloudTest extends HostedTest implements StatusNotifier.StatusListener {
    private Communicator communicator;
    /**
     * Filled by onStatus in arrival order; tests index it by how many statuses came before.
     */
    private final List<StatusResponse> statuses = new ArrayList<>();
    private final List<APIManager.SetParamsBody> replies = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        AppHost.setUp(AppHost.HOME_SSID);
        communicator = new Communicator(RuntimeEnvironment.getApplication());
        StatusNotifier.getInstance(RuntimeEnvironment.getApplication()).addListener(this);
    }

    /** Sends what the queue holds, as the app's DiscovererWorker does. */
    private void sendQueued() throws Exception {
        QueuedMessage message;
        // Loops until poll returns null, sending each message synchronously, so every request has
        // finished when it returns.
        while ((message = MessageQueue.poll()) != null) {
            communicator.sendMessage(message.getCode(), message.getValues());
        }
    }

    @Test
    public void statusAndSetParamsRoundTrip() throws Exception {
        Communicator.sendCode2();
        sendQueued();
        // 3.5 is the shower count in the server's stored state.
        assertEquals(3.5f, statuses.get(0).getStatus().getShowers(), 0);

        Communicator.sendCode9("4");
        sendQueued();
        // A setparams call produces both a reply and a fresh status, which is why the status at
        // index 1 follows it.
        assertEquals(Integer.valueOf(4), replies.get(0).getParams().getMinShowers());
        assertEquals(Integer.valueOf(4), statuses.get(1).getStatus().getMinShowers());
        assertEquals(4, AppHost.cloud.status().get("minshowers").getAsInt());
    }

    @Test
    public void wrongCredentialsGetNoStatusAndBackOffOnlyOnTheHomeNetwork() throws Exception {
        AppHost.prefs().edit().putString("PASSWORD", new com.bratedex.wireboiler.util.StringCipher("wrong").encrypt()).apply();
        // Off the home network a failed login starts no back-off; on it, the same failure does.
        host.connectTo(AppHost.OPEN_SSID);
        communicator.sendMessage(2, null);
        assertTrue(statuses.isEmpty());
        assertFalse(Communicator.isBackingOff());
        host.connectTo(AppHost.HOME_SSID);
        communicator.sendMessage(2, null);
        assertTrue(Communicator.isBackingOff());
    }

    @Test
    public void codesMapToTheirRequests() throws Exception {
        // setters become setparams fields: 7 vacation, 10 manual, 8 antifreeze (any value but "0" is on),
        // 6 max temperature, 5 boiler type, 4 support, 3 time of week
        List<Pair<Object, Object>> values = Arrays.asList(new Pair<>(7, "5"), new Pair<>(10, "2"), new Pair<>(8, "0"),
                new Pair<>(6, "60"), new Pair<>(5, "3"), new Pair<>(4, "9"), new Pair<>(3, "1234"));
        // All the key/value pairs go out as one setparams request, giving a single reply.
        communicator.sendMessage(3, values);
        JsonObject boiler = AppHost.cloud.status();
        assertEquals(1, boiler.get("vacation").getAsInt());
        assertEquals(2, boiler.get("manual").getAsInt());
        assertEquals(0, boiler.get("antifreeze").getAsInt());
        assertEquals(60, boiler.get("maxtemperature").getAsInt());
        assertEquals(3, boiler.get("dudtype").getAsInt());
        assertEquals(9, boiler.get("support").getAsInt());
        // timeofweek may be off by up to 2.
        assertEquals(1234, boiler.get("timeofweek").getAsInt(), 2);
        // code 5 with keys: the keys are the liters
        Communicator.sendCode5Values(Arrays.asList(10, 20));
        sendQueued();
        // The second reply, since the code 3 request above made the first.
        assertEquals(2, boiler().getAsJsonArray("liters").size());
        assertArrayEquals(new Integer[]{10, 20}, replies.get(1).getParams().getLiters());
        // credentials (code 3, keys 1 and 2) send an empty body; code 3 without values sends nothing
        Communicator.sendCredentials("HomeNet", "secret");
        communicator.sendMessage(3, null);
        sendQueued();
        // The credentials request makes the third reply, and its params are empty, so minShowers
        // is null.
        assertEquals(3, replies.size());
        assertNull(replies.get(2).getParams().getMinShowers());
        // status fetches: 2, 4, 0 and 6 without values, 5 with none
        for (int code : new int[]{2, 4, 0, 6, 5}) {
            communicator.sendMessage(code, null);
        }
        Communicator.sendCode5Empty();
        sendQueued();
        assertEquals(6, statuses.size());
        // 6 with an empty list makes no request
        communicator.sendMessage(6, new ArrayList<>());
        assertEquals(6, statuses.size());
        assertEquals(3, replies.size());
    }

    private static JsonObject boiler() {
        return AppHost.cloud.status();
    }

    /**
     * Sets only hour and minute on today's calendar; the days list is passed on as given.
     */
    private static Schedule schedule(int hour, int minute, int showers, Integer... days) {
        Calendar time = new GregorianCalendar();
        time.set(Calendar.HOUR_OF_DAY, hour);
        time.set(Calendar.MINUTE, minute);
        return new Schedule(time, showers, new ArrayList<>(Arrays.asList(days)));
    }

    @Test
    public void scheduleIsSentByMinuteOfWeekKeepingTheMostShowersPerMinute() throws Exception {
        // Minute of week is (day − 1) × 1440 + hour × 60 + minute: 6:30 on day 2 is 1830, on day 4
        // is 4710, and 0:00 on day 1 is 0. Day 4 at 6:30 appears twice and keeps 3 showers, the
        // larger.
        Communicator.sendSchedule(Arrays.asList(schedule(6, 30, 2, 2, 4), schedule(6, 30, 3, 4), schedule(0, 0, 1, 1)));
        sendQueued();
        JsonArray sent = boiler().getAsJsonArray("schedule");
        assertEquals("[{\"time\":1830,\"showers\":2},{\"time\":4710,\"showers\":3},{\"time\":0,\"showers\":1}]", sent.toString());

        Communicator.sendSchedule(new ArrayList<>());
        sendQueued();
        // An empty schedule is sent as a single entry at time 0 with 0 showers.
        assertEquals("[{\"time\":0,\"showers\":0}]", boiler().getAsJsonArray("schedule").toString());
    }

    @Override
    public void onParamsResult(APIManager.SetParamsBody params) {
        replies.add(params);
    }

    @Override
    public void onStatus(StatusResponse status) {
        statuses.add(status);
    }

    @Override
    public void onErrors(List<Integer> errors) {
    }

    @Override
    public void onErrorsCleared() {
    }
}
