/*
 * Stand-in for the KingCard SDK's ObserverRegistry (kingcard.sdk, not served by any registry):
 * the observer of the King Card state. This device has no King Card, so the state never changes.
 */
package kingcard.sdk;

public final class ObserverRegistry {
    private ObserverRegistry() {
    }

    /** The observer is told the current state at once; it never changes here. */
    public static void register(KingCardObserver observer) {
        KingCardState state = new KingCardState();
        state.status = tmsdk.common.KcSdkManager.getInstance().getKingCardManager().b().a;
        observer.onChanged(state);
    }

    public interface KingCardObserver {
        void onChanged(KingCardState state);
    }
}
