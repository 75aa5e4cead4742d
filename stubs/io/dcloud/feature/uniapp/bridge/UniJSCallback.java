/*
 * Stand-in for the uni-app host's plugin API: the callback through which a module answers
 * JavaScript, once (invoke) or repeatedly (invokeAndKeepAlive).
 */
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
