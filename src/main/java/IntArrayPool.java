/*
 * Hands out int arrays of an exact length and takes them back for reuse, matching by length only.
 * obtain tries the most recent entry, then scans the pool, and otherwise creates a new entry;
 * release marks a matching entry free again. Both methods are synchronized on the class. A
 * released array can be handed out again, so callers stop using it once they release it.
 */
import java.util.Vector;

public final class IntArrayPool {
    private static Vector pool = new Vector();
    private static PooledArray last;
    private static long initialMemory = Runtime.getRuntime().totalMemory();
    private static boolean enabled = true;

    public static synchronized int[] obtain(int size) {
        if (!enabled) {
            return new int[size];
        }

        // A size match with last avoids the scan; repeated 40×40 images, for example, reuse one
        // 1600-int array.
        if (last != null && size == last.array.length && !last.inUse) {
            return last.claim();
        }

        for (int i = 0; i < pool.size(); i++) {
            PooledArray p = (PooledArray) pool.elementAt(i);
            if (!p.inUse && p.array.length == size) {
                last = p;
                return p.claim();
            }
        }

        // Drop the free arrays when less than a tenth of the memory is left
        if (Runtime.getRuntime().freeMemory() < initialMemory / 10) {
            last = null;
            for (int i = 0; i < pool.size(); i++) {
                PooledArray p = (PooledArray) pool.elementAt(i);
                if (!p.inUse) {
                    p.array = null;
                }
            }
            pool.removeAllElements();
        }

        last = new PooledArray(size);
        pool.addElement(last);
        return last.claim();
    }

    /**
     * An array is matched to its entry by owns; unknown arrays are ignored.
     */
    public static synchronized void release(int[] array) {
        if (!enabled) {
            array = null;
        }

        if (last != null && last.owns(array)) {
            last.inUse = false;
            return;
        }

        for (int i = 0; i < pool.size(); i++) {
            PooledArray p = (PooledArray) pool.elementAt(i);
            if (p.owns(array) && p.inUse) {
                p.inUse = false;
                break;
            }
        }
    }
}
