package com.cylara.acsdk.widget;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cylara.acsdk.media.FilterManager;
import com.cylara.acsdk.rtmp.RtmpPullPlayer;
import com.cylara.utils.Logger;
import com.sq.sdk.zennorio.R;

public class RtmpPlayerLayout extends RelativeLayout implements Handler.Callback {
    protected boolean playing;
    protected boolean playbackStarted;
    protected SurfaceView surfaceView;
    protected Handler handler;
    protected TextView titleView;
    protected String url;
    protected View rootView;

    private final RtmpPullPlayer player = new LayoutPlayer(this);
    final FilterManager decoder = new FilterManager();
    private final SurfaceHolder.Callback surfaceCallback = new SurfaceCallback(this);

    public RtmpPlayerLayout(Context context) {
        super(context);
        initViews(context);
    }

    public RtmpPlayerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    final void releasePlayer() {
        Logger.info("RtmpPlayerLayout", "-playerDeinit- isPlaying=" + playing + ", " + toString());
        if (playing) {
            playbackStarted = false;

            playing = false;
            player.closeStreams();

            decoder.bindVideoView(null);
            decoder.releaseAll(1);
            decoder.releaseAll(2);
            player.release();
        }
    }

    final void initPlayer() {
        Logger.info("RtmpPlayerLayout", "-playerInit- isPlaying=" + playing + ", " + toString());

        if (!playing && !TextUtils.isEmpty(url)) {
            playing = true;
            playbackStarted = false;

            decoder.bindVideoView(surfaceView);

            // 播放音频
            {
                Bundle params = new Bundle();
                params.putInt("sampleRate", 48000);
                params.putInt("channels", 2);
                params.putInt("codec", 61);

                decoder.deliverBundle(1, params);
            }

            // 播放视频
            {
                Bundle params = new Bundle();
                params.putInt("width", 1280);
                params.putInt("height", 720);
                params.putInt("codec", 31);

                decoder.deliverBundle(2, params);
            }

            // 启动Rtmp拉流
            Bundle params = new Bundle();
            params.putString("rtmp_pull_url", url);
            player.configure(params);
            player.start();
        }
    }

    private void initViews(Context context) {
        rootView = LayoutInflater.from(context).inflate(R.layout.layout_rtmpplayer, this);
        titleView = rootView.findViewById(R.id.tvTitle);
        surfaceView = rootView.findViewById(R.id.videoView);
        surfaceView.getHolder().addCallback(surfaceCallback);
        handler = new Handler(this);
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 100:
            onConnected();
            break;

            case 101:
            playbackStarted = false;
            onClosed();
            break;

            case 102:
            if (!playbackStarted) {
                playbackStarted = true;
                onPlaying();
            }
            break;
        }

        return true;
    }

    protected void onConnected() {
        Logger.info("RtmpPlayerLayout", "onConnected");
    }

    protected void onClosed() {
        Logger.info("RtmpPlayerLayout", "onClosed");
    }

    protected void onPlaying() {
        Logger.info("RtmpPlayerLayout", "onPlaying");
    }

    public void play(String url, boolean videoOnly) {
        Logger.info("RtmpPlayerLayout", url + " videoOnly="+videoOnly);

        this.url = url;
        setTitle(url);
        releasePlayer();
        decoder.clearHandlers(1);
        decoder.clearHandlers(2);

        decoder.setupPipeline(videoOnly ? 902 : 901);

        Surface surface = surfaceView.getHolder().getSurface();
        if (surface != null && surface.isValid()) {
            initPlayer();
        }
    }

    public void setTitle(String title) {
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    public void stop() {
        releasePlayer();
    }
}
