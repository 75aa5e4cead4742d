/*
 * Stand-in for the uni-app host's plugin API: the host page instance a module belongs to; its
 * context is the host's Activity. The host program creates it.
 */
package io.dcloud.feature.uniapp.common;

import android.content.Context;

public interface UniSDKInstance {
    Context getContext();
}
