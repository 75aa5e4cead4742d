/*
 * Stand-in for the uni-app host's plugin API: base class of a module. The host sets
 * mUniSDKInstance before calling any method and calls onDestroy when the page goes away.
 */
package io.dcloud.feature.uniapp.common;

public abstract class UniModule {
    public UniSDKInstance mUniSDKInstance;

    public void onDestroy() {
    }
}
