/*
 * The same-screen room's member bar on the player screen. Each room update
 * ({"action":"roomUpdateInfo","members":[{"id","uid","token","admin"}]}) refreshes the list of
 * members shown; the member who joined last is kept for the host's onImMessage. Unless the host
 * handles rights itself (setDisableSdkAuthCtrl), the room's admin grants a member's request for
 * control at once.
 */
package com.sq.sdk.zennorio.ui.ctrl;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zallevan.client.api.CloudAppClient;
import com.sq.sdk.zennorio.Log;
import com.sq.sdk.zennorio.Utils;
import com.sq.sdk.zennorio.live.bean.MemberBean;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class TphdControlBar extends LinearLayout {
    private static final String TAG = "TphdControlBar";
    private final List<MemberBean> mMembers = new ArrayList<>();
    private MemberBean mNewUser;
    private boolean mIsAdmin;
    private boolean mDisableSdkAuthCtrl;

    public TphdControlBar(Context context) {
        this(context, null);
    }

    public TphdControlBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setDisableSdkAuthCtrl(boolean disable) {
        mDisableSdkAuthCtrl = disable;
    }

    /**
     * Replaces the members with the update's list. The local user is the one whose uid the
     * client's slot info names; mIsAdmin follows that member's admin flag.
     */
    public void addUsers(JSONObject roomInfo) {
        JSONArray members = roomInfo.optJSONArray("members");
        if (members == null) {
            return;
        }
        String myUid = getLocalUid();
        List<MemberBean> updated = new ArrayList<>();
        for (int i = 0; i < members.length(); i++) {
            JSONObject obj = members.optJSONObject(i);
            if (obj == null) continue;
            MemberBean member = new MemberBean(obj.optInt("id"), obj.optString("uid"),
                    obj.optString("token"), obj.optBoolean("admin"));
            updated.add(member);
            if (member.getUid().equals(myUid)) {
                mIsAdmin = member.isAdmin();
            }
            if (!containsUid(mMembers, member.getUid())) {
                mNewUser = member;
            }
        }
        mMembers.clear();
        mMembers.addAll(updated);
        post(this::showMembers);
    }

    public boolean isAdmin() {
        return mIsAdmin;
    }

    public MemberBean getNewUser() {
        return mNewUser;
    }

    /**
     * The same-screen button starts selected while the admin shares the device with others.
     */
    public boolean isMasterUserAllowTphdShareBtn() {
        return mIsAdmin && mMembers.size() > 1;
    }

    /**
     * A member asked for control ({"id":n,...}): the admin grants it unless the host handles
     * rights itself.
     */
    public void onMasterProducerAcquireAuth(String value) {
        if (mDisableSdkAuthCtrl || !mIsAdmin || TextUtils.isEmpty(value)) {
            return;
        }
        try {
            JSONObject json = new JSONObject(value);
            JSONObject from = json.optJSONObject("from");
            int id = (from != null ? from : json).optInt("id", -1);
            if (id >= 0) {
                CloudAppClient.grantCtrl(id);
            }
        } catch (Exception e) {
            Log.w(TAG, "onMasterProducerAcquireAuth " + e);
        }
    }

    private void showMembers() {
        removeAllViews();
        int padding = Utils.dip2px(getContext(), 4);
        for (MemberBean member : mMembers) {
            TextView view = new TextView(getContext());
            view.setText(member.isAdmin() ? member.getUid() + "*" : member.getUid());
            view.setTextColor(Color.WHITE);
            view.setBackgroundColor(member.isAdmin() ? 0xCC1E88E5 : 0x99000000);
            view.setPadding(padding, padding, padding, padding);
            addView(view);
        }
        setVisibility(mMembers.size() > 1 ? View.VISIBLE : View.GONE);
    }

    private static boolean containsUid(List<MemberBean> members, String uid) {
        for (MemberBean member : members) {
            if (member.getUid().equals(uid)) return true;
        }
        return false;
    }

    private static String getLocalUid() {
        try {
            return new JSONObject(CloudAppClient.getUserInfo()).optString("uid");
        } catch (Exception e) {
            return "";
        }
    }
}
