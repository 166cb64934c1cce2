/*
 * The local user's seat in the cloud device's room, as the engine reports it through
 * AcsPlayer.nativeSlotinfo: who the user is, whether the user administers the room and whether the
 * user may control the device.
 */
package com.cylara.acsdk.core;

public final class Slot {
    public int id;
    public String uid = "";
    public String token = "";
    public boolean admin;
    /**
     * 1 when the user may send input to the device, 0 otherwise.
     */
    public int perm_control;
    /**
     * Slot id of the room's administrator, -1 while the room has none.
     */
    public int admin_id = -1;

    public static native void nativeClassInit();

    public boolean hasAdmin() {
        return admin || admin_id >= 0;
    }

    @Override
    public String toString() {
        return "Slot{id=" + id + ", uid=" + uid + ", admin=" + admin + ", perm_control=" + perm_control + ", admin_id=" + admin_id + "}";
    }
}
