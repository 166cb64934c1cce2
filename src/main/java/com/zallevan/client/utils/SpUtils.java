/*
 * Keeps an in-memory map from an "ip_port_boxid" address key to a user phone id, and stores it in
 * SharedPreferences as a JSON array of {address, userPhoneId} objects. init must run first: it
 * caches the preferences handle, empties the map and parses the stored JSON. addUserPhoneInfo then
 * changes the map only in memory, the getters split a matching key on "_", and exit writes the map
 * back. All state is static and shared, so changes made after init are kept only if exit runs;
 * clearUserPhoneCache wipes the map and the stored value together.
 */
package com.zallevan.client.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.cylara.utils.Logger;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SpUtils {

    /**
     * Set by init; while it is null, save and clear change only the map and write nothing.
     */
    private static SharedPreferences sharedPreferences;
    //数据格式
    /**
     [
         {
             "address", "10.11.1.1_10086_1",
             "userPhoneId", "200"
         },
         {
             "address", "10.11.1.1_509_2",
             "userPhoneId", "33"
         }
     ]
     */
    private static Map<String, String> phoneInfoMap = new HashMap<>();
    private static String userPhoneInfoKey = "user_phone_info";

    private static void printMap(){
        for (Map.Entry<String, String> stringEntry : phoneInfoMap.entrySet()) {
            Logger.d("spUtils","print  key " + stringEntry.getKey() + ", value " + stringEntry.getValue());
        }
    }

    public static void addUserPhoneInfo(String userPhoneId,  String boxIp, int boxPort, String boxid) {
        if (TextUtils.isEmpty(userPhoneId) || TextUtils.isEmpty(boxIp) || boxPort == 0) {
            return;
        }
        // 判断 userPhoneId 是否存在
        if (isExistUserId(userPhoneId)){
            // 原数据中删除
            String keyByUserId = getKeyByUserId(userPhoneId);
            if (!TextUtils.isEmpty(keyByUserId)) {
                phoneInfoMap.remove(keyByUserId);
            }
        }
       phoneInfoMap.put(boxIp + "_" + boxPort +"_"+ boxid,  userPhoneId);
       printMap();
    }

    private static boolean readLocalData(String user_phone_info) {
        if (TextUtils.isEmpty(user_phone_info)) {
            return false;
        }
        try {
            JSONArray jsonArray = new JSONArray(user_phone_info);
            boolean isOldVersionData = false;

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = jsonArray.getJSONObject(i);
                if (object == null) {
                    continue;
                }
                String srcIpPort = object.optString("address");
                String userPhoneId = object.optString("userPhoneId");

                if (!TextUtils.isEmpty(srcIpPort)) {
                    // -1 keeps an empty box id as a third, empty part
                    String[] names = srcIpPort.split("_", -1);
                    int len = names.length;
                    Logger.d("spUtils", "srcIpPort len " + len);
                    // 旧版本数据没有 boxid 部分
                    if (len < 3) {
                        isOldVersionData = true;
                        break;
                    }
                }
                phoneInfoMap.put(srcIpPort, userPhoneId);
            }

            Logger.d("spUtils", "readLocalData isOldVersionData " + isOldVersionData);
            if (isOldVersionData) {
                clearUserPhoneCache();
            }
            return false;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * getUserPhoneInfoMap returns the shared map itself, so this clears the live state. commit
     * writes synchronously.
     */
    public static  void clearUserPhoneCache(){
        getUserPhoneInfoMap().clear();
        if (sharedPreferences != null) {
            sharedPreferences.edit().putString(userPhoneInfoKey, "").commit();
        }
        Logger.d("spUtils", "clearUserPhoneCache");
    }

    /**
     * This is the only place the map is written to storage, so it must run before the process ends
     * or changes are lost.
     */
    public static void exit() {
        Logger.d("spUtils", " exit");
        saveUserPhoneInfo();
    }

    public static String getBoxId(String id) {
        Set<Map.Entry<String, String>> set = phoneInfoMap.entrySet();
        Map.Entry<String, String>[] entries = set.toArray(new Map.Entry[set.size()]);

        for (int i = 0; i < entries.length; i++) {
            Map.Entry<String, String> entry = entries[i];
            if (TextUtils.isEmpty(entry.getValue())) {
                continue;
            }
            if (entry.getValue().equals(id)) {
                String key = entry.getKey();
                if (TextUtils.isEmpty(key)) {
                    continue;
                }
                return key.split("_", -1)[2];
            }
        }
        return "";
    }

    public static String getIP(String id) {
        Set<Map.Entry<String, String>> set = phoneInfoMap.entrySet();
        Map.Entry<String, String>[] entries = set.toArray(new Map.Entry[set.size()]);

        for (int i = 0; i < entries.length; i++) {
            Map.Entry<String, String> entry = entries[i];
            if (TextUtils.isEmpty(entry.getValue())) {
                continue;
            }
            if (entry.getValue().equals(id)) {
                String key = entry.getKey();
                if (TextUtils.isEmpty(key)) {
                    continue;
                }
                return key.split("_")[0];
            }
        }
        return "";
    }

    public static String getPort(String id) {
        Set<Map.Entry<String, String>> set = phoneInfoMap.entrySet();
        Map.Entry<String, String>[] entries = set.toArray(new Map.Entry[set.size()]);

        for (int i = 0; i < entries.length; i++) {
            Map.Entry<String, String> entry = entries[i];
            if (TextUtils.isEmpty(entry.getValue())) {
                continue;
            }
            if (entry.getValue().equals(id)) {
                String key = entry.getKey();
                if (TextUtils.isEmpty(key)) {
                    continue;
                }
                return key.split("_")[1];
            }
        }
        return "";
    }

    /**
     * Returns the live map, not a copy, so edits by callers are what exit later saves.
     */
    public static Map<String, String> getUserPhoneInfoMap(){
        return phoneInfoMap;
    }

    /**
     * Created once, named after the package and private to the app. An exception is only printed,
     * which leaves the field unchanged.
     */
    private static SharedPreferences getPreferences(Context context) {
        try {
            if (sharedPreferences == null) {
                sharedPreferences = context.getSharedPreferences(context.getPackageName(),
                        Context.MODE_PRIVATE);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sharedPreferences;
    }

    public static void init(Context context) {
        // Cleared first so that calling init again reloads the stored data instead of merging into
        // what is already in the map.
        phoneInfoMap.clear();
        sharedPreferences = getPreferences(context);
        String user_phone_info = sharedPreferences.getString(userPhoneInfoKey, "");
        Logger.d("spUtils", "init " + user_phone_info);
        if (!TextUtils.isEmpty(user_phone_info)) {
            try {
                // Parse errors are printed and leave whatever entries were loaded before the
                // failure.
                readLocalData(user_phone_info);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        printMap();
        Logger.d("spUtils", "init end ");
    }

    /**
     * Keys include the box id, so a plain "ip_port" string never matches.
     */
    public static boolean isExistIpPort(String ipPort) {
        return phoneInfoMap.containsKey(ipPort);
    }

    /**
     * Linear scan over the values that skips empty ones; a null id matches nothing.
     */
    public static boolean isExistUserId(String id) {
        Set<Map.Entry<String, String>> set = phoneInfoMap.entrySet();
        Map.Entry<String, String>[] entries = set.toArray(new Map.Entry[set.size()]);

        for (int i = 0; i < entries.length; i++) {
            Map.Entry<String, String> entry = entries[i];
            if (TextUtils.isEmpty(entry.getValue())) {
                continue;
            }
            if (entry.getValue().equals(id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first key mapped to id, or "" when id is empty or no entry matches.
     */
    private static String getKeyByUserId(String id) {
        if (TextUtils.isEmpty(id)) {
            return "";
        }
        Set<Map.Entry<String, String>> set = phoneInfoMap.entrySet();
        Map.Entry<String, String>[] entries = set.toArray(new Map.Entry[set.size()]);

        for (int i = 0; i < entries.length; i++) {
            Map.Entry<String, String> entry = entries[i];
            if (TextUtils.isEmpty(entry.getValue())) {
                continue;
            }
            if (entry.getValue().equals(id)) {
                return entry.getKey();
            }
        }

        return "";
    }

    private static void saveUserPhoneInfo() {
        // An empty map writes nothing, so the previously stored array stays; only
        // clearUserPhoneCache erases it.
        if (phoneInfoMap.size() > 0) {
            JSONArray jsonArray = new JSONArray();
            Set<Map.Entry<String, String>> set = phoneInfoMap.entrySet();
            for (Map.Entry<String, String> entry : set) {
                try {
                    JSONObject jsonObject = new JSONObject();
                    String key = entry.getKey();
                    String value = entry.getValue();
                    // Entries with an empty key or value are dropped, so readLocalData never sees
                    // them.
                    if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
                        continue;
                    }

                    jsonObject.put("address", key);
                    jsonObject.put("userPhoneId", value);
                    jsonArray.put(jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            Logger.d("spUtils", "saveToSpData  jsonArray  " + jsonArray.toString());
            if (sharedPreferences != null && !TextUtils.isEmpty(jsonArray.toString())) {
                 sharedPreferences.edit().putString(userPhoneInfoKey, jsonArray.toString()).commit();
            }
        }
    }
}
