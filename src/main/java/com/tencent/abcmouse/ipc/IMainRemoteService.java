/*
 * Declares the one call a bound client makes to read the Cocos version.
 */
package com.tencent.abcmouse.ipc;

import com.codezjx.andlinker.a.b_2;

@b_2
public interface IMainRemoteService {
    String getCocosVersion();
}
