// Stand-in for the host platform: transactions over the in-memory store (an undo log per thread).
package kd.bos.db.tx;

import java.util.ArrayList;
import java.util.List;

public class TX {

    private static final ThreadLocal<State> CURRENT = new ThreadLocal<>();

    private static class State {
        int depth;
        boolean rollback;
        final List<Runnable> undo = new ArrayList<>();
    }

    /** Opens a transaction, or joins the one already open on this thread. */
    public static TXHandle required() {
        State state = CURRENT.get();
        if (state == null) {
            state = new State();
            CURRENT.set(state);
        }
        state.depth++;
        return new TXHandle();
    }

    /** Called by the store for each write: keeps the undo step while a transaction is open. */
    public static void onRollback(Runnable undo) {
        State state = CURRENT.get();
        if (state != null) {
            state.undo.add(undo);
        }
    }

    static void markRollback() {
        State state = CURRENT.get();
        if (state != null) {
            state.rollback = true;
        }
    }

    static void close() {
        State state = CURRENT.get();
        if (state == null || --state.depth > 0) {
            return;
        }
        CURRENT.remove();
        if (state.rollback) {
            for (int i = state.undo.size() - 1; i >= 0; i--) {
                state.undo.get(i).run();
            }
        }
    }
}
