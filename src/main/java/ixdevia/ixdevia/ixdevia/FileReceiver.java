/*
 * Writes one incoming file into a download directory from a packet sequence: a knock, any number
 * of data chunks, then an end-of-file. onKnock checks that the target stays inside the base
 * directory and replies with the byte count already on disk, so the sender can resume from there.
 * onData appends each chunk, echoes the new offset and reports progress in about 5% steps. onEof
 * closes the file, checks an optional MD5 and acknowledges. Every failure sends an error message
 * back and reports through owner.onError.
 */
package ixdevia.ixdevia.ixdevia;

import android.os.SystemClock;
import android.text.TextUtils;

import com.cylara.utils.FileUtils;
import com.cylara.utils.Logger;
import com.cylara.utils.Md5Utils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;

import org.json.JSONObject;

/**
 * 文件下载任务
 */
final class FileReceiver {

    // binding object
    private final TransferListener owner;
    private final File baseDir;
    private final File targetFile;

    // resumable file
    private RandomAccessFile outputFile;

    // report progress
    private long lastProgressTime;
    private long progressStep;
    private long nextProgressPos;
    private long bytesSinceReport;

    FileReceiver(TransferListener owner, Packet request, String outdir) {
        this.owner = owner;
        this.baseDir = new File(outdir);
        this.targetFile = new File(outdir, request.path);
    }

    private void checkTarget() throws IOException {
        String base = baseDir.getCanonicalPath();
        String target = targetFile.getCanonicalPath();
        // Canonical paths resolve .. and links. The trailing separator also rejects sibling
        // folders, so with base /a/Download both ../x and /a/Download2/x fail.
        if (!target.startsWith(base.endsWith(File.separator) ? base : base + File.separator)) {
            throw new IOException("invalid path: " + targetFile.getPath());
        }
    }

    private long computeProgressThreshold(long currentPos) {
        long limit = 0;
        // Finds the first multiple of progressStep that is above currentPos: step 50 with offset
        // 120 gives 150, and offset 0 gives 50.
        while (limit <= currentPos) {
            limit += progressStep;
        }
        return limit;
    }

    private void verifyMd5(Packet eofRequest) {
        try {
            // With no extra, or no fileMd5 in it, the file is accepted unchecked. A mismatch
            // deletes the file, so the next knock reports offset 0 and the transfer restarts. A
            // malformed extra throws a JSONException.
            if (!TextUtils.isEmpty(eofRequest.extra)) { // with fileMd5 check
                try {
                    String fileMd5 = new JSONObject(eofRequest.extra).optString("fileMd5");
                    if (!TextUtils.isEmpty(fileMd5)) {
                        String fileMd5Echo = Md5Utils.getFileMd5(targetFile);
                        if (!fileMd5Echo.equals(fileMd5)) {
                            Logger.info("FileReceiver", "md5: " + fileMd5 + ", " + fileMd5Echo);
                            targetFile.delete();
                            throw new RuntimeException("@fileMd5 is not matched");
                        }
                    }
                } catch (Exception e) {
                    throw e;
                }
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    // ---------------------------------------------------------------------------------------------

    void closeFile() {

        // Can be called repeatedly. Clearing the field makes onData reopen the file on the next
        // chunk.
        if (outputFile != null) {
            FileUtils.closeQuietly(outputFile);
            outputFile = null;
        }

    }

    void onKnock(Packet knockRequest) {

        try {
            checkTarget();
        } catch (IOException e) {
            replyError(knockRequest, e);
            failTransfer(knockRequest, e);
            return;
        }

        // The reply carries the local length as the offset, letting the sender skip bytes already
        // written; a new file starts at 0.
        knockRequest.offset = targetFile.exists() ? targetFile.length() : 0;
        Logger.info("FileReceiver", "onReqKnock: " + knockRequest);

        //report progress
        progressStep = Math.max(1, knockRequest.size / 20); // 5%
        nextProgressPos = computeProgressThreshold(knockRequest.offset);
        lastProgressTime = SystemClock.uptimeMillis();

        // rspKnock
        ByteBuffer knockResponse = knockRequest.writeKnockReply();
        ((Buffer) knockResponse).flip();

        Logger.info("FileReceiver", "rspKnock: " + knockRequest);
        if (!owner.sendBuffer(knockResponse)) {
            failTransfer(knockRequest, new IOException("sendBuffer() fail"));
        }

    }

    void failTransfer(Packet request, Exception error) {
        closeFile();
        owner.onError(request.token, targetFile.getPath(), request.offset, null, error);
    }

    void onEof(Packet eofRequest) {
        try {

            // reqEof
            Logger.info("FileReceiver", "onReqEof: " + eofRequest + "," + eofRequest.extra);

            // Closed before hashing, so the digest and any delete act on the completed file.
            closeFile();

            verifyMd5(eofRequest);

            // rspEof
            ByteBuffer eofResponse = eofRequest.writeEofAck();
            ((Buffer) eofResponse).flip();
            Logger.info("FileReceiver", "rspEof: " + eofRequest);
            owner.sendBuffer(eofResponse);

            owner.onDone(eofRequest.token, targetFile.getPath(), eofRequest.extra);

        } catch (Exception e) {
            replyError(eofRequest, e);
            failTransfer(eofRequest, e);
        }
    }

    void replyError(Packet request, Exception e) {
        // Alters the request packet itself: its extra becomes the exception text, which is copied
        // into a new Packet for the reply.
        request.extra = e.toString();
        request.extraBytes = request.extra.getBytes();
        ByteBuffer error = new Packet(request).writeExtraMessage();
        ((Buffer) error).flip();
        owner.sendBuffer(error);
    }

    void onData(Packet chunkRequest) {

        try {

            // save data
            if (outputFile == null) {
                checkTarget();
                if (!targetFile.exists()) {
                    targetFile.getParentFile().mkdirs();
                    targetFile.createNewFile();
                }
                outputFile = new RandomAccessFile(targetFile, "rw");
                outputFile.seek(targetFile.length());
            }

            final int begin = chunkRequest.buffer.position();
            final int len = chunkRequest.buffer.remaining();
            // Requires an array-backed buffer, and writes the bytes from position to limit.
            final byte[] data = chunkRequest.buffer.array();
            outputFile.write(data, begin, len);
            chunkRequest.offset += len;
            bytesSinceReport += len;

            // resume-position notice
            ByteBuffer chunkResponse = chunkRequest.writeChunkAck();
            ((Buffer) chunkResponse).flip();
            owner.sendBuffer(chunkResponse);

            // report progress
            if (chunkRequest.offset >= nextProgressPos) {
                nextProgressPos += progressStep;
                long nowTime = SystemClock.uptimeMillis();
                // Bytes times 8, divided by milliseconds, gives kilobits per second: 65536 bytes
                // in 100 ms yields 5242.88.
                float speedKbps = (bytesSinceReport << 3) / (float) (nowTime - lastProgressTime);
                lastProgressTime = nowTime;
                bytesSinceReport = 0;
                owner.onProgress(chunkRequest.token, targetFile.getPath(), (float) chunkRequest.offset / chunkRequest.size, speedKbps);
            }

        } catch (Exception e) {
            replyError(chunkRequest, e);
            failTransfer(chunkRequest, e);
        }

    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
