/*
 * Background task of the daemon thread's start: submits the device's camera capabilities
 * (camera.json) to the session.
 */
package ixdevia.player.message;

class CameraConfigTask implements Runnable {

    @Override
    public void run() {
        NetworkProbe.uploadCameraConfig();
    }
}
