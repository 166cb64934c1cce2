/*
 * Tests uploads between two TransferManager peers wired back to back. Each Peer's sendBuffer
 * copies the outgoing packet and hands it to the other peer's onPacket on one shared single-thread
 * executor, so packets in both directions arrive in send order. A test starts an upload on the
 * first peer, then steps Robolectric's system clock until the sender reports done or error through
 * the onDone and onError overrides. Knobs on Peer cut the link after some chunk packets or drop
 * type-304 packets, which lets the tests cover resume from the state saved under "lfts", the
 * window of unacknowledged data, and the MD5 check.
 */
package ixdevia.ixdevia.ixdevia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.robolectric.RuntimeEnvironment;

import com.cylara.utils.Md5Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Two TransferManagers back to back over an in-order "network" thread: the uploader's sendBuffer
 * reaches the receiver's onPacket and back, as over the device's WebSocket.
 */
@RunWith(RobolectricTestRunner.class)
public class TransferTest {

    /**
     * The volatile fields let the test thread poll values that are set while packets are being
     * handled.
     */
    static final class Peer extends TransferManager {
        final ExecutorService net;
        Peer other;
        /**
         * Counts how many more type-303 (chunk) packets may pass before the link goes silent.
         */
        volatile int chunksBeforeCut = Integer.MAX_VALUE;
        volatile boolean cut;
        volatile boolean dropAcks;
        /**
         * Payload bytes in the chunk packets actually forwarded. The resume test compares this
         * with the bytes the receiver was missing.
         */
        final AtomicLong payloadSent = new AtomicLong();
        volatile String done;
        volatile String error;

        Peer(Context context, ExecutorService net) {
            super(context);
            this.net = net;
        }

        @Override
        public boolean sendBuffer(ByteBuffer buffer) {
            // Reads the type from the first two bytes without moving the position, so the copy
            // below still holds the whole packet.
            int type = buffer.getShort(buffer.position());
            // Delivery happens later on the network thread, so the peer gets its own bytes, not
            // the caller's buffer. The get also consumes the original buffer, as a real send
            // would.
            byte[] copy = new byte[buffer.remaining()];
            buffer.get(copy);
            // With chunksBeforeCut at 3, the first three chunks bring it to 2, 1 and 0 and pass.
            // The fourth brings it to -1 and sets cut. From then on every packet from this peer,
            // of any type, is swallowed, while sendBuffer still reports success.
            if (type == 303 && --chunksBeforeCut < 0) {
                cut = true;
            }
            if (cut || type == 304 && dropAcks) {
                return true;
            }
            // Counts only the payload: whatever follows an 18-byte head and two length-prefixed
            // fields. If the short at offset 18 is 5, the position moves to 18 + 2 + 5 = 25. The
            // second field's length is then read at 25, and everything past that field counts.
            if (type == 303) {
                ByteBuffer b = ByteBuffer.wrap(copy);
                b.position(18);
                b.position(b.position() + 2 + b.getShort(18));
                b.position(b.position() + 2 + b.getShort(b.position()));
                payloadSent.addAndGet(b.remaining());
            }
            net.execute(() -> other.onPacket(ByteBuffer.wrap(copy)));
            return true;
        }

        @Override
        public void onDone(String token, String path, String extra) {
            super.onDone(token, path, extra);
            done = path + ";" + extra;
        }

        @Override
        public void onError(String token, String path, long offset, String key, Exception e) {
            super.onError(token, path, offset, key, e);
            error = String.valueOf(e);
        }
    }

    final Context context = RuntimeEnvironment.getApplication();
    /**
     * One thread serves as the wire for every peer in a test, so deliveries in both directions run
     * one at a time.
     */
    final ExecutorService net = Executors.newSingleThreadExecutor();

    Peer[] pair() {
        Peer sender = new Peer(context, net);
        Peer receiver = new Peer(context, net);
        sender.other = receiver;
        receiver.other = sender;
        return new Peer[]{sender, receiver};
    }

    File source(int size) throws Exception {
        byte[] data = new byte[size];
        // Seeding with the size makes each file's content repeatable for that size.
        new Random(size).nextBytes(data);
        File file = new File(context.getFilesDir(), "app-" + size + ".apk");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return file;
    }

    File received(File source) {
        // The file name contains the source's full absolute path, joined under the external
        // Download directory; a File child that starts with a slash is still appended to the
        // parent.
        return new File(context.getExternalFilesDir(null) + "/Download", source.getAbsolutePath());
    }

    JSONObject extra(File file, String md5) throws Exception {
        return new JSONObject().put("action", "installApk").put("pkgName", "a.b").put("fileMd5", md5);
    }

    /** Runs the handlers' virtual clock, 4 ms per real millisecond, until done or 60 s. */
    static void runUntil(BooleanSupplier done) throws Exception {
        runFor(done, 60_000);
    }

    static void runFor(BooleanSupplier done, long virtualMs) throws Exception {
        // Each pass sleeps one real millisecond so the network thread can deliver, then advances
        // the clock 4 ms. 60 000 virtual ms is at most 15 000 passes, ending early once done
        // holds.
        for (int i = 0; i < virtualMs / 4 && !done.getAsBoolean(); i++) {
            Thread.sleep(1);
            ShadowSystemClock.advanceBy(Duration.ofMillis(4));
        }
    }

    SharedPreferences saved() {
        // The tests expect an unfinished upload's token to stay here and to be removed once it
        // completes.
        return context.getSharedPreferences("lfts", Context.MODE_PRIVATE);
    }

    @Test
    public void uploadIsReceivedWrittenAndChecked() throws Exception {
        Peer[] p = pair();
        File file = source(200_000);
        String token = p[0].startUpload(file.getPath(), extra(file, Md5Utils.getFileMd5(file)), 100000);
        assertNotNull(token);
        assertNull(p[0].startUpload(file.getPath(), null, 100000));   // already queued
        runUntil(() -> p[0].done != null);

        assertNull(p[0].error);
        assertTrue(p[0].done.contains("installApk"));
        assertTrue(p[1].done.contains("installApk"));
        assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(received(file).toPath()));
        assertFalse(saved().contains(token));
    }

    @Test
    public void interruptedUploadResumesFromReceiversLength() throws Exception {
        Peer[] p = pair();
        File file = source(300_000);
        // Three chunks get through, so the receiver keeps a partial file and the sender times out
        // waiting for the end.
        p[0].chunksBeforeCut = 3;
        String token = p[0].startUpload(file.getPath(), extra(file, Md5Utils.getFileMd5(file)), 100000);
        runUntil(() -> p[0].error != null);   // no EOF ack within 10 s
        assertTrue(p[0].error, p[0].error.contains("rspEofTimeout"));
        assertTrue(saved().contains(token));
        long partial = received(file).length();
        assertTrue(partial > 0 && partial < file.length());

        // A fresh sender knows nothing of the upload, so startUpload must rebuild it from the
        // saved state and return the same token.
        Peer again = new Peer(context, net);
        again.other = p[1];
        p[1].other = again;
        assertEquals(token, again.startUpload(file.getPath(), null, 100000));
        runUntil(() -> again.done != null);

        assertTrue(again.done.contains("installApk"));   // the saved header's extra
        // The new sender sends only the bytes the receiver lacks, so it resumed from the
        // receiver's length rather than from zero.
        assertEquals(file.length() - partial, again.payloadSent.get());
        assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(received(file).toPath()));
        assertFalse(saved().contains(token));
    }

    @Test
    public void interruptedUploadWithoutExtraResumes() throws Exception {
        Peer[] p = pair();
        File file = source(120_000);
        // One chunk passes before the cut, and there was no extra.
        p[0].chunksBeforeCut = 1;
        p[0].startUpload(file.getPath(), null, 100000);
        runUntil(() -> p[0].error != null);

        Peer again = new Peer(context, net);
        again.other = p[1];
        p[1].other = again;
        again.startUpload(file.getPath(), null, 100000);   // rebuilt from the key saved with an empty extra
        runUntil(() -> again.done != null);
        assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(received(file).toPath()));
    }

    @Test
    public void unackedDataStopsAtTheWindow() throws Exception {
        Peer[] p = pair();
        // The receiver's type-304 packets never arrive, so the sender gets no reply for anything
        // it sends.
        p[1].dropAcks = true;
        File file = source(1_500_000);
        p[0].startUpload(file.getPath(), null, 100000);
        runFor(() -> false, 2000);
        long sent = p[0].payloadSent.get();
        // 512 KiB is 524 288 bytes, and the accepted range is 491 520 to 557 056, one 32 KiB step
        // either way. A 1.5 MB file is far larger, so only the window can stop the sender.
        assertTrue(String.valueOf(sent), sent > 512 * 1024 - 32 * 1024 && sent <= 512 * 1024 + 32 * 1024);
        assertNull(p[0].done);
    }

    @Test
    public void md5MismatchIsAnErrorOnBothSides() throws Exception {
        Peer[] p = pair();
        File file = source(50_000);
        // The extra's fileMd5 does not match the file, so the check fails once all bytes are in.
        String token = p[0].startUpload(file.getPath(), extra(file, "0123"), 100000);
        runUntil(() -> p[0].error != null);
        assertTrue(p[0].error, p[0].error.contains("fileMd5"));
        assertTrue(p[1].error.contains("fileMd5"));
        // The receiver is expected to delete the file it wrote when the check fails.
        assertFalse(received(file).exists());
        assertTrue(saved().contains(token));   // offset > 0: kept for a resume
    }
}
