// Stand-in for the host platform: transactions over the store and the embedded database, bound to the thread.
package kd.bos.db.tx;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

public class TX {

    /** Something that takes part in transactions (the store, the database). */
    public interface Participant {
        void begin();

        void commit();

        void rollback();
    }

    private static final List<Participant> PARTICIPANTS = new ArrayList<Participant>();
    private static final ThreadLocal<Deque<boolean[]>> OPEN = new ThreadLocal<Deque<boolean[]>>();

    static {
        // the store and the database take part from the first transaction on
        for (String name : new String[] {"kd.bos.data.MemoryStore", "kd.bos.db.DB"}) {
            try {
                Class.forName(name);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static synchronized void register(Participant p) {
        if (!PARTICIPANTS.contains(p)) {
            PARTICIPANTS.add(p);
        }
    }

    private static Deque<boolean[]> open() {
        Deque<boolean[]> d = OPEN.get();
        if (d == null) {
            d = new ArrayDeque<boolean[]>();
            OPEN.set(d);
        }
        return d;
    }

    /** Joins the open transaction, or opens one. */
    public static TXHandle required() {
        if (!open().isEmpty()) {
            return new TXHandle(false);
        }
        return begin();
    }

    /** Opens a transaction of its own (nested ones commit or roll back with the outermost). */
    public static TXHandle requiresNew() {
        // Unlike the platform, whose requiresNew starts a separate transaction, this joins the
        // open one; its work commits or rolls back with the outermost.
        if (!open().isEmpty()) {
            return new TXHandle(false);
        }
        return begin();
    }

    public static boolean isInTX() {
        return !open().isEmpty();
    }

    private static TXHandle begin() {
        open().push(new boolean[] {false});
        for (Participant p : participants()) {
            p.begin();
        }
        return new TXHandle(true);
    }

    static void markRollback() {
        if (!open().isEmpty()) {
            open().peek()[0] = true;
        }
    }

    static void end(TXHandle handle, boolean owner) {
        if (!owner || open().isEmpty()) {
            return;
        }
        boolean rollback = open().pop()[0];
        for (Participant p : participants()) {
            if (rollback) {
                p.rollback();
            } else {
                p.commit();
            }
        }
    }

    private static synchronized List<Participant> participants() {
        return new ArrayList<Participant>(PARTICIPANTS);
    }
}
