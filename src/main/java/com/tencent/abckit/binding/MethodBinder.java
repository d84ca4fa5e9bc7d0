package com.tencent.abckit.binding;

/**
 * The handler table that ABCHelper loads by name: get returns the handler for a JS method name (or
 * null), callJs sends a reply or call to the named JS function.
 */
public interface MethodBinder {
    ExecutableMethod get(String methodName);

    void callJs(String name, TransferData transferData);
}
