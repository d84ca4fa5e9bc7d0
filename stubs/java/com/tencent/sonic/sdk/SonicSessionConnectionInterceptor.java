/*
 * Stand-in for SonicSessionConnectionInterceptor of the Sonic SDK (not served by any registry):
 * lets the app answer a session's page request through its own connection.
 */
package com.tencent.sonic.sdk;

import android.content.Intent;

public abstract class SonicSessionConnectionInterceptor {
    /** intent holds the request headers as string extras. */
    public abstract SonicSessionConnection getConnection(SonicSession session, Intent intent);
}
