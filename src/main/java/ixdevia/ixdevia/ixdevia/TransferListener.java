/*
 * Callbacks a sender uses to push encoded messages out and to report completion, errors with a
 * resume key, and progress.
 */
package ixdevia.ixdevia.ixdevia;

import java.nio.ByteBuffer;

public interface TransferListener {
  boolean sendBuffer(ByteBuffer buffer);

  void onDone(String token, String path, String extra);

  void onError(String token, String path, long offset, String key, Exception error);

  void onProgress(String token, String path, float progress, float rateKbps);

}
