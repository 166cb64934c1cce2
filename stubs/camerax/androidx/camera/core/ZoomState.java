/* CameraX stand-in (androidx.camera is not served; the camera is a device): a camera's zoom. */
package androidx.camera.core;

public interface ZoomState {
    float getZoomRatio();

    float getMaxZoomRatio();

    float getMinZoomRatio();

    float getLinearZoom();
}
