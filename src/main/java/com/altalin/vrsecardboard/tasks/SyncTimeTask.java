/*
 * Estimates how far the local wall clock is from network time by asking four public NTP pool
 * servers, one after another, through the nested SntpClient. Each answer becomes an offset sample;
 * outlying samples are trimmed, the rest are averaged, and the negated mean goes to the subclass's
 * onTimeSync on the main thread. SntpClient sends a client request and reads the server's
 * timestamps back from the same buffer. It keeps the server time together with the elapsedRealtime
 * at which that time was valid.
 */
package com.altalin.vrsecardboard.tasks;

import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class SyncTimeTask extends AsyncTask<Void, Void, Long> {

    private static final String TAG = "SyncTimeTask";
    private static final String[] TIME_SERVERS = {
            "0.pool.ntp.org",
            "1.pool.ntp.org",
            "2.pool.ntp.org",
            "3.pool.ntp.org"
    };

    @Override
    protected Long doInBackground(Void... params) {
        return computeOffset();
    }

    public static long computeOffset() {
        SntpClient client = new SntpClient();
        List<Long> samples = new ArrayList<>();
        // Servers are tried in turn with a 10000 ms receive timeout, so if all four time out on
        // receive the call waits at least 40 s. The one client is reused, and its fields are read
        // only after a true return.
        for (String timeServer : TIME_SERVERS) {
            if (client.requestTime(timeServer, 10000)) {
                // Moves the server time forward by the elapsedRealtime that has passed since the
                // reply, giving network time now; offset is local minus network.
                long timeToSet = client.getNtpTime() + SystemClock.elapsedRealtime() - client.getNtpTimeReference();
                long offset = System.currentTimeMillis() - timeToSet;
                samples.add(offset);
                samples.add(offset);
                // we cheat to get 2 samples froma  single time request
            }
        }
        // Each server adds an equal pair, so after sorting, indices 0-1 hold the lowest server and
        // the last two the highest. Trimming needs more than 4 samples, meaning at least three
        // answers, and drops a pair that sits over 20 ms from its neighbour. Offsets 100, 105, 110
        // and 200 give a low gap of 5 and a high gap of 90, so the 200 pair goes and the mean is
        // 105.
        Collections.sort(samples);

        if (samples.size() > 4 && samples.get(2) - samples.get(1) > 20){
            Log.d(TAG, "discard lowest");

            samples.remove(0);
            samples.remove(0);
        }
        if (samples.size() > 4 && samples.get(samples.size()-2) - samples.get(samples.size()-3) > 20){
            Log.d(TAG, "discard highest");
            samples.remove(samples.size()-1);
            samples.remove(samples.size()-1);
        }

        long total = 0;
        for (long sample: samples){
            total += sample;
        }
        // If no server answered, 0.0/0.0 is NaN and casting NaN to int yields 0, so the result is 0.
        // The int cast also limits the offset to about ±24.8 days.
        long finalOffset = (int)((double)total / (double)samples.size());
        Log.d(TAG, "final offset= " + finalOffset);

        // Negated so the result is what to add to the local clock: a local clock 300 ms behind
        // gives an offset of -300 and returns 300.
        return -finalOffset;
    }


    @Override
    protected void onPostExecute(Long aLong) {
        onTimeSync(aLong);
    }

    protected abstract void onTimeSync(long offset);


    public static class SntpClient {

        private static final String TAG = "SntpClient";

        private static final int RECEIVE_TIME_OFFSET = 32;
        private static final int TRANSMIT_TIME_OFFSET = 40;
        private static final int REFERENCE_TIME_OFFSET = 16;
        private static final int ORIGINATE_TIME_OFFSET = 24;
        private static final int NTP_PACKET_SIZE = 48;

        private static final int NTP_PORT = 123;
        private static final int NTP_MODE_CLIENT = 3;
        private static final int NTP_VERSION = 3;

        // Number of seconds between Jan 1, 1900 and Jan 1, 1970
        // 70 years plus 17 leap days
        private static final long OFFSET_1900_TO_1970 = ((365L * 70L) + 17L) * 24L * 60L * 60L;

        private long mNtpTime;
        private long mNtpTimeReference;
        private long mRoundTripTime;


        public boolean requestTime(String host, int timeout) {
            DatagramSocket socket = null;
            try {
                socket = new DatagramSocket();
                socket.setSoTimeout(timeout);
                InetAddress address = InetAddress.getByName(host);
                byte[] buffer = new byte[NTP_PACKET_SIZE];
                DatagramPacket request = new DatagramPacket(buffer, buffer.length, address, NTP_PORT);
                // The first byte packs mode 3 into the low three bits and version 3 above them.
                buffer[0] = NTP_MODE_CLIENT | (NTP_VERSION << 3);
                long requestTicks = System.currentTimeMillis();
                long requestTime = SystemClock.elapsedRealtime();
                // The local send time goes out as the transmit timestamp, and the server echoes it
                // back in the originate field read below.
                writeTimeStamp(buffer, TRANSMIT_TIME_OFFSET, requestTicks);
                socket.send(request);
                DatagramPacket response = new DatagramPacket(buffer, buffer.length);
                socket.receive(response);
                long responseTicks = SystemClock.elapsedRealtime();
                // Client receive time as wall time, advanced by the monotonic elapsedRealtime
                // delta so that a clock change during the request does not skew it.
                long responseTime = requestTicks + (responseTicks - requestTime);
                long originateTime = readTimeStamp(buffer, ORIGINATE_TIME_OFFSET);
                long receiveTime = readTimeStamp(buffer, RECEIVE_TIME_OFFSET);  //T2
                long transmitTime = readTimeStamp(buffer, TRANSMIT_TIME_OFFSET);  //T3
                // A zero seconds field in any of the three timestamps rejects the reply; the
                // exception is caught below and turned into false.
                if (read32(buffer, ORIGINATE_TIME_OFFSET) == 0 || read32(buffer, RECEIVE_TIME_OFFSET) == 0
                        || read32(buffer, TRANSMIT_TIME_OFFSET) == 0) {
                    throw new IllegalStateException("invalid server reply");
                }
                long roundTripTime = responseTicks - requestTime - (transmitTime - receiveTime);  //(T4-T1) - (T3-T2)
                //      = (T4-T1) + (T2-T3)
                long clockOffset = ((receiveTime - originateTime) + (transmitTime - responseTime)) / 2;  //((T2-T1) + (T3-T4)) / 2
                // Server time at the moment of the reply, paired with that moment's
                // elapsedRealtime so callers can advance it later.
                mNtpTime = responseTime + clockOffset;
                mNtpTimeReference = responseTicks;
                mRoundTripTime = roundTripTime;
                System.out.println(" sync Time INFO " + mNtpTime + " " + mNtpTimeReference + " " + mRoundTripTime);
            } catch (Exception e) {
                Log.d(TAG, "request videoStartTime failed: " + e);
                return false;
            } finally {
                if (socket != null) {
                    socket.close();
                }
            }
            return true;
        }

        public long getNtpTime() {
            return mNtpTime;
        }

        public long getNtpTimeReference() {
            return mNtpTimeReference;
        }

        public long getRoundTripTime() {
            return mRoundTripTime;
        }

        private long read32(byte[] buffer, int offset) {
            byte b0 = buffer[offset];
            byte b1 = buffer[offset + 1];
            byte b2 = buffer[offset + 2];
            byte b3 = buffer[offset + 3];

            // Turns each signed byte into 0-255: byte -16 gives 0x70 + 0x80 = 240. The four bytes
            // are then joined big-endian.
            int i0 = ((b0 & 0x80) == 0x80) ? (b0 & 0x7F) + 0x80 : b0;
            int i1 = ((b1 & 0x80) == 0x80) ? (b1 & 0x7F) + 0x80 : b1;
            int i2 = ((b2 & 0x80) == 0x80) ? (b2 & 0x7F) + 0x80 : b2;
            int i3 = ((b3 & 0x80) == 0x80) ? (b3 & 0x7F) + 0x80 : b3;

            return ((long) i0 << 24) + ((long) i1 << 16) + ((long) i2 << 8) + (long) i3;
        }

        private long readTimeStamp(byte[] buffer, int offset) {
            long seconds = read32(buffer, offset);
            long fraction = read32(buffer, offset + 4);
            // Converts seconds since 1900 to Unix milliseconds and the 32-bit fraction to whole
            // milliseconds; a fraction of 0x80000000 adds 500.
            return ((seconds - OFFSET_1900_TO_1970) * 1000) + ((fraction * 1000L) / 0x100000000L);
        }

        private void writeTimeStamp(byte[] buffer, int offset, long time) {
            long seconds = time / 1000L;
            long milliseconds = time - seconds * 1000L;
            seconds += OFFSET_1900_TO_1970;
            buffer[offset++] = (byte) (seconds >> 24);
            buffer[offset++] = (byte) (seconds >> 16);
            buffer[offset++] = (byte) (seconds >> 8);
            buffer[offset++] = (byte) (seconds >> 0);
            // Time 1500 gives seconds 1 plus the 1900 offset, and a fraction of 500*2^32/1000 =
            // 0x80000000; only the fraction's top three bytes are written.
            long fraction = milliseconds * 0x100000000L / 1000L;
            buffer[offset++] = (byte) (fraction >> 24);
            buffer[offset++] = (byte) (fraction >> 16);
            buffer[offset++] = (byte) (fraction >> 8);
            // The lowest fraction byte gets a random value worth far less than a millisecond.
            buffer[offset] = (byte) (Math.random() * 255.0);
        }
    }
}
