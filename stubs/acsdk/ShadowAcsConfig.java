/*
 * Stand-in for the native engine's settings store and cache (libacsdk-shared), used under
 * Robolectric: values written under a group and key, and cached strings, are kept in a map and
 * read back; a stream type's profile is an empty MediaInfo until one is put in the map.
 */
package acsdk;

import com.cylara.acsdk.core.AcsConfig;
import com.cylara.acsdk.core.MediaInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(AcsConfig.class)
public class ShadowAcsConfig {
    /** "group/key" for settings, "cache/key" for the cache, "profile/type" for profiles. */
    public static final Map<String, Object> values = new ConcurrentHashMap<>();

    @Resetter
    public static void reset() {
        values.clear();
    }

    @Implementation
    protected static int nativeReadInt(int group, String key) {
        Object v = values.get(group + "/" + key);
        return v instanceof Integer ? (Integer) v : 0;
    }

    @Implementation
    protected static void nativeWriteInt(int group, String key, int value) {
        values.put(group + "/" + key, value);
    }

    @Implementation
    protected static String nativeReadString(int group, String key) {
        Object v = values.get(group + "/" + key);
        return v instanceof String ? (String) v : "";
    }

    @Implementation
    protected static void nativeWriteString(int group, String key, String value) {
        put(group + "/" + key, value);
    }

    @Implementation
    protected static void nativeCacheSet(String key, String value) {
        put("cache/" + key, value);
    }

    @Implementation
    protected static String nativeCacheGet(String key) {
        return (String) values.get("cache/" + key);
    }

    @Implementation
    protected static MediaInfo nativeReadProfile(int type) {
        return (MediaInfo) values.computeIfAbsent("profile/" + type, k -> new MediaInfo());
    }

    private static void put(String key, Object value) {
        if (value == null) values.remove(key); else values.put(key, value);
    }
}
