// Stand-in for the host platform: a handle on the current thread's transaction.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

    private boolean closed;

    public void markRollback() {
        TX.markRollback();
    }

    @Override
    public void close() {
        if (!closed) {
            closed = true;
            TX.close();
        }
    }
}
