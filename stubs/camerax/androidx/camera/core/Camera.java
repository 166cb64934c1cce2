/* CameraX stand-in (androidx.camera is not served; the camera is a device): a bound camera, its control and state. */
package androidx.camera.core;

public interface Camera {
    CameraControl getCameraControl();

    CameraInfo getCameraInfo();
}
