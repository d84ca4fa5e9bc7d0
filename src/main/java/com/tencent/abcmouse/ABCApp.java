/*
 * Application entry class that hands startup to Tinker, passing the feature flags, the delegate
 * application class name, the loader class name and dex verification on load.
 */
package com.tencent.abcmouse;

import com.tencent.tinker.loader.app.TinkerApplication;

/**
 * TinkerApplication代理Application入口
 */
public class ABCApp extends TinkerApplication {
    public ABCApp() {
        super(
            // tinkerFlags, 表示Tinker支持什么功能.
            7,
            // delegateClassName, Application代理类
            "com.tencent.abcmouse.tinkerhotfix.ABCApplicationLike",
            // loaderClassName, 用来加载补丁包的加载器
            "com.tencent.tinker.loader.TinkerLoader",
            // tinkerLoadVberifyFlag, 运行加载时是否校验dex
            true
        );
    }
}
