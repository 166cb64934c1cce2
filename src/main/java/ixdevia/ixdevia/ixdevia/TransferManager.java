/*
 * Runs every file transfer for a client in one concurrent map keyed by token, holding both uploads
 * (FileSender) and downloads (FileReceiver). onPacket decodes each incoming buffer and routes it
 * by type: 301, 303 and 305 create and feed a receiver, while 302, 304, 306 and 307 go to an
 * existing sender. Upload headers are kept under the same token in a private SharedPreferences
 * file so an interrupted upload can resume. Finished or failed senders are released in the
 * background through ReleaseTask, receivers are closed directly, and both are then removed from
 * the map.
 */
package ixdevia.ixdevia.ixdevia;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import com.cylara.utils.BackgroundExecutor;
import com.cylara.utils.Logger;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * 客户端长文件传输（LFT）管理器, 支持断点续传.
 */
public class TransferManager implements TransferListener {

    // local save
    private final SharedPreferences preferences;
    private final String downloadDir;

    // active transfers
    private final Map<String, Object> transfers = new ConcurrentHashMap<>();

    public TransferManager(Context context) {
        // startUpload (resumable)
        preferences = context.getSharedPreferences("lfts", Context.MODE_PRIVATE);
        // onPacket (download)
        downloadDir = context.getExternalFilesDir(null).getAbsolutePath() + "/Download";
    }

    // ---------------------------------------------------------------------------------------------

    public static boolean isUploadReply(int statusCode) {
        // True exactly for 302, 304, 306 and 307, the same values onPacket routes to an upload
        // sender.
        return (statusCode == 302 || statusCode == 304 || statusCode == 306 || statusCode == 307);
    }

    // ---------------------------------------------------------------------------------------------

    private void closeReceiver(FileReceiver object) {
        object.closeFile();
    }

    private void scheduleRelease(FileSender object) {
        BackgroundExecutor.getInstance().execute(new ReleaseTask(this, object));
    }

    public void clearAll() {
        for (Object it : transfers.values()) {
            if (it instanceof FileSender) {
                FileSender fromSender = (FileSender) it;
                scheduleRelease(fromSender);
                // Only uploads that made progress are persisted, so that startUpload can resume
                // them; commit writes synchronously.
                if (fromSender.header.offset > 0) {
                    preferences.edit().putString(fromSender.header.token, fromSender.header.toKey()).commit();
                }
            } else if (it instanceof FileReceiver) {
                closeReceiver((FileReceiver) it);
            }
        }
        transfers.clear();
    }

    public void onPacket(final ByteBuffer buffer) {
        Packet pkt = new Packet(buffer, null);
        // readMessage fills in the type and token that drive the routing below; unknown types are
        // ignored.
        pkt.readMessage();
        if (pkt.type == 302) { // uploading ready
            // A packet whose token is no longer in the map is dropped without any reply.
            final Object it = transfers.get(pkt.token);
            if (it != null) {
                ((FileSender) it).onRspKnock(pkt);
            }
        } else if (pkt.type == 306) { // uploading done
            final Object it = transfers.get(pkt.token);
            if (it != null) {
                ((FileSender) it).onRspEof(pkt);
            }
        } else if (pkt.type == 304) { // uploading next chunk
            final Object it = transfers.get(pkt.token);
            if (it != null) {
                ((FileSender) it).onAck(pkt);
            }
        } else if (pkt.type == 307) { // uploading error
            final Object it = transfers.get(pkt.token);
            if (it != null) {
                ((FileSender) it).failFromResponse(pkt);
            }
        } else if (pkt.type == 301) { // downloading start
            final FileReceiver fromReceiver = new FileReceiver(this, pkt, downloadDir);
            // A knock registers the receiver before handling it, so the receiver's own error path
            // can find it by token and remove it.
            transfers.put(pkt.token, fromReceiver);
            fromReceiver.onKnock(pkt);
        } else if (pkt.type == 305) { // downloading eof
            final Object it = transfers.get(pkt.token);
            if (it != null) {
                ((FileReceiver) it).onEof(pkt);
            }
        } else if (pkt.type == 303) { // downloading data
            final Object it = transfers.get(pkt.token);
            if (it != null) {
                ((FileReceiver) it).onData(pkt);
            }
        }
    }

    @Override
    public boolean sendBuffer(ByteBuffer buffer) {
        return false;
    }

    // upload
    public String startUpload(String file, JSONObject extraObject, int br) {

        //token: [path,length], 重复上传不被允许.
        String token = Packet.makeToken(file, new File(file).length());
        if (transfers.containsKey(token)) {
            Logger.info("Lfts", "文件已经在上传队列: " + file);
            return null;
        }

        FileSender sender;
        String remainPacket = preferences.getString(token, "");
        // With no saved header, a new sender is created and its header stored at once. Otherwise
        // the sender is rebuilt from the stored string and resumes.
        if (TextUtils.isEmpty(remainPacket)) {
            sender = new FileSender(this, file, extraObject);
            preferences.edit().putString(sender.header.token, sender.header.toKey()).commit();
        } else {
            sender = new FileSender(this, remainPacket);
        }
        transfers.put(token, sender);

        // commit transfer
        Bundle config = new Bundle();
        config.putInt("brKbps", br);
        sender.configure(config);
        sender.start();

        return token; 
    }

    // ---------------------------------------------------------------------------------------------

    @Override
    public void onProgress(String token, String localPath, float progress, float speedKbps) {
        Logger.infof("Lfts", "%s,%s,%.2f,%.2f", token, localPath, progress, speedKbps);
    }

    @Override
    public void onError(String token, String localPath, long offset, String key, Exception e) {
        Object it = transfers.get(token);
        if (it instanceof FileSender) {
            scheduleRelease((FileSender) it);
            // Stores the resume key under the token only when some bytes were sent.
            // startUpload treats any non-empty stored value as a header to resume from.
            if (offset > 0) { //save offset position for next resume
                preferences.edit().putString(token, key).commit();
            }
        } else if (it instanceof FileReceiver) {
            closeReceiver((FileReceiver) it);
        }
        transfers.remove(token);
    }

    @Override
    public void onDone(String token, String localPath, String extra) {
        Object it = transfers.get(token);
        if (it instanceof FileSender) {
            scheduleRelease((FileSender) it);
            // Removing the saved header means a later upload of the same file starts from the
            // beginning.
            preferences.edit().remove(token).commit();
        } else if (it instanceof FileReceiver) {
            closeReceiver((FileReceiver) it);
        }
        transfers.remove(token);
    }
}
