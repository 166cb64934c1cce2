package com.cylara.acsdk.widget;

import android.app.Fragment;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.Toast;

import com.cylara.acsdk.adapter.AcsInputEx;
import com.cylara.acsdk.adapter.AcsAdapter;
import com.cylara.utils.RandomStrings;
import com.sq.sdk.zennorio.R;

import org.json.JSONObject;

import ixdevia.player.message.MessageDispatcher;

public final class SettingsFragment extends Fragment {
    private int frameAspectIndex = 1;
    private PlayerFragment player;
    private boolean transferAdmin;

    final void sendRemoteClipChanged() {
        try {
            JSONObject payload = new JSONObject();
            payload.put("type", "onRemoteClipChanged");
            payload.put("part", "1/1");
            payload.put("message", "!efgh剪切板测试文本" + RandomStrings.generate(5));
            MessageDispatcher.sendExtraMessage(payload);
        } catch (Exception e) {
            // prevent crash
        }
    }

    final void reportCellLocation() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            TelephonyManager telephonyManager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
            String operator = telephonyManager.getNetworkOperator();
            CellLocation cellLocation = telephonyManager.getCellLocation();
            if (!TextUtils.isEmpty(operator) && cellLocation != null) {
                String mcc = operator.substring(0, 3);
                String mnc = operator.substring(3);
                int phoneType = telephonyManager.getPhoneType();
                if (phoneType == TelephonyManager.PHONE_TYPE_GSM) {
                    final GsmCellLocation gsmCellLocation = (GsmCellLocation) cellLocation;
                    int lac = gsmCellLocation.getLac();
                    int cellId = gsmCellLocation.getCid();
                    AcsInputEx.handleCellInfo(new float[]{
                            1f, Integer.valueOf(mcc), Integer.valueOf(mnc), lac, cellId
                    });
                }
            }
        }
    }

    final void toggleTransferAdmin(Context context) {
        if (AcsAdapter.getInstance().getSlotInfo().admin) {
            transferAdmin = !transferAdmin;
            AcsAdapter.getInstance().transferRoomAdmin(transferAdmin);
            Toast.makeText(context.getApplicationContext(), "mTransferAdmin=" + transferAdmin, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(context.getApplicationContext(), "你不是管理员，无权限修改!", Toast.LENGTH_SHORT).show();
        }
    }

    private void bindListeners(View contentView) {
        contentView.findViewById(R.id.btnTest).setOnClickListener(view -> {
            final PlayerFragment playerFragment = SettingsFragment.this.player;
            if (playerFragment != null) {
                playerFragment.triggerSoftInput();
            }
        });
        contentView.findViewById(R.id.btnFrameAspect).setOnClickListener(view -> {
            frameAspectIndex++;
            if (frameAspectIndex > 4) {
                MessageDispatcher.setFrameAspectSize(14, 9);
                frameAspectIndex = 0;
            } else {
                MessageDispatcher.setFrameAspect(frameAspectIndex);
            }
        });

        contentView.findViewById(R.id.btnMultiTask).setOnClickListener(e -> AcsInputEx.sendKeyPress(KeyEvent.KEYCODE_APP_SWITCH));

        // setup test items
        ((Spinner) contentView.findViewById(R.id.spinnerTest)).setOnItemSelectedListener(new TestItemSelectListener(this));

        contentView.findViewById(R.id.layout_settings_panel).setOnClickListener(view -> {
            getFragmentManager().beginTransaction().hide(SettingsFragment.this).commit();
        });

        ((Switch) contentView.findViewById(R.id.swCodec)).setOnCheckedChangeListener((compoundButton, isChecked) -> {
        });
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        bindListeners(view);
        setRetainInstance(true);
    }

    public void setPlayer(PlayerFragment player) {
        this.player = player;
    }
}
