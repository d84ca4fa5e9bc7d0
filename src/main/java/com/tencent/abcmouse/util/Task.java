/*
 * Runnable base whose default hooks mark every task executable with Normal priority; subclasses
 * override either hook.
 */
package com.tencent.abcmouse.util;

abstract public class Task implements Runnable{

    public enum Priority {
        Immediately, // 立即执行
        Normal,  // 普通
        Idle,
        Main
    }

    // 返回是否可执行
    public boolean isExecute() {
        return true;
    }

    public Priority getPriority() {
        return Priority.Normal;
    }
}
