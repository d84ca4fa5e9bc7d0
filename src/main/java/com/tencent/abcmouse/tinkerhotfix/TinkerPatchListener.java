/*
 * Hooks the library's patch check so its result can be logged; the override returns exactly what
 * the superclass's a(path, patchMd5) returns, so the check's outcome is unchanged.
 */
package com.tencent.abcmouse.tinkerhotfix;

import android.content.Context;

import com.tencent.abcmouse.log.Logger;
import com.tencent.tinker.lib.a.a_2;

public class TinkerPatchListener extends a_2 {
    private final String tag = "ABCTinkerPatchListener";

    public TinkerPatchListener(Context context) {
        super(context);
    }

    @Override
    public int a(String path, String patchMd5) {
        int superResult = super.a(path, patchMd5);
        Logger.info(tag, "patch Check superResult " + superResult);
        return superResult;
    }
}
