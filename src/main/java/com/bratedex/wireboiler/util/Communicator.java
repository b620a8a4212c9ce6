/*
 * Turns app actions into numbered request codes with key/value pairs and places them on
 * MessageQueue. DiscovererWorker later hands each queued message to sendMessage on one instance.
 * sendMessage either builds a BoilerStatus and sends it with APIManager.setParams, or fetches the
 * current status with APIManager.getStatus. In both cases the reply goes to StatusNotifier. A
 * failed request made while on the home network stores its time in the static lastFailureMillis,
 * which isBackingOff reads.
 */
package com.bratedex.wireboiler.util;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import com.bratedex.wireboiler.APIManager;
import com.bratedex.wireboiler.Application;
import com.bratedex.wireboiler.ChooseWifiActivity;
import com.bratedex.wireboiler.ConnectionActivity;
import com.bratedex.wireboiler.SettingsActivity;
import com.bratedex.wireboiler.model.Schedule;
import com.bratedex.wireboiler.model.StatusResponse;

import java.io.IOException;
import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

public class Communicator extends Thread {
    private DatagramSocket socket;

    private DatagramSocket broadcastSocket;

    private boolean running = true;

    private Context appContext;

    /**
     * Static, so every instance shares it. It starts at 0 and is set only by a failed request in
     * sendMessage.
     */
    private static long lastFailureMillis;

    /**
     * Decimal text forms of the numbers; for example, CODE_104 is "104".
     */
    public static final String CODE_100 = String.valueOf(100);
    public static final String CODE_102 = String.valueOf(102);
    public static final String CODE_103 = String.valueOf(103);
    public static final String CODE_104 = String.valueOf(104);
    public static final String CODE_105 = String.valueOf(105);
    public static final String CODE_106 = String.valueOf(106);

    private CountDownLatch latch;

    /**
     * Keeps the application context rather than the passed one, so a long-lived instance holds no
     * Activity.
     */
    public Communicator(Context context) {
        super();
        this.appContext = context.getApplicationContext();
    }

    /**
     * Queued as code 3 with keys 1 (key) and 2 (pass). sendMessage hides any list that holds key 1
     * or 2 from its log lines. No code 2 refresh is queued afterwards.
     */
    public static void sendCredentials(String key, String pass) {
        List<Pair<Object, Object>> values = new ArrayList<>();
        values.add(new Pair<>(1, key));
        values.add(new Pair<>(2, pass));
        MessageQueue.enqueueWithValues(3, values);
    }

    /**
     * Setter pattern: code 3 carries one parameter, and the code 2 queued right behind it makes
     * the worker fetch fresh status after the change is sent.
     */
    public static void sendCode10(int value) {
        List<Pair<Object, Object>> values = new ArrayList<>();
        values.add(new Pair<>(10, String.valueOf(value)));
        MessageQueue.enqueueWithValues(3, values);
        Communicator.sendCode2();
    }

    /**
     * Any code 4 message reaches the status-fetch branch of sendMessage, and that branch ignores
     * the value list.
     */
    public static void sendCode10Empty() {
        List<Pair<Object, Object>> values = new ArrayList<>();
        values.add(new Pair<>(10, null));
        MessageQueue.enqueueWithValues(4, values);
    }

    public static void sendBatch() {
        List<Pair<Object, Object>> values = new ArrayList<>();
        values.add(new Pair<>(4, null));
        values.add(new Pair<>(5, null));
        values.add(new Pair<>(6, null));
        values.add(new Pair<>(9, null));
        values.add(new Pair<>(8, null));
        MessageQueue.enqueueWithValues(4, values);
    }

    /**
     * Code 5 with an empty list also falls through to the status fetch in sendMessage, unlike the
     * non-empty case.
     */
    public static void sendCode5Empty() {
        List<Pair<Object, Object>> values = new ArrayList<>();
        MessageQueue.enqueueWithValues(5, values);
    }

    public static void sendCode0() {
        MessageQueue.enqueue(0);
    }

    public static void sendCode2() {
        MessageQueue.enqueue(2);
    }

    /**
     * sendMessage copies only the keys (the type numbers) into the liters array; the null values
     * are not read.
     */
    public static void sendCode5Values(List<Integer> types) {
        List<Pair<Object, Object>> values = new ArrayList<>();
        for(int t : types)
        {
            values.add(new Pair<>(t, null));
        }
        MessageQueue.enqueueWithValues(5, values);
    }

    /**
     * Each entry is keyed by minute of the week and valued with the shower count as text, then
     * sent as code 6.
     */
    public static void sendSchedule(List<Schedule> allSchedules) {
        List<Pair<Object, Object>> values = new ArrayList<>();

        if (allSchedules.isEmpty()) {
            // With no schedules, one placeholder entry is sent, which sendMessage turns into a
            // ScheduleEntry of 0 and 0.
            values.add(new Pair<>(0, "0"));
        } else {

            for (Schedule item : allSchedules) {
                // Minutes since midnight: a calendar at 06:30 gives 6*60 + 30 = 390.
                int minutesTime = (int) (TimeUnit.HOURS.toMinutes(item.getCalendar().get(Calendar.HOUR_OF_DAY)) + item.getCalendar().get(Calendar.MINUTE));

                for (int day : item.getDays()) {
                    // Day 1 adds no offset. Day 2 at 06:30 gives (2-1)*1440 + 390 = 1830, and one
                    // entry is added per listed day.
                    values.add(new Pair<>((int) TimeUnit.DAYS.toMinutes(day - 1) + minutesTime, String.valueOf(item.getShowers())));
                }
            }
        }

        // dedupe!
        for(int i = 0; i < values.size(); ++i)
        {
            for(int j = i + 1; j < values.size(); ++j)
            {
                // When two entries share a minute key, the one with the larger shower count stays.
                // On a tie the earlier entry (index i) is removed, so the later one is kept.
                if(values.get(i).first.equals(values.get(j).first))
                {
                    if(Integer.valueOf((String)values.get(i).second) > Integer.valueOf((String)values.get(j).second))
                    {
                        values.remove(j);
                    }
                    else
                    {
                        values.remove(i);
                    }
                    // After a removal the indices are stale, so both loops restart: j = size ends
                    // the inner loop, and i = -1 becomes 0 after ++i.
                    j = values.size();
                    i = -1;
                }
            }
        }


        MessageQueue.enqueueWithValues(6, values);
    }

    /**
     * sendMessage reads key 3 with Integer.parseInt, so a timestamp outside int range throws
     * NumberFormatException there.
     */
    public static void sendCode3(long timestamp) {
        List<Pair<Object, Object>> values = new ArrayList<>();
        values.add(new Pair<>(3, String.valueOf(timestamp)));
        MessageQueue.enqueueWithValues(3, values);
    }

    public static void sendCode9(String code) {
        List<Pair<Object, Object>> values = new ArrayList<>();
        values.add(new Pair<>(9, code));
        MessageQueue.enqueueWithValues(3, values);
        Communicator.sendCode2();
    }

    public static void sendCode8(String code) {
        List<Pair<Object, Object>> values = new ArrayList<>();
        values.add(new Pair<>(8, code));
        MessageQueue.enqueueWithValues(3, values);
        Communicator.sendCode2();
    }

    public static void sendCode6(int code) {
        List<Pair<Object, Object>> values = new ArrayList<>();
        values.add(new Pair<>(6, String.valueOf(code)));
        MessageQueue.enqueueWithValues(3, values);
        Communicator.sendCode2();
    }

    /**
     * Unlike most setters, this and sendCode4 queue no code 2 refresh afterwards.
     */
    public static void sendCode5(int code) {
        List<Pair<Object, Object>> values = new ArrayList<>();
        values.add(new Pair<>(5, String.valueOf(code)));
        MessageQueue.enqueueWithValues(3, values);
    }

    public static void sendCode4(int code) {
        List<Pair<Object, Object>> values = new ArrayList<>();
        values.add(new Pair<>(4, String.valueOf(code)));
        MessageQueue.enqueueWithValues(3, values);
    }

    /**
     * sendMessage maps "0" to vacation 0 and any other text to 1.
     */
    public static void sendCode7On() {
        List<Pair<Object, Object>> values = new ArrayList<>();
        values.add(new Pair<>(7, "1"));
        MessageQueue.enqueueWithValues(3, values);
        Communicator.sendCode2();
    }

    public static void sendCode7Off() {
        List<Pair<Object, Object>> values = new ArrayList<>();
        values.add(new Pair<>(7, "0"));
        MessageQueue.enqueueWithValues(3, values);
        Communicator.sendCode2();
    }

    @Override
    public void run() {

    }

    /**
     * The code and the shape of values choose the branch: 6 or 5 with entries, or 3 with entries,
     * build a status to send. Codes 2 and 4, 5 with no entries, and 0 or 6 with a null list fetch
     * status. Other combinations send nothing.
     */
    public void sendMessage(int code, List<Pair<Object, Object>> values) throws IOException {
        Class homeActivity = Application.getCurrentActivityClass(appContext);
        boolean useDiscovery = homeActivity == ChooseWifiActivity.class || homeActivity == ConnectionActivity.class;

        boolean sendDirect = false;
        // the outcome of this check is not used
        if(!Communicator.isBackingOff()
                && !SettingsActivity.isDirectConnection(appContext)
                && WifiHelper.loadDecryptedPreference("KEY", appContext) != null
                && WifiHelper.loadDecryptedPreference("PASSWORD", appContext) != null
                && (code != 3 || values == null || values.size() <= 0 || (int)values.get(0).first != 1)
                && (code != 3 || values == null || values.size() <= 0 || (int)values.get(0).first != 2)
                && useDiscovery
                )
        {

        }

        Logger.debug("DUD_COMMUNICATOR", "sendDirect ? " + sendDirect);

        // credentials (keys 1 and 2) are kept out of the log
        String loggedValues = String.valueOf(values);
        // Integer.valueOf(n).equals works on keys of any type, so no cast is needed before the
        // credential keys are known.
        if(values != null) {
            for(Pair<Object, Object> value : values) {
                if(Integer.valueOf(1).equals(value.first) || Integer.valueOf(2).equals(value.first)) {
                    loggedValues = "[hidden]";
                    break;
                }
            }
        }

        Log.d("DUD_COMMUNICATOR", "code = " + code + ", values = " + loggedValues);

        StatusResponse.BoilerStatus status = null;

        if(code == 6 && values != null && !values.isEmpty()) {
            status = new StatusResponse.BoilerStatus();
            StatusResponse.ScheduleEntry[] schedule = new StatusResponse.ScheduleEntry[values.size()];
            int index = 0;
            for(Pair<Object, Object> entry : values) {
                // The key becomes the minute of the week and the text value the shower count. A
                // null or non-numeric value throws here.
                schedule[index] = new StatusResponse.ScheduleEntry((int)entry.first, Integer.parseInt((String)entry.second));
                ++index;
            }
            status.setSchedule(schedule);
        } else if(code == 5 && values != null && !values.isEmpty()) {

            status = new StatusResponse.BoilerStatus();
            // The liters array holds the keys of the pairs, in list order.
            Integer[] dudType = new Integer[values.size()];
            int index = 0;
            for(Pair<Object, Object> type : values) {
                dudType[index] = (int)type.first;
                ++index;
            }

            status.setLiters(dudType);

        } else if(code == 3) {
            // A code 3 message with no pairs sends nothing, because status stays null and the send
            // step at the end is skipped.
            if(values == null || values.isEmpty()) {
                status = null;
            } else {
                status = new StatusResponse.BoilerStatus();
            }

            if(status != null) {
                // Each key is checked with instanceof before the cast, and keys with no branch set
                // nothing. If a key repeats, the last one wins. A list holding only keys 1 and 2
                // still sends an empty status.
                for(Pair<Object, Object> value : values) {
                    if(value.first instanceof Integer && (int)value.first == 3) {
                        status.setTimeOfWeek(Integer.parseInt((String)value.second));
                    }

                    if(value.first instanceof Integer && (int)value.first == 9) {
                        status.setMinShowers(Integer.parseInt((String)value.second));
                    }

                    if(value.first instanceof Integer && (int)value.first == 8) {
                        status.setAntifreeze(value.second.equals("0") ? 0 : 1);
                    }

                    if(value.first instanceof Integer && (int)value.first == 6) {
                        status.setMaxTemperature(Integer.parseInt((String)value.second));
                    }

                    if(value.first instanceof Integer && (int)value.first == 5) {
                        status.setDudType(Integer.parseInt((String)value.second));
                    }

                    if(value.first instanceof Integer && (int)value.first == 4) {
                        status.setSupport(Integer.parseInt((String)value.second));
                    }

                    if(value.first instanceof Integer && (int)value.first == 7) {
                        status.setVacation(value.second.equals("0") ? 0 : 1);
                    }

                    if(value.first instanceof Integer && (int)value.first == 10) {
                        status.setManual(Integer.parseInt((String)value.second));
                    }
                }
            }
        } else if((code == 6 && values == null)
                || (code == 0 && values == null)
                || code == 2
                || (code == 5 && (values == null || values.isEmpty()))
                || code == 4) {


            // Status fetch for the worker's poll codes (0, 2, 6 with a null list) and for the
            // empty or value-less requests built above.
            retrofit2.Response<StatusResponse> response = APIManager.getStatus();
            if(response != null && response.isSuccessful()) {
                StatusNotifier.getInstance(appContext).notifyStatus(response.body());
            } else if(WifiHelper.isConnectedToHome(appContext)) {
                // A failure is recorded only while connected to the home network. This starts the
                // window that isBackingOff reports.
                Communicator.lastFailureMillis = System.currentTimeMillis();
            }
        }

        // Set only by the code 6, code 5 and code 3 branches above. The reply or the failure is
        // handled the same way as for status.
        if(status != null) {
            retrofit2.Response<APIManager.SetParamsBody> response = APIManager.setParams(status);
            if(response != null && response.isSuccessful()) {
                StatusNotifier.getInstance(appContext).notifyParamsResult(response.body());
            } else if(WifiHelper.isConnectedToHome(appContext)) {
                Communicator.lastFailureMillis = System.currentTimeMillis();
            }
        }

        Log.d("DUD_COMMUNICATOR", "code = " + code + ", values = " + loggedValues);
    }

    /**
     * 900000 ms is 15 minutes. Because lastFailureMillis starts at 0, this stays false until the
     * first recorded failure.
     */
    public static boolean isBackingOff() {
        return System.currentTimeMillis() - Communicator.lastFailureMillis < 900000L;
    }

    /**
     * Builds "DEV,<key>,<code>,<k>,<v>,...,<crc>" with a trailing newline. The CRC32 covers the
     * text plus ",<password>", so the password itself never appears in the packet.
     */
    private String buildPacket(int code, List<Pair<Object, Object>> values) {
        String key = WifiHelper.loadDecryptedPreference("KEY", appContext);
        String password = WifiHelper.loadDecryptedPreference("PASSWORD", appContext);


        // Code 200 needs no stored credentials. It writes "0" in the key field and salts the CRC
        // with "0".
        boolean broadcast = code == 200;

        // Without a stored key or password, any other code gets null instead of a packet.
        if((key == null || password == null) && !broadcast) return null;

        StringBuilder sb = new StringBuilder();
        sb.append("DEV,");
        if(broadcast) {
            sb.append("0").append(",");
        } else {
            sb.append(key).append(",");
        }

        sb.append(code);

        if(values != null) {
            for(int i = 0; i < values.size(); ++i) {
                sb.append(",").append(values.get(i).first);

                // A pair with a null value writes only its key. For example, key 10 with null adds
                // ",10".
                if(values.get(i).second != null) {
                    sb.append(",").append(values.get(i).second);
                }
            }
        }

        CRC32 crc32 = new CRC32();

        if(broadcast) {
            crc32.update((sb.toString() + "," + "0").getBytes());
        } else {
            crc32.update((sb.toString() + "," + password).getBytes());
        }

        // For example, code 2 with no values and key K gives "DEV,K,2,<crc>\n", where <crc> is the
        // unsigned decimal CRC32 of "DEV,K,2,<password>".
        return sb.toString() + "," + crc32.getValue() + '\n';
    }

    /**
     * Clears running and closes whichever of the two sockets exist.
     */
    public void shutdown() {
        this.running = false;
        if(socket != null) {
            socket.close();
            socket.disconnect();
        }

        if(broadcastSocket != null) {
            broadcastSocket.close();
            broadcastSocket.disconnect();
        }
    }

    public Context getAppContext() {
        return appContext;
    }
}
