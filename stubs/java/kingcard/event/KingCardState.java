/*
 * Stand-in for the KingCard SDK's state event (kingcard.event, not served by any registry):
 * status is 1 for a King Card.
 */
package kingcard.event;

public class KingCardState {
    public int status;
}
