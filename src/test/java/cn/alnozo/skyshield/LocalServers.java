/*
 * Starts servers on loopback for the SDK's network peers: MockWebServer sources and hosts built
 * through serve, and an SNTP responder on its own daemon thread. next lets a test wait for a
 * result while running the main-looper tasks where the SDK's handler posts its timeouts.
 */
package cn.alnozo.skyshield;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.apache.commons.net.ntp.NtpV3Impl;
import org.apache.commons.net.ntp.NtpV3Packet;
import org.apache.commons.net.ntp.TimeStamp;

/** The servers on this machine that the SDK's example and tests talk to. */
final class LocalServers {

    /** A source: GET /KEY answers the value of KEY, 404 for other keys. */
    static MockWebServer source(Map<String, String> keys) throws IOException {
        // The leading slash is cut from the path, so GET /adnew looks up key "adnew"; any query
        // stays part of the key.
        return serve(request -> keys.containsKey(request.getPath().substring(1))
                ? new MockResponse().setBody(keys.get(request.getPath().substring(1))) : new MockResponse().setResponseCode(404));
    }

    /** A host: answers "ok" to requests with the header X-Check: yes when it works, else 403. */
    static MockWebServer host(boolean works) throws IOException {
        // A request without X-Check: yes gets 403, so only a check model that sends that header
        // can verify a working host.
        return serve(request -> works && "yes".equals(request.getHeader("X-Check"))
                ? new MockResponse().setBody("ok") : new MockResponse().setResponseCode(403));
    }

    /** The next result, running the main looper while it is awaited. */
    static String next(BlockingQueue<String> results) throws InterruptedException {
        // 300 rounds of 20 ms polls wait about 6 s, plus the time spent idling, before failing.
        for (int i = 0; i < 300; i++) {
            // Runs the tasks queued on the main looper, such as a HostCheckCallback timeout,
            // before each poll.
            shadowOf(Looper.getMainLooper()).idle();
            String next = results.poll(20, TimeUnit.MILLISECONDS);
            if (next != null) {
                return next;
            }
        }
        throw new AssertionError("No result");
    }

    interface Answer {
        MockResponse answer(RecordedRequest request);
    }

    static MockWebServer serve(Answer answer) throws IOException {
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return answer.answer(request);
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        return server;
    }

    /** An SNTP responder on 127.0.0.1 whose clock is aheadMillis ahead; gives its port. */
    static int sntp(long aheadMillis) throws IOException {
        DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(() -> {
            while (true) {
                try {
                    NtpV3Packet request = new NtpV3Impl();
                    // 48 bytes is the size of an NTP packet without extensions.
                    DatagramPacket packet = new DatagramPacket(new byte[48], 48);
                    socket.receive(packet);
                    request.setDatagramPacket(packet);
                    NtpV3Packet answer = new NtpV3Impl();
                    // Receive and transmit times both use this shifted clock, so a client
                    // computing its offset sees about aheadMillis.
                    TimeStamp now = TimeStamp.getNtpTime(System.currentTimeMillis() + aheadMillis);
                    answer.setMode(NtpV3Packet.MODE_SERVER);
                    answer.setStratum(1);
                    // Echoes the client's transmit time as the originate time, which the client
                    // matches to its request.
                    answer.setOriginateTimeStamp(request.getTransmitTimeStamp());
                    answer.setReceiveTimeStamp(now);
                    answer.setTransmitTime(now);
                    DatagramPacket reply = answer.getDatagramPacket();
                    reply.setSocketAddress(packet.getSocketAddress());
                    socket.send(reply);
                } catch (IOException e) {
                    return;
                }
            }
        });
        // A daemon thread does not keep the test JVM alive.
        thread.setDaemon(true);
        thread.start();
        return socket.getLocalPort();
    }
}
