/*
 * Stand-in for the KingCard SDK's state (kingcard.sdk, not served by any registry), which its
 * observers get; it is the state event the app's screens listen for (kingcard.event).
 */
package kingcard.sdk;

public class KingCardState extends kingcard.event.KingCardState {
}
