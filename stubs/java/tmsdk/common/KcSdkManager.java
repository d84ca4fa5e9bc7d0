/*
 * Stand-in for KcSdkManager of the KingCard (tmsdk) SDK, a carrier's data-plan service no
 * registry serves and that is not rebuilt: this device has no King Card. The manager's state is
 * always "not King Card" (b() gives a = 0), and its activation viewer (a(activity)) is a plain
 * WebView; opening it posts the state on EventBus (sticky), as the viewer's screen reads it. b()
 * and a(activity) are the obfuscated names the code calls.
 */
package tmsdk.common;

import android.app.Activity;
import android.content.Context;

import b.a.b_2;
import b.a.h;

import org.greenrobot.eventbus.EventBus;

public final class KcSdkManager {
    private static final KcSdkManager INSTANCE = new KcSdkManager();
    private final KingCardManager kingCardManager = new KingCardManager();

    private KcSdkManager() {
    }

    public static KcSdkManager getInstance() {
        return INSTANCE;
    }

    /** Starts the SDK with the app's code and key; there is no card here to look up. */
    public void init(Context context, String code, String key) {
    }

    public KingCardManager getKingCardManager() {
        return kingCardManager;
    }

    public static final class KingCardManager {
        private KingCardManager() {
        }

        /** The activation viewer for activity. */
        public b_2 a(Activity activity) {
            EventBus.getDefault().postSticky(b());
            return new b_2(activity);
        }

        /** The current state. */
        public h b() {
            return new h(0);
        }
    }
}
