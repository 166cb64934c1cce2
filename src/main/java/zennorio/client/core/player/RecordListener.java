/*
 * Capture events of the record pipe: a remote request started or stopped capturing audio (1) or
 * video (2).
 */
package zennorio.client.core.player;

public interface RecordListener {

    void onRecordStarted(int dataType);

    void onRecordStopped(int dataType);
}
