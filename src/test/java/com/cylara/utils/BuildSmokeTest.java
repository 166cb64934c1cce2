package com.cylara.utils;
import org.junit.Test; import org.junit.runner.RunWith; import org.robolectric.RobolectricTestRunner; import org.robolectric.RuntimeEnvironment;
import static org.junit.Assert.*;
@RunWith(RobolectricTestRunner.class)
public class BuildSmokeTest { @Test public void resources() { assertEquals("CloudSdk", RuntimeEnvironment.getApplication().getString(com.sq.sdk.zennorio.R.string.sdk_name)); } }
