/*
 * Broadcast receiver that keeps communication-mode audio on the right output. Wired headset plug
 * events switch between the headset and the speaker. Bluetooth headset and SCO audio events start
 * or stop SCO through setScoRoute, and bond and adapter state changes are only logged. All routing
 * goes through the SdkContext AudioManager. retryCount links the headset and SCO branches: a new
 * headset connection sets it, and each SCO drop while the headset stays connected uses one attempt
 * to restart SCO before audio is forced to the speaker.
 */
package com.zallevan.client.player;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.widget.Toast;

import com.cylara.utils.AppContext;
import com.cylara.utils.Logger;
import ixdevia.player.SdkContext;

public class HeadsetPlugReceiver extends BroadcastReceiver {

    /**
     * Looked up once when the receiver is built. It is null if the lookup throws, which makes
     * isBluetoothHeadsetConnected return false.
     */
    private final BluetoothAdapter bluetoothAdapter = getBluetoothAdapter();

    /**
     * Set to 5 on each headset connection and counted down on SCO drops. Example: starting from 5,
     * drops one to five restart SCO and the sixth forces the speaker.
     */
    private int retryCount;

    private void showToast(String message) {
        Toast.makeText(AppContext.getContext(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Skipped while a Bluetooth headset is connected, so unplugging a wired headset does not pull
     * audio away from SCO.
     */
    private void routeToSpeaker() {
        if (!isBluetoothHeadsetConnected()) {
            AudioManager audioManager = SdkContext.getAudioManager();
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            audioManager.stopBluetoothSco();
            audioManager.setBluetoothScoOn(false);
            audioManager.setSpeakerphoneOn(true);
        }
    }

    /**
     * Before API 18 the default adapter is used; later versions get it from BluetoothManager. Any
     * exception yields null.
     */
    private static BluetoothAdapter getBluetoothAdapter() {
        BluetoothAdapter adapter = null;
        try {
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
                adapter = BluetoothAdapter.getDefaultAdapter();
            } else {
                /*use system service getSystemService() instead*/
                BluetoothManager bluetoothManager = (BluetoothManager) AppContext.getContext().getSystemService(Context.BLUETOOTH_SERVICE);
                adapter = bluetoothManager.getAdapter();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return adapter;
    }

    /**
     * Checks the adapter-wide headset profile state, not any particular device.
     */
    private boolean isBluetoothHeadsetConnected() {
        if (bluetoothAdapter == null) {
            return false;
        }
        return bluetoothAdapter.getProfileConnectionState(BluetoothHeadset.HEADSET) == BluetoothHeadset.STATE_CONNECTED;
    }

    /**
     * Enabling starts SCO only when it is not already on, and always turns the speaker off.
     * Disabling stops SCO if it is on, and turns on the speaker only when no wired headset is
     * plugged in.
     */
    private void setScoRoute(boolean enable) {
        AudioManager audioManager = SdkContext.getAudioManager();
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        if (enable) {
            if (!audioManager.isBluetoothScoOn()) {
                Logger.info(HeadsetPlugReceiver.class.getSimpleName(), "[startBluetoothSco] headset=" + (isBluetoothHeadsetConnected() ? "on" : "off"));
                audioManager.startBluetoothSco();
                audioManager.setBluetoothScoOn(true);
            }
            audioManager.setSpeakerphoneOn(false);
        } else {
            if (audioManager.isBluetoothScoOn()) {
                Logger.info(HeadsetPlugReceiver.class.getSimpleName(), "[stopBluetoothSco] headset=" + (isBluetoothHeadsetConnected() ? "on" : "off"));
                audioManager.stopBluetoothSco();
                audioManager.setBluetoothScoOn(false);
            }
            if (!audioManager.isWiredHeadsetOn()) {
                audioManager.setSpeakerphoneOn(true);
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        Logger.info(HeadsetPlugReceiver.class.getSimpleName(), "======onReceive========" + action);
        // The whole dispatch sits inside one try, so a missing extra such as a null device is
        // logged instead of escaping the receiver.
        try {
            if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
                /*Headset plug state: 0 means unplug,1 means plugged*/
                int state = intent.getIntExtra("state", 0);
                Logger.info(HeadsetPlugReceiver.class.getSimpleName(), "======ACTION_HEADSET_PLUG========" + state);
                if (state == 0) {
                    routeToSpeaker();
                } else if (state == 1) {
                    routeToWiredHeadset();
                }
            } else if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
                int bondstate = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                Logger.info(HeadsetPlugReceiver.class.getSimpleName(), action + "=" + bondstate + "," + device.getName());
            } else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                int btState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                if (btState == BluetoothAdapter.STATE_ON) {
                    Logger.info(HeadsetPlugReceiver.class.getSimpleName(), "BluetoothAdapter:on");
                } else if (btState == BluetoothAdapter.STATE_OFF) {
                    Logger.info(HeadsetPlugReceiver.class.getSimpleName(), "BluetoothAdapter:off");
                }
            } else if (action.equals(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                int extraState = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, -1);
                if (extraState == BluetoothHeadset.STATE_CONNECTED) {
                    Logger.info(HeadsetPlugReceiver.class.getSimpleName(), "BluetoothHeadset:connected " + device.getName());
                    retryCount = 5;
                    setScoRoute(true);
                    // The toast shows the device name followed by a connected notice; the
                    // disconnect branch below does the same with a disconnected notice.
                    showToast(device.getName() + " 已连接!");
                } else if (extraState == BluetoothHeadset.STATE_DISCONNECTED) {
                    Logger.info(HeadsetPlugReceiver.class.getSimpleName(), "BluetoothHeadset:disconnected " + device.getName());
                    setScoRoute(false);
                    showToast(device.getName() + " 已断开!");
                }
            } else if (action.equals(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)) {
                /*Sco audio state: 0 means disconnected,1 means connected*/
                int extraState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
                if (extraState == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
                    Logger.info(HeadsetPlugReceiver.class.getSimpleName(), "SCO_AUDIO_STATE_CONNECTED");
                    setScoRoute(true);
                } else if (extraState == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
                    Logger.info(HeadsetPlugReceiver.class.getSimpleName(), "SCO_AUDIO_STATE_DISCONNECTED");
                    // Post-decrement: the test sees the old value, so a count of 1 still allows
                    // one last restart and leaves 0.
                    if (isBluetoothHeadsetConnected() && (retryCount--) > 0) {
                        setScoRoute(true);
                    } else {
                        /*force to speaker*/
                        setScoRoute(false);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns the speaker off. Devices before Honeycomb use in-call mode; later ones use
     * communication mode.
     */
    private void routeToWiredHeadset() {
        AudioManager audioManager = SdkContext.getAudioManager();
        audioManager.setSpeakerphoneOn(false);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            audioManager.setMode(AudioManager.MODE_IN_CALL);
        } else {
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        }
    }
}
