/*
 * Plain ACS request that keeps the base stream-bundle parsing unchanged and afterwards caches the
 * bundle in PlayerLicenseCache under userPhoneId, skipping the cache when that id is empty.
 */
package com.zallevan.client.request;

import android.os.Bundle;
import android.text.TextUtils;

import org.json.JSONObject;

import ixdevia.license.cache.PlayerLicenseCache;

class AcsPlayerRequest extends IRequestV2 {
    AcsPlayerRequest() {
    }

    @Override
    protected void assembleStreamBundle(Bundle bundle, JSONObject targetJson) {
        super.assembleStreamBundle(bundle, targetJson);
        String phoneid = bundle.getString("userPhoneId", "");
        if (TextUtils.isEmpty(phoneid)) {
            return;
        }
        PlayerLicenseCache.getInstance().pushLicense(phoneid, bundle);
    }

    @Override
    public void recycle() {
    }
}
