/* CameraX stand-in (androidx.camera is not served; the camera is a device): a bound camera's torch, zoom and focus. */
package androidx.camera.core;

import com.google.common.util.concurrent.ListenableFuture;

public interface CameraControl {
    ListenableFuture<Void> enableTorch(boolean torch);

    ListenableFuture<Void> setZoomRatio(float ratio);

    ListenableFuture<Void> setLinearZoom(float linearZoom);

    ListenableFuture<FocusMeteringAction> startFocusAndMetering(FocusMeteringAction action);
}
