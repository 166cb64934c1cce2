/* CameraX stand-in (androidx.camera is not served; the camera is a device): makes metering points from a view's coordinates. */
package androidx.camera.core;

public class MeteringPointFactory {
    public final MeteringPoint createPoint(float x, float y) {
        return new MeteringPoint();
    }
}
