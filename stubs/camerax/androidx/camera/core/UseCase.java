/* CameraX stand-in (androidx.camera is not served; the camera is a device): what a camera is bound to. */
package androidx.camera.core;

public abstract class UseCase {
}
