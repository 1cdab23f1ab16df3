/*
 * Runs AirWidgetServer.main on a background thread under Robolectric, with a LocalServerSocket
 * standing in for the client that receives the server's answers. Each test writes one line to the
 * server's socket, then accepts one connection on the client socket and reads it to the end as the
 * answer. Each test ends by sending CloseServer:true and expects main's thread to finish.
 */
package com.welrovan.air.airwidgetserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class AirWidgetServerTest {
    private static final String BIND = "WidgetID:3,ComponentName:com.example.clock/.ClockProvider";
    private LocalServerSocket client;
    private Thread server;

    @Before
    public void startServer() throws IOException {
        // The answer socket is bound before the server thread starts, so the server's reply has
        // somewhere to connect.
        client = new LocalServerSocket("AIR_CLIENT_ADDRESS");
        server = new Thread(() -> AirWidgetServer.main(new String[0]));
        server.start();
    }

    @After
    public void stopClient() throws IOException {
        client.close();
    }

    private void send(String line) throws Exception {
        // The server may not have bound its socket yet, so a refused connect is retried every 100
        // ms; the 50th failure, after about 5 seconds, rethrows the IOException.
        for (int tries = 1; ; tries++) {
            LocalSocket socket = new LocalSocket();
            try {
                socket.connect(new LocalSocketAddress("AIR_SERVER_ADDRESS"));
                // A null line connects and closes without writing anything, so the server sees an
                // empty connection.
                if (line != null) {
                    socket.getOutputStream().write((line + "\n").getBytes(StandardCharsets.UTF_8));
                }
                return;
            } catch (IOException e) {
                if (tries == 50) {
                    throw e;
                }
                Thread.sleep(100);
            } finally {
                socket.close();
            }
        }
    }

    private String answer() throws IOException {
        try (LocalSocket socket = client.accept()) {
            // readAllBytes returns only once the server closes its side, so the answer is
            // everything sent on one connection, and "" when nothing is written.
            return new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private void assertServerEnds() throws InterruptedException {
        // Waits at most 10 seconds; if the thread is still alive afterwards, main has not
        // returned.
        server.join(10000);
        assertFalse(server.isAlive());
    }

    @Test(timeout = 30000)
    public void checkAndEmptyConnectionGetNoAnswerAndServingGoesOn() throws Exception {
        send("CheckServer");
        send(null);
        send("CloseServer:true");
        assertEquals("CloseServer:true", answer());
        assertServerEnds();
    }

    @Test(timeout = 30000)
    public void bindAnswersTheHostsResultAndAMissingFieldMeansNoBind() throws Exception {
        send(BIND);
        assertEquals("BindWidget:false", answer());
        send("WidgetID:3");
        assertEquals("", answer());
        send("CloseServer:true");
        assertEquals("CloseServer:true", answer());
        assertServerEnds();
    }

    @Test(timeout = 30000)
    public void closeInTheSameLineAsABindAnswersBothAndEnds() throws Exception {
        send(BIND + ",CloseServer:true");
        assertEquals("BindWidget:false,CloseServer:true", answer());
        assertServerEnds();
    }
}
