/*
 * Builds and drives two processing chains, one for audio (stream type 1) and one for everything
 * else, whose nodes are chosen by a numeric feature id. setupPipeline picks the nodes for a
 * feature and addHandler pushes each one onto the front of its chain. So the node added last sits
 * at the head, and offer() hands incoming data to it. Bulk calls such as startAll, deliverBundle
 * and dispatchCommand walk a chain from head to tail while holding this object's lock. The static
 * getters and setters keep the chosen feature ids in SDK preferences.
 */
package com.cylara.acsdk.media;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.cylara.acsdk.media.capture.CaptureSource;
import com.cylara.acsdk.media.capture.ScreenSource;
import com.cylara.acsdk.media.codec.JniDecoder;
import com.cylara.acsdk.media.codec.MediaCodecAudioDecoder;
import com.cylara.acsdk.media.codec.McVideoEncoder;
import com.cylara.acsdk.media.codec.SurfaceVideoPlayer;
import com.cylara.acsdk.media.render.AmlogicAudioPlayer;
import com.cylara.acsdk.media.render.AmlogicVideoPlayer;
import com.cylara.acsdk.media.render.AudioTrackPlayer;
import com.cylara.acsdk.media.render.GlSurfaceViewPlayer;
import com.cylara.acsdk.media.render.GlTextureViewPlayer;
import com.cylara.acsdk.media.render.SurfaceViewInput;
import com.cylara.acsdk.media.render.SurfaceViewPlayer;
import com.cylara.acsdk.media.render.TextureViewInput;
import com.cylara.acsdk.media.render.TextureViewPlayer;
import com.cylara.acsdk.media.record.AudioRecordHandler;
import com.cylara.acsdk.media.record.CameraHandler;
import com.cylara.acsdk.media.record.RecordHandler;
import com.cylara.acsdk.media.record.UiHandler;
import com.cylara.acsdk.media.source.DecoderSource;
import com.cylara.utils.Logger;
import ixdevia.player.SdkContext;
import zennorio.client.core.player.PlayerListener;
import zennorio.client.core.player.RecordListener;
import sdk.player.core.callback.UiListener;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the audio (1) and video (2) filter chains and dispatches calls to them.
 */
public final class FilterManager {

    /**
     * Extra pipelines keyed by feature id, consulted by setupPipeline only when the id matches
     * none of its built-in cases; the concurrent map lets entries be read and written without this
     * object's lock.
     */
    @SuppressWarnings("unchecked")
    private static final Map<Integer, HandlerFactory<FilterManager>> factories
            = new ConcurrentHashMap();

    /**
     * Audio chain, reached with stream type 1; the head is the most recently added node.
     */
    private final LinkedList<ChainNode> audioHandlers;
    /**
     * Chain for every stream type other than 1, so types such as 0 or 3 also land here.
     */
    private final LinkedList<ChainNode> videoHandlers;

    /**
     * Always returns false; nothing in this class reads it.
     */
    public static boolean isEnabled() {
        return false;
    }

    public FilterManager() {
        audioHandlers = new LinkedList<ChainNode>();
        videoHandlers = new LinkedList<ChainNode>();
    }

    /**
     * Any value other than 1 selects the video chain; callers that must ignore unknown types, such
     * as notifyBuffering, check for 1 and 2 themselves.
     */
    private LinkedList<ChainNode> handlersFor(int type) {
        return type == 1 ? audioHandlers : videoHandlers;
    }

    /**
     * Falls back to 100 when nothing has been stored; setupPipeline maps 100 to a AudioTrackPlayer
     * feeding an MediaCodecAudioDecoder.
     */
    public static int getAudioPlayFeature() {
        return SdkContext.getPrefs().getInt("audioPlayFeature", 100);
    }

    public static void setAudioRecordFeature(int feature) {
        Logger.info("FilterManager","audioRecordFeature=" + feature);
        // commit() writes the preference synchronously, so the new value is on storage before this
        // method returns.
        SdkContext.getPrefs().edit().putInt("audioRecordFeature", feature).commit();
    }

    public static int getAudioRecordFeature() {
        return SdkContext.getPrefs().getInt("audioRecordFeature", 200);
    }

    /**
     * Defaults to 201, which setupPipeline builds as UiHandler, CaptureSource and RecordHandler on
     * the video chain.
     */
    public static int getCameraRecordFeature() {
        return SdkContext.getPrefs().getInt("cameraRecordFeature", 201);
    }

    public static void setCameraRecordFeature(int feature) {
        Logger.info("FilterManager","cameraRecordFeature=" + feature);
        SdkContext.getPrefs().edit().putInt("cameraRecordFeature", feature).commit();
    }

    /**
     * Defaults to 101 (SurfaceViewInput feeding SurfaceViewPlayer); the class offers no setter for
     * this key.
     */
    public static int getVideoPlayFeature() {
        return SdkContext.getPrefs().getInt("videoPlayFeature", 101);
    }

    public static void setAudioPlayFeature(int feature) {
        Logger.info("FilterManager","audioPlayFeature=" + feature);
        SdkContext.getPrefs().edit().putInt("audioPlayFeature", feature).commit();
    }

    /**
     * Pauses each node in head-to-tail order; setFlag(streamType, false) resumes them.
     */
    public synchronized void pauseAll(int streamType) {
        for (ChainNode chainNode : handlersFor(streamType)) {
            chainNode.setFlag(true);
        }
    }

    public synchronized void releaseAll(int streamType) {
        for (ChainNode chainNode : handlersFor(streamType)) {
            chainNode.release();
        }
    }

    /**
     * Stream types other than 1 and 2 are ignored, so the default mapping to the video chain does
     * not apply here.
     */
    public void notifyBuffering(int streamType) {
        if (streamType == 1) {
            dispatchCommand(streamType, MediaCodecAudioDecoder.class, "buffering", null);
        } else if (streamType == 2) {
            dispatchCommand(streamType, SurfaceVideoPlayer.class, "buffering", null);
        }
    }

    public void requestIframe() {
        // Reaches only RecordHandler nodes, so it does nothing unless the video chain was built by
        // a feature that adds one, for example 201, 204 or 900.
        dispatchCommand(2, RecordHandler.class, "reqIframe", new Object());
    }

    public synchronized void clearHandlers(int streamType) {
        // Only drops the references; the nodes' release() is not called, so releaseAll must run
        // first if they hold resources.
        handlersFor(streamType).clear();
    }

    public void clearRecordCallback(int streamType) {
        setRecordCallback(streamType, (RecordListener) null);
    }

    @SuppressWarnings("unchecked")
    public String describeChain(int streamType) {
        StringBuilder builder = new StringBuilder();
        // Requires every node to be an AbstractFilter, otherwise the loop throws
        // ClassCastException. Output runs from head to tail, so feature 100 gives the
        // MediaCodecAudioDecoder name before the AudioTrackPlayer name.
        for (AbstractFilter filter : (LinkedList<AbstractFilter>) (LinkedList) handlersFor(streamType)) {
            builder.append("->").append(filter.name);
        }
        return builder.toString();
    }

    /**
     * Adds nodes without clearing the chains, so a second call stacks a new pipeline in front of
     * the old one. Each consumer is added after the source it wraps, which puts it at the chain
     * head.
     */
    public void setupPipeline(int feature) {
        if (feature == 100) {
            AudioTrackPlayer audioQueue = new AudioTrackPlayer();
            this.addHandler(1, audioQueue);
            this.addHandler(1, new MediaCodecAudioDecoder(audioQueue));
        } else if (feature == 101) {
            SurfaceViewInput videoQueue = new SurfaceViewInput();
            this.addHandler(2, videoQueue);
            this.addHandler(2, new SurfaceViewPlayer(videoQueue));
        } else if (feature == 102) {
            TextureViewInput videoQueue = new TextureViewInput();
            this.addHandler(2, videoQueue);
            this.addHandler(2, new TextureViewPlayer(videoQueue));
        } else if (feature == 103) {
            this.addHandler(1, new AmlogicAudioPlayer());
        } else if (feature == 104) {
            TextureViewInput videoQueue = new TextureViewInput();
            this.addHandler(2, videoQueue);
            this.addHandler(2, new AmlogicVideoPlayer());
        } else if (feature == 105) {
            /*audio queue -> codec session*/
            AudioTrackPlayer audioQueue = new AudioTrackPlayer();
            this.addHandler(1, audioQueue);
            this.addHandler(1, new JniDecoder(1, audioQueue));
        } else if (feature == 106) {
            /*video queue -> GLSurfaceView*/
            SurfaceViewInput videoQueue = new SurfaceViewInput();
            this.addHandler(2, videoQueue);
            this.addHandler(2, new GlSurfaceViewPlayer(videoQueue));
        } else if (feature == 107) {
            /*video queue -> GLTextureView*/
            TextureViewInput videoQueue = new TextureViewInput();
            this.addHandler(2, videoQueue);
            this.addHandler(2, new GlTextureViewPlayer(videoQueue));
        } else if (feature == 108) {
            // A lone queue node with no codec node behind it.
            this.addHandler(1, new AudioTrackPlayer());
        } else if (feature == 200) {
            /*capture source -> audio record*/
            CaptureSource capture = new CaptureSource();
            this.addHandler(1, capture);
            this.addHandler(1, new AudioRecordHandler(capture));
        } else if (feature == 201) {
            /*ui handler->capture source->record handler*/
            this.addHandler(2, new UiHandler());
            CaptureSource capture = new CaptureSource();
            this.addHandler(2, capture);
            this.addHandler(2, new RecordHandler(capture));
        } else if (feature == 203) {
            /*capture source->camera handler*/
            CaptureSource capture = new CaptureSource();
            this.addHandler(2, capture);
            this.addHandler(2, new CameraHandler(capture));
        } else if (feature == 204) {
            /*ui handler->screen source->record handler*/
            this.addHandler(2, new UiHandler());
            ScreenSource screen = new ScreenSource();
            this.addHandler(2, screen);
            this.addHandler(2, new RecordHandler(screen));
        } else if (feature == 300) {
            CaptureSource capture = new CaptureSource();
            this.addHandler(2, capture);

            this.addHandler(2, new McVideoEncoder(capture));
        } else if (feature == 301) {
            /*decoder source -> encoder*/
            DecoderSource decoder = new DecoderSource(2, null);
            this.addHandler(2, decoder);

            this.addHandler(2, new McVideoEncoder(decoder));
        } else if (feature == 900) {
            // Audio decoding feeds audio recording, and that recording handler is wrapped by a
            // RecordHandler on the video chain. This is the one built-in case whose chains depend
            // on each other.
            DecoderSource audio = new DecoderSource(1, null);
            this.addHandler(1, audio);

            AudioRecordHandler capture = new AudioRecordHandler(audio);
            this.addHandler(1, capture);

            this.addHandler(2, new RecordHandler(capture));
        } else if (feature == 901) {
            AudioTrackPlayer audioQueue = new AudioTrackPlayer();
            this.addHandler(1, audioQueue);
            this.addHandler(1, new MediaCodecAudioDecoder(audioQueue));

            // Features 901 and 902 use a ControlPipe as the source in place of a queue. 902 also
            // uses one on the audio side.
            ControlPipe avControl = new ControlPipe(2);
            this.addHandler(2, avControl);
            this.addHandler(2, new SurfaceViewPlayer(avControl));
        } else if (feature == 902) {
            ControlPipe audioControl = new ControlPipe(1);
            this.addHandler(1, audioControl);
            this.addHandler(1, new MediaCodecAudioDecoder(audioControl));

            ControlPipe avControl = new ControlPipe(2);
            this.addHandler(2, avControl);
            this.addHandler(2, new SurfaceViewPlayer(avControl));
        } else {
            // other pipeline types registered in factories
            try {
                // An unregistered id leaves both chains untouched. An exception thrown by the
                // factory is caught here and never reaches the caller.
                HandlerFactory<FilterManager> factory = factories.get(feature);
                if (factory != null) {
                    factory.apply(this);
                }
            } catch (Exception e) {

            }
        }
    }

    public void clearUICallback(int streamType) {
        setUICallback(streamType, (UiListener) null);
    }

    public void setOrientation(int display, int orientation) {
        // Packs both values into one int, with display in the low 8 bits and orientation above it.
        // For example, display 1 with orientation 3 gives 1 | 768 = 769, so display must stay
        // within 0..255 to keep the fields apart. The null class sends the command to every video
        // node.
        dispatchCommand(2, null, "setOrientation",
                display | (orientation << 8));
    }

    public synchronized void deliverBundle(int streamType, Bundle bundle) {
        // The log line shows the chain layout next to the bundle, which helps tell which nodes
        // received the configuration.
        Logger.info("FilterManager",describeChain(streamType) + "\t" + bundle);
        for (ChainNode handler : handlersFor(streamType)) {
            handler.applyConfig(bundle);
        }
    }

    public synchronized void addHandler(int streamType, ChainNode chainNode) {
        if (streamType == 1) {
            // addFirst, not add, is what makes the latest node the entry point used by offer().
            audioHandlers.addFirst(chainNode);
        } else {
            videoHandlers.addFirst(chainNode);
        }
    }

    /**
     * Not synchronized, unlike the other chain walks. It returns false when the chain is empty and
     * otherwise returns only the head node's accept() result.
     */
    public boolean offer(int streamType, Object object) {
        ChainNode chainNode = handlersFor(streamType).peek();
        if (chainNode != null) {
            return chainNode.accept(object);
        }
        return false;
    }

    public void changeCodec(int streamType, int codecId) {
        if (streamType == 1) {
            dispatchCommand(streamType, MediaCodecAudioDecoder.class, "changeCodecId", codecId);
        } else if (streamType == 2) {
            dispatchCommand(streamType, SurfaceVideoPlayer.class, "changeCodecId", codecId);
        }
    }

    public void bindVideoView(View view) {
        dispatchCommand(2, null, "bindVideoView", view);
    }

    public void bindCameraView(View view) {
        dispatchCommand(2, null, "bindCameraView", view);
    }

    public synchronized void startAll(int streamType) {
        // Head-first order starts the downstream consumer before its source. For feature 100,
        // MediaCodecAudioDecoder starts before AudioTrackPlayer.
        for (ChainNode chainNode : handlersFor(streamType)) {
            chainNode.start();
        }
    }

    public void setMute(boolean mute) {
        // handle mute operation to audio only
        dispatchCommand(1, AudioTrackPlayer.class, "setMute",
                mute);
    }

    public void clearPlayCallback(int streamType) {
        setPlayCallback(streamType, (PlayerListener) null);
    }

    public synchronized void setFlag(int streamType, boolean flag) {
        for (ChainNode chainNode : handlersFor(streamType)) {
            chainNode.setFlag(flag);
        }
    }

    /**
     * With nodeClass null, every node gets the command. Otherwise only nodes passing isInstance get
     * it, which includes subclasses of the given class. Nodes are visited head to tail under this
     * object's lock.
     */
    public synchronized void dispatchCommand(int streamType, Class<?> nodeClass, String cmd, Object obj) {
        Iterator<ChainNode> itr = handlersFor(streamType).iterator();
        if (nodeClass == null) {
            while (itr.hasNext()) {
                itr.next().invoke(cmd, obj);
            }
        } else {
            ChainNode chainNode;
            while (itr.hasNext()) {
                // Class filtering happens per node, so a chain holding two nodes of the requested
                // type invokes both.
                chainNode = itr.next();
                if (nodeClass.isInstance(chainNode)) {
                    chainNode.invoke(cmd, obj);
                }
            }
        }
    }

    public void setPlayCallback(int streamType, PlayerListener listener) {
        // Only the video chain has a play callback target; stream type 1 is silently ignored.
        if (streamType == 2) {
            dispatchCommand(streamType, SurfaceVideoPlayer.class, "setPlayCallback",
                    listener);
        }
    }

    public void setRecordCallback(int streamType, RecordListener listener) {
        if (streamType == 1) {
            dispatchCommand(streamType, AudioRecordHandler.class, "setRecordCallback",
                    listener);
        } else if (streamType == 2) {
            dispatchCommand(streamType, RecordHandler.class, "setRecordCallback", listener);
        }
    }

    public void setUICallback(int streamType, UiListener listener) {
        // Sent to three node classes because each feature builds a different input node. Classes
        // absent from the chain simply match nothing.
        if (streamType == 2) {
            dispatchCommand(streamType, SurfaceViewInput.class, "setUICallback", listener);
            dispatchCommand(streamType, TextureViewInput.class, "setUICallback", listener);
            dispatchCommand(streamType, UiHandler.class, "setUICallback", listener);
        }
    }

    public void onKey(View view, KeyEvent event) {
        // The view argument is unused; only the key event reaches RecordHandler nodes.
        dispatchCommand(2, RecordHandler.class, "onKey", event);
    }

    public void onTouch(View view, MotionEvent event) {
        // Unlike onKey, the view travels with the motion event inside a TouchWrapper.
        dispatchCommand(2, RecordHandler.class, "onTouch",
                new TouchWrapper(view, event));
    }
}
