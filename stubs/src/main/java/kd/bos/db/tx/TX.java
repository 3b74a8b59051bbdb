// Stand-in for the host platform's transactions: one open transaction per thread, whose commit
// listeners run when it ends.
package kd.bos.db.tx;

import java.util.ArrayList;
import java.util.List;

public class TX {
    private static final ThreadLocal<List<CommitListener>> OPEN = new ThreadLocal<>();

    public static void addCommitListener(CommitListener listener) {
        List<CommitListener> listeners = OPEN.get();
        if (listeners == null) {
            throw new IllegalStateException("no transaction is open");
        }
        listeners.add(listener);
    }

    public static void begin() {
        OPEN.set(new ArrayList<>());
    }

    public static void end(boolean rollbacked) {
        List<CommitListener> listeners = OPEN.get();
        OPEN.remove();
        listeners.forEach(listener -> listener.onEnded(rollbacked));
    }
}
