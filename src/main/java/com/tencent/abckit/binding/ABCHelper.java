/*
 * Static facade over a single MethodBinder. The binder is created lazily by loading
 * ABCBindingProxy through its name string, so nothing here refers to that class directly. Method
 * lookups, plain script calls and script calls that expect a reply all go through here, and if the
 * class cannot be loaded each method does nothing or returns null.
 */
package com.tencent.abckit.binding;

import com.tencent.abckit.callback.CallbackRegistry;
import com.tencent.abckit.callback.JsCallback;

public class ABCHelper {
    private static volatile MethodBinder binder = null;

    private static MethodBinder getBinder() {
        // Double-checked locking on a volatile field. The binder is created at most once, but a
        // failed load leaves it null, so the load is tried again on the next call.
        if (binder == null) {
            synchronized (ABCHelper.class) {
                if (binder == null) {
                    try {
                        Class binderClass = Class.forName("com.tencent.abckit.binding.ABCBindingProxy");
                        binder = (MethodBinder)binderClass.newInstance();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return binder;
    }

    public static ExecutableMethod get(String methodName) {
        if (getBinder() != null) {
            return getBinder().get(methodName);
        }

        return null;
    }

    public static void callJs(String methodName, TransferData transferData) {
        if (getBinder() != null) {
            getBinder().callJs(methodName, transferData);
        }
    }

    public static void callJsWithCallback(String methodName, TransferData transferData, JsCallback callback) {
        if (getBinder() != null) {
            transferData = transferData != null ? transferData : new TransferData();
            String callbackName = CallbackRegistry.getInstance().register(callback);
            transferData.setCallbackName(callbackName);
            getBinder().callJs("abcbinding_router_" + methodName, transferData);
        }
    }
}
