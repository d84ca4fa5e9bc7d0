/*
 * Stand-in for the X5 SslError (an SDK no registry serves). The code only passes it on to the
 * client's super call, so it carries no members.
 */
package com.tencent.smtt.export.external.interfaces;

public interface SslError {
}
