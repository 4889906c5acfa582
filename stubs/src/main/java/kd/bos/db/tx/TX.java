// Stand-in for the platform's transactions: a transaction over the host's store.
package kd.bos.db.tx;

public class TX {
    public static TXHandle required() {
        return new TXHandle();
    }
}
