/*
 * Stand-in for the Cocos2d-x engine's Cocos2dxWebView (the engine is not rebuilt): only the
 * authorize-config class that the app sets at start.
 */
package org.cocos2dx.lib;

public class Cocos2dxWebView {
    public static Class<?> AUTHORIZE_CONFIG;
}
