/*
 * Contract for one operation that script can call; its parameters and its way of replying both
 * arrive in one Transfer.
 */
package com.tencent.abckit.binding;

public interface ExecutableMethod {
    void execute(Transfer transfer);
}
