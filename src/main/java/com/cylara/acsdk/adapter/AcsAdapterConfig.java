/*
 * Static helpers that read and write settings through whichever adapter AcsAdapter.getInstance
 * currently returns, so setFeature must be called first or every helper throws a
 * NullPointerException. Setter keys end in "$" plus the value's type: "I" for int and "Z" for
 * boolean (as in JVM type descriptors), or "String" or "JSONObject". Getter keys have no suffix.
 */
package com.cylara.acsdk.adapter;

import org.json.JSONObject;

public abstract class AcsAdapterConfig extends AcsAdapter {

    public static String getBoxId() {
        return (String) AcsAdapter.getInstance().getConfig("boxid");
    }

    public static int getEnableVideoPerf() {
        // An adapter that stores nothing (EmptyAcsAdapter) returns null: read as -1, not set.
        Object value = AcsAdapter.getInstance().getConfig("enableVideoPerf");
        return value != null ? (int) value : -1;
    }

    public static void setDefaultProfileGroup(int value) {
        AcsAdapter.getInstance().setParam("defaultProfileGroup$I", value);
    }

    public static void setDevType(String value) {
        AcsAdapter.getInstance().setParam("devType$String", value);
    }

    public static void setEnableAudioPerf(int value) {
        AcsAdapter.getInstance().setParam("enableAudioPerf$I", value);
    }

    public static void setEnableVideoPerf(int value) {
        AcsAdapter.getInstance().setParam("enableVideoPerf$I", value);
    }

    public static void setExtraUserAgent(JSONObject value) {
        AcsAdapter.getInstance().setParam("extraUserAgent$JSONObject", value);
    }

    public static void setFrameAspect(int value) {
        AcsAdapter.getInstance().setParam("frameAspect$I", value);
    }

    /**
     * DefaultAcsAdapter.setParam sends this key to AcsPlayer.nativeSetInputIdle instead of the
     * generic config store.
     */
    public static void setInputIdle(int value) {
        AcsAdapter.getInstance().setParam("inputIdle$I", value);
    }

    public static void setNetworkType(int value) {
        AcsAdapter.getInstance().setParam("networkType$I", value);
    }

    public static void setUseHevc(boolean value) {
        AcsAdapter.getInstance().setParam("useHEVC$Z", value);
    }

    public static void setVencType(int value) {
        AcsAdapter.getInstance().setParam("vencType$I", value);
    }
}
