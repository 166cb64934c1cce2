/*
 * Stand-in for the native engine's connection settings (libacsdk-shared), used under Robolectric:
 * the network holder is read from and written to ShadowAcsConfig's map (group 3), sock types are
 * named by their number, and a profile group chosen is kept there too. The performance holder's
 * fields are read from the map as "perf/<field>"; the engine's drop thresholds (compared with a
 * renderer's queue length) default to plain values below, the other fields not there stay -1.
 */
package acsdk;

import com.cylara.acsdk.adapter.AcsConfigEx;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(AcsConfigEx.class)
public class ShadowAcsConfigEx {
    private static final java.util.Map<String, Integer> PERF_DEFAULTS = java.util.Map.of(
            "aDirectDropThreshold", 10, "aPeriodicDropThreshold", 5,
            "aPeriodicDropInterval", 1000, "vDirectDropThreshold", 10);

    @Implementation
    protected static void nativeReadNetwork(AcsConfigEx.AcsCfgNetwork n) {
        n.address = ShadowAcsConfig.nativeReadString(3, "address");
        n.audioSockType = ShadowAcsConfig.nativeReadInt(3, "audioSockType");
        n.videoSockType = ShadowAcsConfig.nativeReadInt(3, "videoSockType");
        n.audioPort = ShadowAcsConfig.nativeReadInt(3, "audioPort");
        n.videoPort = ShadowAcsConfig.nativeReadInt(3, "videoPort");
        n.mtu = ShadowAcsConfig.nativeReadInt(3, "mtu");
    }

    @Implementation
    protected static void nativeWriteNetwork(AcsConfigEx.AcsCfgNetwork n) {
        ShadowAcsConfig.nativeWriteString(3, "address", n.address);
        ShadowAcsConfig.nativeWriteInt(3, "audioSockType", n.audioSockType);
        ShadowAcsConfig.nativeWriteInt(3, "videoSockType", n.videoSockType);
        ShadowAcsConfig.nativeWriteInt(3, "audioPort", n.audioPort);
        ShadowAcsConfig.nativeWriteInt(3, "videoPort", n.videoPort);
        ShadowAcsConfig.nativeWriteInt(3, "mtu", n.mtu);
    }

    @Implementation
    protected static void nativeReadPerformance(AcsConfigEx.AcsCfgPerformance p) throws IllegalAccessException {
        for (java.lang.reflect.Field f : AcsConfigEx.AcsCfgPerformance.class.getFields()) {
            Object v = ShadowAcsConfig.values.getOrDefault("perf/" + f.getName(), PERF_DEFAULTS.get(f.getName()));
            if (v instanceof Integer) f.setInt(p, (Integer) v);
        }
    }

    @Implementation
    protected static String nativeIsockType(int value) {
        return String.valueOf(value);
    }

    @Implementation
    protected static boolean nativeSetProfileGroup(int group) {
        ShadowAcsConfig.nativeWriteInt(5, "profileGroup", group);
        return true;
    }
}
