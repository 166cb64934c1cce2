/*
 * Sends one file to a peer in throttled chunks through TransferListener.sendBuffer, driven by
 * messages on the handler. onStart sends a knock and arms a 3 s timeout. The peer's reply, passed
 * to onRspKnock, sets the start offset, opens the file there and starts the chunk loop. Each chunk
 * schedules the next after schedInterval and pauses while more than 512 KiB is unacknowledged
 * (onAck moves ackOffset). Reaching the file size sends an end-of-file message with a 10 s timeout
 * that onRspEof cancels, and every failure or timeout goes to fail.
 */
package ixdevia.ixdevia.ixdevia;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import com.cylara.acsdk.media.BasePlayer;
import com.cylara.utils.FileUtils;
import com.cylara.utils.Logger;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

import org.json.JSONObject;

final class FileSender extends BasePlayer {
  private static final int WHAT_REQ_KNOCK = 1;
  private static final int WHAT_REQ_EOF = 2;
  private static final int WHAT_SEND_CHUNK = 303;
  private static final int WHAT_SEND_EOF = 305;
  private static final long TIMEOUT_REQ_KNOCK = 3000L;
  private static final long TIMEOUT_REQ_EOF = 10000L;

  final Packet header;
  private final TransferListener listener;
  private int schedInterval;
  private RandomAccessFile file;
  private long step;
  private int bitrate;
  private long ackOffset;
  private long nextReport;
  private long lastTime;
  private long bytesSent;

  /**
   * Only path and extra are taken from the key. Size and token are recomputed from the file as it
   * is now, and offset stays zero until the knock reply supplies one.
   */
  FileSender(TransferListener listener, String key) {
    super("FileSender", 0, null);
    this.listener = listener;

    // parse key
    Packet md = new Packet((ByteBuffer) null, (byte[]) null);
    md.parseKey(key);

    // create send file header
    File file = new File(md.path);
    header = new Packet(file, md.extra);
  }

  FileSender(TransferListener listener, String uri, JSONObject extra) {
    super("FileSender", 0, null);
    this.listener = listener;

    // create send file header
    header = new Packet(new File(uri), extra != null ? extra.toString() : null);
  }

  @Override
  public boolean onData(Object data) {
    return false;
  }

  /**
   * Converts the bitrate into chunks per second and waits the reciprocal plus 1 ms. At 256 kbps
   * with 32768-byte chunks, 32000 bytes/s gives about 0.98 chunks/s and 1025 ms; at 80000 kbps it
   * gives about 305 chunks/s and 4 ms.
   */
  private static int calcSchedInterval(int brKbps, int chunkSize) {
    float fps = ((float) (brKbps * 1000 >> 3) / chunkSize);
    return (int) (1000 / fps + 1);
  }

  @Override
  protected void onStart() {
    bitrate = params.getInt("brKbps");

    // clamp into range
    bitrate = Math.min(80000, bitrate);
    bitrate = Math.max(256, bitrate);
    int chunkSize = 1024 * 32;
    // Clamping first keeps brKbps * 1000 within int range and keeps the interval between 4 and
    // 1025 ms.
    schedInterval = calcSchedInterval(bitrate, chunkSize);
    // at least 1, otherwise nextThreshold() never ends for tiny files
    step = Math.max(1L, header.size / 20);
    Logger.info(tag, "brKbps:" + bitrate + ", chunk:" + chunkSize +
        ", schedInterval:" + schedInterval);

    ByteBuffer output = header.writeKnock();
    // flip makes the written header the readable range handed to sendBuffer.
    output.flip();
    Logger.info(tag, "reqKnock: " + header);
    // The timeout is armed before sending, so that a reply arriving at once can cancel it.
    sendMessageDelayed(WHAT_REQ_KNOCK, TIMEOUT_REQ_KNOCK);
    listener.sendBuffer(output);
  }

  @Override
  protected void onStop() {
    FileUtils.closeQuietly(file);
  }

  @Override
  public boolean handleMessage(Message msg) {
    // Both timeouts and any exception from sending end in fail; every message is reported as
    // handled.
    Exception error = null;
    switch (msg.what) {
      case WHAT_REQ_EOF:
        error = new RuntimeException("rspEofTimeout");
        break;
      case WHAT_SEND_CHUNK:
        try {
          sendChunk();
        } catch (Exception e) {
          error = e;
        }
        break;
      case WHAT_REQ_KNOCK:
        error = new RuntimeException("rspKnockTimeout");
        break;
      case WHAT_SEND_EOF:
        try {
          sendEof();
        } catch (Exception e) {
          error = e;
        }
        break;
    }

    if (error != null) {
      fail(error);
    }

    return true;
  }

  void onRspEof(Packet rsp) {
    Handler handler = getHandler();
    if (handler != null) {
      handler.removeMessages(WHAT_REQ_EOF);
    }

    Logger.info(tag, "onRspEof: " + rsp);
    finished = true;
    listener.onDone(header.token, header.path, header.extra);
  }

  void onRspKnock(Packet rsp) {
    try {
      Handler handler = getHandler();
      if (handler != null) {
        handler.removeMessages(WHAT_REQ_KNOCK);
      }
      // Sending resumes at the peer's offset. ackOffset starts there so the window begins empty,
      // and progress thresholds are aligned to it.
      long offset = rsp.offset;
      header.offset = offset;

      ackOffset = offset;
      nextReport = nextThreshold(offset);
      lastTime = SystemClock.uptimeMillis();

      int what;
      if (header.offset < header.size) {
        Logger.info(tag, "onRspKnock: " + header);
        file = new RandomAccessFile(header.path, "r");
        file.seek(header.offset);
        what = WHAT_SEND_CHUNK;
      } else {
        what = WHAT_SEND_EOF;   // file is all sent, eof
      }
      sendMessage(what);
    } catch (Exception e) {
      fail(e);
    }
  }

  private void sendEof() throws IOException {
    ByteBuffer output = header.writeEof();
    output.flip();
    Logger.info(tag, "reqEof: " + header + "," + header.extra);
    sendMessageDelayed(WHAT_REQ_EOF, TIMEOUT_REQ_EOF);
    if (!listener.sendBuffer(output)) {
      throw new IOException("sendBuffer() fail");
    }
  }

  private void sendChunk() throws IOException {
    // Flow control: when more than 512 KiB has been sent beyond the last acknowledged offset, the
    // chunk is deferred by one interval without reading.
    long max = 1024 * 512; // max window size

    if ((header.offset - ackOffset) > max) {
      sendMessageDelayed(WHAT_SEND_CHUNK, schedInterval);
      return;
    }

    ByteBuffer output = header.writeChunk();
    int pos = output.position();
    // The chunk fills whatever space the header left in the 32 KiB buffer and is read directly
    // into the backing array at the buffer's position.
    int limit = output.remaining();
    int nread = file.read(header.array, pos, limit);
    output.position(pos + nread).flip();
    if (!listener.sendBuffer(output)) {
      throw new IOException("sendBuffer() fail");
    }
    header.offset += nread;
    bytesSent += nread;

    if (header.offset >= header.size) {
      // queue eof
      sendMessage(WHAT_SEND_EOF);
    } else {
      sendMessageDelayed(WHAT_SEND_CHUNK, schedInterval);
    }

    // Progress is reported each time the offset passes a multiple of step, about every 5% of the
    // file.
    if (header.offset >= nextReport) {
      nextReport += step;
      long now = SystemClock.uptimeMillis();
      // Bits divided by milliseconds gives kilobits per second, so 65536 bytes sent over 500 ms is
      // 524288 / 500, about 1049 kbps.
      float rate = (bytesSent << 3) / ((float) (now - lastTime));    // Kbps
      lastTime = now;
      bytesSent = 0;
      listener.onProgress(header.token, header.path, (float) header.offset / header.size, rate);
    }
  }

  /**
   * Returns the smallest multiple of step strictly above offset. With size 1000, step 50 and
   * offset 120, it returns 150.
   */
  private long nextThreshold(long offset) {
    long th = 0;
    while (th <= offset) {
      th += step;
    }
    return th;
  }

  void onAck(Packet ack) {
    ackOffset = ack.offset;
  }

  /**
   * The peer's extra text becomes the error message.
   */
  void failFromResponse(Packet rsp) {
    fail(new RuntimeException(rsp.extra));
  }

  /**
   * Hands the listener the current offset and a resume key built from size, offset, path and
   * extra, which the key constructor can take back.
   */
  void fail(Exception cause) {
    finished = true;
    listener.onError(header.token, header.path, header.offset, header.toKey(), cause);
  }
}
