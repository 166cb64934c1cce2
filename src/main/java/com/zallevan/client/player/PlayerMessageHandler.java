/*
 * Routes messages posted to an Android Handler to static methods on CallbackDispatcher, keyed on
 * msg.what, with arg1 carrying a code or flag and obj carrying a payload. Nothing is handled
 * unless CallbackDispatcher has a callback registered. Most ids map straight to one dispatch call.
 * Id 1201 goes through the AcsPlayerService and RetryHelper singletons instead. The reboot id
 * parses a JSON reply before reporting success or failure.
 */
package com.zallevan.client.player;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.cylara.utils.AppContext;
import com.cylara.utils.Logger;
import com.sq.sdk.zennorio.R;

import org.json.JSONObject;

class PlayerMessageHandler implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            // With no callback registered, every message is skipped here, including the failure
            // handling under 1201, and false lets the Handler's own handleMessage run.
            if (CallbackDispatcher.getCallback() == null) {
                return false;
            }

            // Forwards each player message id to the matching callback dispatch
            switch (msg.what) {
                case 30002:
                    CallbackDispatcher.doCallbackFailure(msg.arg1, (String) msg.obj);
                    break;
                case 30000:
                    CallbackDispatcher.dispatchSuccess();
                    break;
                case 30001:
                    CallbackDispatcher.dispatchTerminated();
                    break;
                case 30003:
                    CallbackDispatcher.dispatchExtMessage(null, (String) msg.obj);
                    break;
                case 30004:
                    // obj must be a boxed Long here; an Integer payload would fail the cast.
                    CallbackDispatcher.dispatchExpired(null, (Long) msg.obj);
                    break;
                case 30005:
                    CallbackDispatcher.dispatchAcquireCtrl((String) msg.obj);
                    break;
                case 1210:
                    CallbackDispatcher.dispatchOrientationChange(CallbackDispatcher.toBoolInt(msg.arg1));
                    break;
                case 1201: {
                    Object message = msg.obj;
                    int code = msg.arg1;
                    // An arg1 of 7001 only produces a log line here, while 7001 as msg.what is
                    // reported as error 5021019 in its own case below.
                    if (7001 == code) {
                        Logger.logDebug("CloudAppClientInternal", "MSGID_UI_TERMINATE -> MSGID_UI_PAUSE_TIMEOUT has callback not do sth.");
                    } else {
                        Logger.logDebug("CloudAppClientInternal", String.format("===handleTermination code is %s , message is %s== retrying is %s  setup state is %s ", code, message, RetryHelper.getInstance().isRetrying(), AcsPlayerService.getInstance().isInitialized()));
                        // The failure is reported only while isStreamPlaying is false. A null obj
                        // becomes an empty string before handleFailure, and the terminated flag is
                        // cleared after it.
                        if (!AcsPlayerService.getInstance().isStreamPlaying()) {
                            CallbackDispatcher.handleFailure(code, message == null ? "" : String.valueOf(message));
                            AcsPlayerService.getInstance().setTerminated(false);
                        }
                    }
                    break;
                }
                case 1217:
                    CallbackDispatcher.dispatchExitConfirm();
                    break;
                case 30007:
                    CallbackDispatcher.dispatchUserIdle();
                    break;
                case 1206:
                    CallbackDispatcher.dispatchProfile(msg.obj);
                    break;
                case 1208:
                    // obj must be non-null here because toString is called on it directly.
                    CallbackDispatcher.parseResolution(msg.obj.toString());
                    break;
                case 30009:
                    CallbackDispatcher.dispatchScreenshotUpdate((String) msg.obj);
                    break;
                case 300060:
                    CallbackDispatcher.dispatchPermissionResult((String) msg.obj);
                    break;
                case 300061:
                    CallbackDispatcher.dispatchPermissionRequest((String) msg.obj);
                    break;
                case 300070:
                    CallbackDispatcher.dispatchPermissionResult((String) msg.obj);
                    break;
                case 300080:
                    CallbackDispatcher.dispatchHttpResponse((String) msg.obj);
                    break;
                case 300090:
                    try {
                        Object restart = msg.obj;
                        // A null or empty payload is reported as a reboot failure with a fixed
                        // message, and no JSON parsing is attempted.
                        if (restart == null || TextUtils.isEmpty(restart.toString())) {
                            CallbackDispatcher.dispatchRebootFailed("重启失败");
                        } else {
                            JSONObject jsonObject = new JSONObject(restart.toString());
                            // A missing or non-integer "code" falls back to -1, so only an
                            // explicit 1 counts as success. For example, {"code":1} passes the
                            // whole JSON text on, while {"code":0,"message":"busy"} passes "busy".
                            int resultCode = jsonObject.optInt("code", -1);
                            if (1 == resultCode) {
                                CallbackDispatcher.dispatchRebootSuccess(jsonObject.toString());
                            } else {
                                CallbackDispatcher.dispatchRebootFailed(jsonObject.optString("message"));
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        CallbackDispatcher.dispatchRebootFailed(e.getMessage());
                    }
                    break;
                case 7000:
                    Logger.logDebug("CloudAppClientInternal", "MSGID_UI_PAUSE_TIMEOUT callbackFailure");
                    // The error text is read from the background_timeout string resource through
                    // the application context.
                    CallbackDispatcher.handleFailure(5021017, AppContext.getContext().getResources().getString(R.string.background_timeout));
                    break;
                case 7001: {
                    Object message = msg.obj;
                    // The payload text is used when present; otherwise the poor_network string
                    // resource fills in.
                    CallbackDispatcher.handleFailure(5021019, null == message ? AppContext.getContext().getResources().getString(R.string.poor_network) : message.toString());
                    break;
                }
                case 30014: {
                    Object stageID = msg.obj;
                    // An explicit stage id in obj wins over RetryHelper's last retry code, which
                    // is used only when obj is null. The unboxing cast needs an Integer payload.
                    int lastRetryCode = null == stageID ? RetryHelper.getInstance().getLastRetryCode() : (int) stageID;
                    CallbackDispatcher.dispatchRetry(lastRetryCode);
                    break;
                }
                case 30012:
                    CallbackDispatcher.dispatchScreenshotFailed((String) msg.obj);
                    break;
                case 30013:
                    CallbackDispatcher.dispatchScreenshotAuthFailed((String) msg.obj);
                    break;
                case 300100:
                    CallbackDispatcher.dispatchRestoreFilesComplete((String) msg.obj);
                    break;
                case 300101:
                    CallbackDispatcher.dispatchRestoreFilesFailure((Object[]) msg.obj);
                    break;
                default:
                    break;
            }
            // False is returned even for handled ids, so the Handler's own handleMessage still
            // sees every message.
            return false;
        }

    
    }
