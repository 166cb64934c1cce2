/*
 * Builds and parses the big-endian binary messages of a file transfer in one reusable buffer, and
 * carries the file's metadata between messages. Each write method clears the buffer, writes the
 * common header and, for some types, a length-prefixed extra string, then leaves the position
 * after the data, so callers must flip before sending. readMessage reads the header and then the
 * extra field for the types that carry one. toKey and parseKey pack size, offset, path and extra
 * into one encoded string so a transfer can be rebuilt later.
 */
package ixdevia.ixdevia.ixdevia;

import android.text.TextUtils;

import com.cylara.utils.Codec;

import java.io.File;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

final class Packet {
  final byte[] array;
  final ByteBuffer buffer;
  int type;
  long size;       // file size
  long offset;     // chunk offset
  String token;    // derived from path and size
  byte[] tokenBytes;
  String path;
  byte[] pathBytes;
  String extra;
  byte[] extraBytes;

  // file transfer messages
  Packet(ByteBuffer buffer, byte[] array) {
    // Only a caller-supplied array is kept in array, because FileSender reads file data straight
    // into it behind the header. A passed-in buffer leaves array null, and two nulls leave buffer
    // null too, which suits a packet used only for parseKey.
    if ((buffer == null) && (array != null)) {
      this.array = array;
      buffer = ByteBuffer.wrap(array);
    } else {
      this.array = null;
    }

    this.buffer = buffer;
    if (this.buffer != null) {
      this.buffer.order(ByteOrder.BIG_ENDIAN);
    }
  }

  Packet(File file, String extra) {
    this(null, new byte[1024 * 32]);

    path = file.getAbsolutePath();
    pathBytes = path.getBytes();
    size = file.length();
    token = makeToken(path, size);
    tokenBytes = token.getBytes();
    this.extra = extra;
    if (!TextUtils.isEmpty(this.extra)) {
      extraBytes = this.extra.getBytes();
    }
  }

  /**
   * Copies the metadata but not type, and gets a fresh 32 KiB buffer; the byte arrays are the same
   * references as in the source.
   */
  Packet(Packet of) {
    this(null, new byte[1024 * 32]);
    token       = of.token;
    path        = of.path;
    extra       = of.extra;
    tokenBytes  = of.tokenBytes;
    pathBytes   = of.pathBytes;
    extraBytes  = of.extraBytes;
    offset      = of.offset;
    size        = of.size;
  }

  static String makeToken(String path, long size) {
    return Codec.digest(path + ";" + size);
  }

  String toKey() {
    String info = size + ";" + offset + ";" + path + ";" + (extra != null ? extra : "");
    return Codec.encode(info.getBytes());
  }

  /**
   * The decoded text must split into four semicolon-separated fields in toKey order; the last,
   * extra, may be empty and keeps any semicolons of its own. With fewer it returns false and
   * leaves the fields unchanged, and a non-numeric size or offset throws NumberFormatException.
   */
  boolean parseKey(String key) {
    boolean res = false;
    byte[] bytes = Codec.decode(key);
    if (bytes != null) {
      String string = new String(bytes);
      String[] parts = string.split(";", 4);
      if ((parts != null) && (parts.length >= 4)) {
        size = Long.valueOf(parts[0]);
        offset = Long.valueOf(parts[1]);
        path = parts[2];
        extra = parts[3];
        res = true;
      }
    }
    return res;
  }

  ByteBuffer writeKnock() {
    return writeHeader((short) 301);
  }

  ByteBuffer writeChunk() {
    return writeHeader((short) 303);
  }

  ByteBuffer writeEof() {
    return writeExtra((short) 305);
  }

  ByteBuffer writeEofAck() {
    return writeExtra((short) 306);
  }

  ByteBuffer readMessage() {
    readHeader();
    switch (type) {
      case 305:    // eof
      case 306:    // eofAck
        readExtra();
        break;
      case 307:    // extraMessage
        readPayload();
        break;
      default:
        break;
    }
    return buffer;
  }

  ByteBuffer writeExtraMessage() {
    writeHeader((short) 307);
    buffer.putShort((short) extraBytes.length);
    buffer.put(extraBytes);
    return buffer;
  }

  /**
   * Fields are read in the same order writeHeader writes them; lengths are masked with 0xFFFF so
   * each prefix reads as 0 to 65535 rather than negative.
   */
  private ByteBuffer readHeader() {
    type = buffer.getShort();
    size = buffer.getLong();
    offset = buffer.getLong();
    tokenBytes = readBytes(buffer.getShort() & 0xFFFF);
    token = new String(tokenBytes);
    pathBytes = readBytes(buffer.getShort() & 0xFFFF);
    path = new String(pathBytes);
    return buffer;
  }

  /**
   * Checks the declared length against what is left, so a truncated message fails with
   * BufferUnderflowException before anything is allocated.
   */
  private byte[] readBytes(int length) {
    if (length > buffer.remaining()) {
      throw new BufferUnderflowException();
    }
    byte[] bytes = new byte[length];
    buffer.get(bytes);
    return bytes;
  }

  /**
   * Layout is short type, long size, long offset, then token and path each preceded by a short
   * length. With a 40-byte token and a 20-byte path, the header takes 2+8+8+2+40+2+20 = 82 bytes.
   */
  private ByteBuffer writeHeader(short type) {
    buffer.clear();
    buffer.putShort(type);
    buffer.putLong(size);
    buffer.putLong(offset);
    buffer.putShort((short) tokenBytes.length);
    buffer.put(tokenBytes);
    buffer.putShort((short) pathBytes.length);
    buffer.put(pathBytes);
    return buffer;
  }

  /**
   * A missing extra is written as length zero, so the reader always finds a length field.
   */
  private ByteBuffer writeExtra(short type) {
    writeHeader(type);
    if (extraBytes != null) {
      buffer.putShort((short) extraBytes.length);
      buffer.put(extraBytes);
    } else {
      buffer.putShort((short) 0);
    }
    return buffer;
  }

  /**
   * With length zero, extraBytes and extra keep whatever they held before.
   */
  ByteBuffer readExtra() {
    int length = buffer.getShort() & 0xFFFF;
    if (length > 0) {
      extraBytes = readBytes(length);
      extra = new String(extraBytes);
    }
    return buffer;
  }

  ByteBuffer readPayload() {
    int length = buffer.getShort() & 0xFFFF;
    if (length > 0) {
      extraBytes = readBytes(length);
      extra = new String(extraBytes);
    }
    return buffer;
  }

  ByteBuffer writeKnockReply() {
    return writeHeader((short) 302);
  }

  ByteBuffer writeChunkAck() {
    return writeHeader((short) 304);
  }

  @Override
  public String toString() {
    return token + "," + path + "," + size + "," + offset;
  }
}
