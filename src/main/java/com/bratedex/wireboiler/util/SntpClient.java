/*
 * Asks an NTP server for the current time over UDP and keeps the result paired with the device's
 * elapsed-realtime clock. requestTime must succeed before getNtpTime and getSyncElapsedRealtime
 * mean anything. A caller adds the elapsed realtime since the sync to the NTP time to get the
 * current time without trusting the wall clock. The private helpers convert between Java
 * milliseconds and the 64-bit NTP timestamp format inside the 48-byte packet.
 */
package com.bratedex.wireboiler.util;

import android.os.SystemClock;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class SntpClient
{
    /**
     * Both fields are set together only on success and keep their earlier values, or 0, after a
     * failed request.
     */
    private long ntpTimeMillis;
    private long syncElapsedRealtime;

    public boolean requestTime(String host, int timeout)
    {
        DatagramSocket socket = null;
        try
        {
            socket = new DatagramSocket();
            socket.setSoTimeout(timeout);
            InetAddress address = InetAddress.getByName(host);
            byte[] buffer = new byte[48];
            // The response is later received into this same buffer, so the request bytes are
            // overwritten by the server's reply.
            DatagramPacket request = new DatagramPacket(buffer, buffer.length, address, 123);
            buffer[0] = 0x1b;
            long requestTime = System.currentTimeMillis();
            // The monotonic tick count is captured next to the wall-clock time, so the round trip
            // can be measured without the wall clock.
            long requestTicks = SystemClock.elapsedRealtime();
            writeTimestamp(buffer, 40, requestTime);
            socket.send(request);
            DatagramPacket response = new DatagramPacket(buffer, buffer.length);
            socket.receive(response);
            long responseTicks = SystemClock.elapsedRealtime();
            // The local receive time is derived from elapsed ticks, so a change to the wall clock
            // during the round trip cannot skew it.
            long responseTime = requestTime + (responseTicks - requestTicks);
            long originateTime = readTimestamp(buffer, 24);
            long receiveTime = readTimestamp(buffer, 32);
            long transmitTime = readTimestamp(buffer, 40);
            // Adds half the summed one-way differences to the local receive time. Example:
            // originate 1000, server receive 1600, server transmit 1610, local response 1200 gives
            // (600 + 410) / 2 = 505, so ntpTimeMillis = 1705.
            ntpTimeMillis = responseTime + ((receiveTime - originateTime) + (transmitTime - responseTime)) / 2;
            syncElapsedRealtime = responseTicks;
            return true;
        } catch (Exception e)
        {
            // Any failure, including a receive timeout after timeout milliseconds or an unknown
            // host, is reported through Logger and turns into false; the socket is still closed in
            // finally.
            Logger.logMessage("SntpClient", "request time failed: " + e);
            return false;
        } finally
        {
            if (socket != null)
            {
                socket.close();
            }
        }
    }

    public long getNtpTime()
    {
        return ntpTimeMillis;
    }

    public long getSyncElapsedRealtime()
    {
        return syncElapsedRealtime;
    }

    /**
     * Reads an unsigned 32 bit big endian number from the given offset in the buffer.
     */
    private long readUInt32(byte[] buffer, int offset)
    {
        // Java bytes are signed, so each value arrives between -128 and 127 and must be mapped to
        // 0..255 before shifting.
        int b0 = buffer[offset];
        int b1 = buffer[offset + 1];
        int b2 = buffer[offset + 2];
        int b3 = buffer[offset + 3];

        // convert signed bytes to unsigned values
        if ((b0 & 0x80) == 0x80)
        {
            // Keeping the low 7 bits and adding 0x80 equals b & 0xff; for example the byte -1
            // becomes 127 + 128 = 255.
            b0 = (b0 & 0x7f) + 0x80;
        }
        if ((b1 & 0x80) == 0x80)
        {
            b1 = (b1 & 0x7f) + 0x80;
        }
        if ((b2 & 0x80) == 0x80)
        {
            b2 = (b2 & 0x7f) + 0x80;
        }
        if ((b3 & 0x80) == 0x80)
        {
            b3 = (b3 & 0x7f) + 0x80;
        }

        // Assembled as a long so that seconds values at or above 2^31 stay positive.
        return ((long) b0 << 24) + ((long) b1 << 16) + ((long) b2 << 8) + (long) b3;
    }

    /**
     * Reads the NTP time stamp at the given offset in the buffer and returns it as a system time (milliseconds since January 1, 1970).
     */
    private long readTimestamp(byte[] buffer, int offset)
    {
        long seconds = readUInt32(buffer, offset);
        long fraction = readUInt32(buffer, offset + 4);
        // The constant is the epoch offset in seconds, and the 32-bit fraction is scaled to
        // milliseconds. Example: fraction 0x80000000 adds 500 ms.
        return ((seconds - 0x83AA7E80L) * 1000) + ((fraction * 1000L) / 0x100000000L);
    }

    /**
     * Writes system time (milliseconds since January 1, 1970) as an NTP time stamp at the given offset in the buffer.
     */
    private void writeTimestamp(byte[] buffer, int offset, long time)
    {
        long seconds = time / 1000L;
        // Converts the leftover milliseconds to a 32-bit binary fraction. Example: time 1234567
        // gives 1234 seconds and fraction 567 * 2^32 / 1000.
        long fraction = ((time % 1000L) * 0x100000000L) / 1000L;
        seconds += 0x83AA7E80L;
        buffer[offset] = (byte) (seconds >> 24);
        buffer[offset + 1] = (byte) (seconds >> 16);
        buffer[offset + 2] = (byte) (seconds >> 8);
        buffer[offset + 3] = (byte) seconds;
        buffer[offset + 4] = (byte) (fraction >> 24);
        buffer[offset + 5] = (byte) (fraction >> 16);
        buffer[offset + 6] = (byte) (fraction >> 8);
        // The lowest fraction byte holds a random value in place of the fraction's bits; this
        // shifts the time by less than 256 / 2^32 of a second.
        buffer[offset + 7] = (byte) (Math.random() * 255.0);
    }
}
