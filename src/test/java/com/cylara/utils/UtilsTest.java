/*
 * Tests the utility classes under Robolectric. BSHttp is run against a loopback JDK HttpServer
 * that echoes method, body and a token header, and against a raw socket that cuts a chunked body
 * short. Further tests start DaemonService and check its foreground notification and overlay
 * window, check that ServiceEx runs setup, connection and release callbacks on its named worker
 * thread, and send log calls through Logger, LogRouter and the private jnilog into a collecting
 * ILog set with BSLog.setup. The logging tests change BSLog's static level and logger and restore
 * both in finally, so later tests see the defaults again.
 */
package com.cylara.utils;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric supplies the Android classes the services, notification and logging tests need.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    /** A loopback server that answers "METHOD body" with an X-Echo header; /missing is a 404. */
    private static HttpServer echoServer() throws Exception {
        // Port 0 lets the system pick a free port, which the test reads back from getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // The request body is read to the end before the answer is sent, so a PUT or POST body
            // is echoed whole.
            try (InputStream in = exchange.getRequestBody()) {
                in.transferTo(body);
            }
            boolean missing = exchange.getRequestURI().getPath().equals("/missing");
            // The answer is never empty, being at least the method and a space, which matters
            // because a length of 0 in sendResponseHeaders would switch the exchange to chunked
            // encoding.
            byte[] out = (exchange.getRequestMethod() + " " + body.toString("UTF-8")).getBytes(StandardCharsets.UTF_8);
            // Echoing X-Token back as X-Echo checks both writeHeader on the request and readHeader
            // on the answer.
            exchange.getResponseHeaders().add("X-Echo", exchange.getRequestHeaders().getFirst("X-Token"));
            exchange.sendResponseHeaders(missing ? 404 : 200, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
        return server;
    }

    /**
     * Runs one full exchange in the order open, request, writeHeader, flush, readContent; the
     * assertions below show method 0 sending GET, 1 PUT and 2 POST.
     */
    private static String send(BSHttp http, int port, int method, String path, byte[] content) {
        http.open("127.0.0.1", port, 0);
        http.request(method, path);
        http.writeHeader("X-Token", "t1");
        int status = http.flush(content, 5000);
        byte[] read = http.readContent();
        // Only readContentLength bytes are decoded because the content buffer can be longer than
        // the answer; an answer without content shows as "null".
        return status + " " + (read == null ? null : new String(read, 0, http.readContentLength(), StandardCharsets.UTF_8));
    }

    @Test
    public void bsHttpSendsGetPutAndPostAndReadsTheAnswer() throws Exception {
        HttpServer server = echoServer();
        int port = server.getAddress().getPort();
        try {
            BSHttp http = new BSHttp();
            assertEquals("200 GET ", send(http, port, 0, "/a", null));
            assertEquals("t1", http.readHeader("X-Echo"));
            // After send returns, the answer's headers and reason phrase can still be read from
            // the same BSHttp.
            assertEquals("OK", http.readDescription());
            assertEquals("200 PUT data", send(http, port, 1, "/a", "data".getBytes(StandardCharsets.UTF_8)));
            // An answer longer than the first 1 KiB buffer grows it.
            String big = new String(new char[3000]).replace('\0', 'x');
            // 3000 x characters, sent as POST and echoed back, give an answer of 3005 bytes.
            assertEquals("200 POST " + big, send(http, port, 2, "/a", big.getBytes(StandardCharsets.UTF_8)));
            // A refused request keeps its status and has no content.
            assertEquals("404 null", send(http, port, 0, "/missing", null));
            http.close();
            // After close there is no content, and its length reads as -1.
            assertNull(http.readContent());
            assertEquals(-1, http.readContentLength());
        } finally {
            server.stop(0);
        }
    }

    /** The server drops the connection in the middle of a 200 answer's body: the request failed. */
    @Test
    public void bsHttpReportsABodyCutShortAsAFailure() throws Exception {
        // A backlog of 1 on loopback with a free port is enough for the single connection this
        // test makes.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread answer = new Thread(() -> {
                try (Socket socket = server.accept()) {
                    BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                    // The empty loop body reads and drops request lines until the blank line that
                    // ends the headers.
                    for (String line = request.readLine(); line != null && !line.isEmpty(); line = request.readLine()) {
                    }
                    // A chunk of 100 bytes, of which 7 come.
                    socket.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n64\r\npartial"
                            .getBytes(StandardCharsets.UTF_8));
                } catch (Exception ignored) {
                }
            });
            answer.start();
            BSHttp http = new BSHttp();
            http.open("127.0.0.1", server.getLocalPort(), 0);
            http.request(0, "/a");
            // flush reports -1 because the body ends before its chunk is complete, even though the
            // status line said 200.
            assertEquals(-1, http.flush(null, 5000));
            // Joining makes sure the answering thread has finished before the server socket is
            // closed.
            answer.join();
        }
    }

    @Test
    public void daemonServiceRunsInTheForegroundWithItsNotification() {
        // The extras give the notification's small icon and its title.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DaemonService.class)
                .putExtra("smallIconId", android.R.drawable.ic_media_play)
                .putExtra("contentTitle", "Cloud game");
        Application app = RuntimeEnvironment.getApplication();
        // Allowing the system-alert-window op for this app's uid and package lets the service add
        // its overlay window.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW,
                android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // create then startCommand with flags 0 and start id 1, as the system would start the
        // service.
        DaemonService service = Robolectric.buildService(DaemonService.class, intent).create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The service puts itself in the foreground under notification id 100, with a fixed text
        // checked below.
        assertEquals(100, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("Cloud game", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("zennorio is running...", notification.extras.getString(Notification.EXTRA_TEXT));
        // With the overlay right granted, its overlay window is one that Android 8.0 and later let an app add.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE))).getViews();
        // Exactly one window was added by the service.
        assertEquals(1, windows.size());
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, ((WindowManager.LayoutParams) windows.get(0).getLayoutParams()).type);
    }

    /** The smallest ServiceEx: records on which thread each step runs. */
    public static class RecordingService extends ServiceEx {
        /**
         * Static because Robolectric constructs the service itself, so the test cannot hand it a
         * list; the worker thread writes while the test thread reads.
         */
        static final List<String> steps = new CopyOnWriteArrayList<>();
        /**
         * Set freshly before each build, since releaseService counts it down.
         */
        static CountDownLatch released;

        public RecordingService() {
            // The tag names the worker thread, which is why each step ends in "@recording-worker".
            tag = "recording-worker";
        }

        private void add(String step) {
            steps.add(step + "@" + Thread.currentThread().getName());
        }

        @Override protected IBinder createBinder() { return new Binder(); }
        /**
         * The returned IInterface's asBinder hands back the binder it was given.
         */
        @Override protected IInterface createInterface(ComponentName name, IBinder service) { return () -> service; }
        @Override protected void setupService() { add("setup"); }
        @Override protected void releaseService() { add("release"); released.countDown(); }
        @Override protected void onServiceAttached(ComponentName name, IInterface service) { add("attached " + name.getClassName()); }
        @Override protected void onServiceDetached(ComponentName name, IInterface service) { add("detached " + name.getClassName()); }
        @Override public boolean handleMessage(android.os.Message msg) { return false; }
    }

    @Test
    public void serviceExHandsConnectionsToItsWorkerThread() throws Exception {
        // Both statics are reset first, since a previous run would leave entries and a spent
        // latch.
        RecordingService.steps.clear();
        RecordingService.released = new CountDownLatch(1);
        ServiceController<RecordingService> controller = Robolectric.buildService(RecordingService.class).create();
        RecordingService service = controller.get();
        ComponentName peer = new ComponentName("com.example", "com.example.Peer");
        // The connect and disconnect calls are made on the test thread; the thread names in the
        // steps show they were handed to the worker.
        service.onServiceConnected(peer, new Binder());
        service.onServiceDisconnected(peer);
        // A peer that was never connected is not reported.
        service.onServiceDisconnected(new ComponentName("com.example", "com.example.Other"));
        // onDestroy quits the worker at once, dropping what it has not run yet.
        for (int i = 0; i < 500 && RecordingService.steps.size() < 3; i++) {
            Thread.sleep(10);
        }
        controller.destroy();
        // Release runs on the worker, so the test waits up to five seconds for it before reading
        // the steps.
        assertTrue(RecordingService.released.await(5, TimeUnit.SECONDS));
        assertEquals(List.of("setup@recording-worker", "attached com.example.Peer@recording-worker",
                "detached com.example.Peer@recording-worker", "release@recording-worker"), RecordingService.steps);
    }

    /** A logger that adds each line, with its level's letter, to lines. */
    private static ILog sink(List<String> lines) {
        // Each level adds its own letter, so the checks below can tell warn, info and error lines
        // apart.
        return new ILog() {
            @Override public void debug(String tag, String message) { lines.add("D " + tag + " " + message); }
            @Override public void error(String tag, String message) { lines.add("E " + tag + " " + message); }
            @Override public void info(String tag, String message) { lines.add("I " + tag + " " + message); }
            @Override public void warn(String tag, String message) { lines.add("W " + tag + " " + message); }
        };
    }

    @Test
    public void logRouteReachesTheLoggerSetUpThroughBSLog() {
        List<String> lines = new CopyOnWriteArrayList<>();
        // From here on all three routes write into lines until finally restores the default
        // logger.
        BSLog.setup(sink(lines));
        try {
            // At INFO the Logger.debug call below is dropped, leaving two lines.
            BSLog.setLogLevel(Log.INFO);
            Logger.debug("T", "dropped below the level");
            // The format string is filled in, so "%d left" with 3 logs "3 left".
            Logger.w("T", "%d left", 3);
            LogRouter.info("R", "routed");
            assertEquals(2, lines.size());
            // BSLog prefixes the caller's place ("[file:line:method()]"), which Robolectric's
            // instrumentation of BSLog shifts here, so only its frame is checked.
            assertTrue(lines.get(0), lines.get(0).matches("W \\[bs-java]\\[T] \\[.+:\\d+:.+\\(\\)] 3 left"));
            assertTrue(lines.get(1), lines.get(1).matches("I \\[bs-java]\\[R] \\[.+:\\d+:.+\\(\\)] routed"));
        } finally {
            BSLog.setLogLevel(Log.DEBUG);
            BSLog.useDefaultLogger();
        }
    }

    /** The engine logs through jnilog, as its native side calls it, from several threads at once. */
    @Test
    public void nativeLogsFromSeveralThreadsArriveWhole() throws Exception {
        List<String> lines = new CopyOnWriteArrayList<>();
        List<Throwable> failures = new CopyOnWriteArrayList<>();
        // jnilog is private and static, so it is reached by reflection and invoked with a null
        // receiver.
        Method jnilog = BSLog.class.getDeclaredMethod("jnilog", int.class, ByteBuffer.class, ByteBuffer.class);
        jnilog.setAccessible(true);
        BSLog.setup(sink(lines));
        try {
            BSLog.setLogLevel(Log.INFO);
            Thread[] threads = new Thread[4];
            for (int t = 0; t < threads.length; t++) {
                String tag = "engine-" + t;
                threads[t] = new Thread(() -> {
                    try {
                        for (int i = 0; i < 2000; i++) {
                            // The message holds a non-ASCII é as two UTF-8 bytes, so the check
                            // also covers decoding of multibyte text from the buffers.
                            jnilog.invoke(null, Log.INFO, ByteBuffer.wrap(tag.getBytes(StandardCharsets.UTF_8)),
                                    ByteBuffer.wrap(("frame " + i + " décodée").getBytes(StandardCharsets.UTF_8)));
                        }
                    } catch (Throwable e) {
                        failures.add(e);
                    }
                });
                threads[t].start();
            }
            for (Thread thread : threads) {
                thread.join();
            }
            assertEquals(List.of(), failures);
            // Four threads of 2000 calls each give 8000 lines.
            assertEquals(8000, lines.size());
            for (String line : lines) {
                // Each line must match whole, showing no line mixes text from two threads.
                assertTrue(line, line.matches("I \\[bs-jni]\\[engine-\\d] frame \\d+ décodée"));
            }
        } finally {
            // Restores the level and logger, even after a failure, because BSLog's settings are
            // static and shared with other tests.
            BSLog.setLogLevel(Log.DEBUG);
            BSLog.useDefaultLogger();
        }
    }
}
