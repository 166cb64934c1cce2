package com.cylara.utils;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Message;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class ServiceEx extends Service implements ServiceConnection, Handler.Callback {
    // worker thread;
    private HandlerThread handlerThread = null;
    // default tag
    protected String tag = "ServiceEx";

    protected Handler handler = null;
    protected IBinder binder = null;

    protected final Map<String, IInterface> connections = new ConcurrentHashMap<>();

    protected abstract IBinder createBinder();

    protected abstract IInterface createInterface(final ComponentName name, final IBinder service);

    protected void onServiceAttached(final ComponentName name, final IInterface service) {
    }

    protected void onServiceDetached(final ComponentName name, final IInterface service) {
    }

    protected void setupService() {
        Logger.debug(tag, "--> handleSetupService");
    }

    protected void releaseService() {
        Logger.debug(tag, "--> handleReleaseService");
    }

    @SuppressWarnings("NullableProblems")
    @Override
    public IBinder onBind(final Intent intent) {
        if (this.binder == null) {
            synchronized (this) {
                if (this.binder == null) {
                    this.binder = createBinder();
                }
            }
        }

        return this.binder;
    }

    @Override
    public void onCreate() {
        Logger.debug("ServiceEx", this.tag + " enter.");

        super.onCreate();

        if (this.handlerThread == null) {
            // 创建线程
            this.handlerThread = new ServiceThread(this, this.tag);
            this.handlerThread.start();

            // 连接管理者
            this.handler = new Handler(this.handlerThread.getLooper(), this);
        }

        Logger.debug("ServiceEx", this.tag + " leave.");
    }

    @Override
    public void onServiceConnected(final ComponentName name, final IBinder service) {
        String componentName = name.toShortString();

        Logger.debug(this.tag, "onServiceConnected" + componentName);

        IInterface iface = createInterface(name, service);
        if (iface == null || this.handler == null) {
            return;
        }

        this.connections.put(componentName, iface);

        // 在工作线程中处理
        this.handler.sendMessage(Message.obtain(null, new ConnectedMessage(this, name, iface)));
    }

    @Override
    public void onServiceDisconnected(final ComponentName name) {
        String componentName = name.toShortString();

        Logger.debug(this.tag, "onServiceDisconnected" + componentName);

        IInterface iface = this.connections.remove(componentName);
        if (iface != null && this.handler != null) {
            // 在工作线程中处理
            this.handler.sendMessage(Message.obtain(null, new DisconnectedMessage(this, name, iface)));
        }
    }

    @Override
    public void onDestroy() {
        Logger.debug("ServiceEx", this.tag + " enter.");

        if (this.handlerThread != null) {
            try {
                this.handlerThread.quit();
                this.handlerThread.join(6000);
            } catch (Exception e) {
                e.printStackTrace();
                Logger.error(this.tag, e.toString());
            } finally {
                this.handler.removeCallbacksAndMessages(null);

                // 断开所有连接
                this.connections.clear();

                this.binder = null;
                this.handlerThread = null;
                this.handler = null;
            }
        }

        super.onDestroy();

        Logger.debug("ServiceEx", this.tag + " leave.");
    }
}
