/* CameraX stand-in (androidx.camera is not served; the camera is a device): a point to focus and meter on. */
package androidx.camera.core;

public class MeteringPoint {
}
