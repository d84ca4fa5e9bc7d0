/*
 * Host hooks TinyFix invokes to restart the game or set a search path.
 */
package com.tencent.tinyfix.callback;

public interface RestartCallback {

    void restartGame();

    void unShitfSearchPath(String path);
}
