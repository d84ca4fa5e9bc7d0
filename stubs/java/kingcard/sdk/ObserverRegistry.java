/*
 * Stand-in for the KingCard SDK's ObserverRegistry (kingcard.sdk, not served by any registry):
 * the observer of the King Card state. This device has no King Card, so the state never changes.
 */
package kingcard.sdk;

public final class ObserverRegistry {
    private ObserverRegistry() {
    }

    public interface KingCardObserver {
        void onChanged(KingCardState state);
    }
}
