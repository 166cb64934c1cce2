/*
 * The example host app: the whole of a host's part. It initialises the SDK and starts a cloud
 * phone with a listener that prints each message it receives. ExampleStart runs it.
 */
package example;

import android.app.Activity;
import android.os.Bundle;

import com.sq.sdk.zennorio.CloudSdk;
import com.sq.sdk.zennorio.SdkConfig;
import com.sq.sdk.zennorio.StartConfig;
import com.zallevan.client.api.CloudAppEnv;

public class HostActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CloudSdk.getInstance().init(this, new SdkConfig.Builder(CloudAppEnv.PRO).create());
        StartConfig config = new StartConfig.Builder("user-token", "user-key")
                .setPkgName("com.example.game")
                .setUserId("host-user")
                .setListener((code, message) -> {
                    System.out.println("host got " + code + " " + message);
                    return false;
                })
                .create();
        CloudSdk.getInstance().start(this, config);
    }
}
