/*
 * Stand-in for the Cocos2d-x engine's Cocos2dxVideoView (the engine is not rebuilt): only the
 * listener type that the project's Cocos2dxVideoCtrlView reports its events to.
 */
package org.cocos2dx.lib;

public class Cocos2dxVideoView {
    public interface OnVideoEventListener {
        void onVideoEvent(int tag, int event, String data);
    }
}
