/*
 * Stand-in for the KingCard (tmsdk) SDK's state under its obfuscated name b.a.h (not served by any
 * registry): a is 1 for a King Card.
 */
package b.a;

public class h {
    public int a;

    public h(int a) {
        this.a = a;
    }
}
