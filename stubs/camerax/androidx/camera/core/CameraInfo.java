/* CameraX stand-in (androidx.camera is not served; the camera is a device): a bound camera's torch and zoom state. */
package androidx.camera.core;

import androidx.lifecycle.LiveData;

public interface CameraInfo {
    LiveData<Integer> getTorchState();

    LiveData<ZoomState> getZoomState();

    boolean hasFlashUnit();
}
