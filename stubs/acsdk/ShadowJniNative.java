/*
 * Stand-in for the native engine's key store (libacsdk-framework), used under Robolectric: the key
 * store for a device's secure connections is the one that trusts the cloud device stand-in
 * (CloudDeviceStandIn.trustStore), as the engine's trusts the real devices.
 */
package acsdk;

import com.cylara.acsdk.adapter.JniNative;
import com.zallevan.client.standin.CloudDeviceStandIn;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.security.KeyStore;

@Implements(JniNative.class)
public class ShadowJniNative {
    @Implementation
    protected static KeyStore wssKeyStore(String deviceId) throws Exception {
        return CloudDeviceStandIn.trustStore();
    }
}
