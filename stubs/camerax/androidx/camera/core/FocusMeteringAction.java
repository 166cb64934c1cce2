/* CameraX stand-in (androidx.camera is not served; the camera is a device): a focus and metering request at a point. */
package androidx.camera.core;

public final class FocusMeteringAction {
    public static final class Builder {
        public Builder(MeteringPoint point) {
        }

        public FocusMeteringAction build() {
            return new FocusMeteringAction();
        }
    }
}
