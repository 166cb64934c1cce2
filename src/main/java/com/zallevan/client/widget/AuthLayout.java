/*
 * The room's user list on the player screen. setup gives it the local user's slot and the list
 * view that holds one row per other user. addUsers shows the members of a room update
 * ({"members":[{uid, token, admin, permissions:{control}}]}); addUsersOld shows the slots of the
 * older slot report ({"code":2101,"slots":[{id, uid, perm_control}]}). Only a room administrator
 * can act on a row: a tap asks, in a CloudDialog, whether to give that user control (by token
 * through AuthUserListener, or by slot id through AuthUserIdListener) or, for a slot that has
 * control already, to take it back (UnAuthUserIdListener).
 */
package com.zallevan.client.widget;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zallevan.client.player.CloudDialog;
import com.cylara.acsdk.core.Slot;
import com.sq.sdk.zennorio.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AuthLayout extends LinearLayout {
    /**
     * Slot ids that currently have control, in the order they were granted.
     */
    final List<Integer> authUserIds = new ArrayList<>();
    /**
     * Tokens of the users given control through the rights service.
     */
    final List<String> authUsers = new ArrayList<>();
    private Handler handler;
    private LinearLayout userList;
    private Slot slot;

    public AuthLayout(Context context) {
        super(context);
    }

    public AuthLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The list view may come from a layout inflated without a parent; its root is then added to
     * this layout. A non-null slotsInfo is shown at once.
     */
    public void setup(Handler handler, LinearLayout userList, Slot slot, JSONObject slotsInfo) {
        this.handler = handler;
        this.userList = userList;
        this.slot = slot;
        View root = userList.getRootView();
        if (root.getParent() == null && root != this) {
            addView(root);
        }
        if (slotsInfo != null) {
            addUsers(slotsInfo);
        }
    }

    public void addUsers(JSONObject info) {
        if (userList == null || info == null) {
            return;
        }
        userList.removeAllViews();
        JSONArray members = info.optJSONArray("members");
        for (int i = 0; members != null && i < members.length(); i++) {
            JSONObject member = members.optJSONObject(i);
            String uid = member.optString("uid");
            if (slot != null && uid.equals(slot.uid)) {
                continue;
            }
            JSONObject permissions = member.optJSONObject("permissions");
            boolean control = permissions != null && permissions.optInt("control") == 1;
            String token = member.optString("token");
            addRow(uid, control, control ? null : new AuthUserListener(this, token));
        }
    }

    public void addUsersOld(JSONObject info) {
        if (userList == null || info == null) {
            return;
        }
        userList.removeAllViews();
        JSONArray slots = info.optJSONArray("slots");
        for (int i = 0; slots != null && i < slots.length(); i++) {
            JSONObject item = slots.optJSONObject(i);
            int id = item.optInt("id");
            if (slot != null && id == slot.id) {
                continue;
            }
            boolean control = item.optInt("perm_control") == 1 || authUserIds.contains(id);
            addRow(item.optString("uid"), control,
                    control ? new UnAuthUserIdListener(this, id) : new AuthUserIdListener(this, id));
        }
    }

    private void addRow(String uid, boolean control, CloudDialog.OnDialogClickListener action) {
        TextView row = new TextView(getContext());
        row.setPadding(12, 6, 12, 6);
        row.setTextColor(control ? 0xFF2691FF : Color.WHITE);
        row.setText(uid);
        if (slot != null && slot.admin && action != null) {
            row.setOnClickListener(v -> new CloudDialog.Builder(getContext())
                    .setTitle(uid)
                    .setContent(uid)
                    .setCancelText(getContext().getString(R.string.dialog_cancel))
                    .setConfirmText(getContext().getString(R.string.dialog_confirm))
                    .setConfirmListener(action)
                    .build().show());
        }
        userList.addView(row);
    }
}
