/* CameraX stand-in (androidx.camera is not served; the camera is a device): which camera to bind. */
package androidx.camera.core;

public final class CameraSelector {
    public static final class Builder {
        public CameraSelector build() {
            return new CameraSelector();
        }
    }
}
