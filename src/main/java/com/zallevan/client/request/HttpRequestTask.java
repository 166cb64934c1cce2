/*
 * Runs one named request on a background thread and delivers the outcome through the AsyncTask
 * callbacks. doInBackground resolves the method on IRequestV2 by name and calls it on whichever
 * request PlayerRequestRouter returns at that moment. It returns the JSON string for onPostExecute
 * to pass to onSuccess, or builds an error JSON that publishProgress routes to onError. With
 * retrying enabled, empty data or an exception makes it sleep and start a fresh task with the
 * count raised by one, and this task finishes with null so it fires no callback.
 */
package com.zallevan.client.request;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.zallevan.client.api.IRequestListener;
import com.zallevan.client.exception.AcsPlayerException;
import com.cylara.utils.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.json.JSONObject;

class HttpRequestTask extends AsyncTask<Object, Object, String> {
    final IRequestListener listener;
    /**
     * -1 means no retrying; otherwise the attempt number, starting at 0.
     */
    final int loopCount;
    final int maxLoopCount;
    final Context context;
    final String methodName;
    final Bundle bundle;
    final long waitMillis;

    HttpRequestTask(String methodName, int count, int maxcount, long onceWaitTime, Context context, Bundle bundle, IRequestListener listener) {
        this.methodName = methodName;
        this.loopCount = count;
        this.maxLoopCount = maxcount;
        this.waitMillis = onceWaitTime;
        this.context = context;
        this.bundle = bundle;
        this.listener = listener;
    }

    @Override
    protected void onProgressUpdate(Object... values) {
        super.onProgressUpdate(values);
        if (this.listener == null) {
            return;
        }
        // values[1] is the error JSON from publishProgress; values[0] is the listener and is
        // ignored here.
        this.listener.onError((String) values[1]);
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        // A null result means this attempt either handed over to a retry task or already reported
        // through onError, so nothing more is delivered.
        if (TextUtils.isEmpty(s)) {
            Logger.log("HttpRequester", "onPostExecute result is null");
            return;
        }
        Logger.log("HttpRequester", String.format("method is %s request result is %s", this.methodName, s));
        if (this.listener == null) {
            Logger.log("HttpRequester", "onPostExecute requestListener is null");
            return;
        }
        this.listener.onSuccess(s);
    }

    @Override
    protected String doInBackground(Object... objects) {
        try {
            // Both the method lookup and the target request are resolved per attempt, so a retry
            // after a player switch calls the newly current request.
            Method method = IRequestV2.class.getMethod(this.methodName, Context.class, Bundle.class);
            Logger.log("HttpRequester", String.format("execute method is %s  loopCount is %s maxLoopCount is %s  onceWait  is %s", method.getName(), Integer.valueOf(this.loopCount), Integer.valueOf(this.maxLoopCount), Long.valueOf(this.waitMillis)));
            String result = (String) method.invoke(PlayerRequestRouter.getCurrentRequest(), this.context, this.bundle);
            if (!TextUtils.isEmpty(result)) {
                String data = new JSONObject(result).optString("data");
                // Data counts as missing when absent, empty or the literal string "null". With
                // limit 3, the attempt with count 3 still retries, and the attempt with count 4
                // returns its result whatever the data.
                if ((TextUtils.isEmpty(data) || "null".equals(data)) && -1 != this.loopCount && this.loopCount <= this.maxLoopCount) {
                    int nextCount = this.loopCount + 1;
                    Thread.sleep(this.waitMillis);
                    Logger.log("HttpRequester", String.format("method  %s loop start count is %s maxCount is %s", this.methodName, Integer.valueOf(nextCount), Integer.valueOf(this.maxLoopCount)));
                    HttpRequester.startRequestTask(this.context, this.methodName, this.bundle, this.listener, nextCount, this.maxLoopCount, this.waitMillis);
                    return null;
                }
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            // Exceptions are retried under the same count rule as empty data before any error is
            // reported.
            if (-1 != this.loopCount && this.loopCount <= this.maxLoopCount) {
                int nextCount = this.loopCount + 1;
                try {
                    Thread.sleep(this.waitMillis);
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
                Logger.log("HttpRequester", String.format(" Exception method  %s loop start count is %s maxCount is %s", this.methodName, Integer.valueOf(nextCount), Integer.valueOf(this.maxLoopCount)));
                HttpRequester.startRequestTask(this.context, this.methodName, this.bundle, this.listener, nextCount, this.maxLoopCount, this.waitMillis);
                return null;
            }
            JSONObject resultJson = new JSONObject();
            try {
                // An AcsPlayerException carrying origin data is reported as that raw JSON,
                // otherwise as its code and message; any other failure in the invoked method
                // becomes code -1 with that failure's message.
                if (e instanceof InvocationTargetException) {
                    Throwable targetException = ((InvocationTargetException) e).getTargetException();
                    if (targetException instanceof AcsPlayerException) {
                        String originData = ((AcsPlayerException) targetException).getOriginData();
                        if (TextUtils.isEmpty(originData)) {
                            resultJson.putOpt("code", ((AcsPlayerException) targetException).getCode());
                            resultJson.putOpt("message", e.getCause().getMessage());
                        } else {
                            resultJson = new JSONObject(originData);
                        }
                    } else {
                        resultJson.putOpt("code", -1);
                        resultJson.putOpt("message", targetException.getMessage());
                    }
                } else {
                    resultJson.putOpt("code", -1);
                    resultJson.putOpt("message", (e.getCause() != null ? e.getCause() : e).getMessage());
                }
            } catch (Exception e3) {
                e3.printStackTrace();
            }
            publishProgress(this.listener, resultJson.toString());
            return null;
        }
    }
}
