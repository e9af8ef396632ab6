/**
 * An entry that IntArrayPool keeps: one int array and whether it is handed out.
 */
final class PooledArray {
    public int[] array;
    public boolean inUse = false;

    public PooledArray(int size) {
        this.array = new int[size];
    }

    public int[] claim() {
        this.inUse = true;
        return this.array;
    }

    /**
     * Identity test only: the caller clears inUse itself.
     */
    public boolean owns(int[] candidate) {
        return candidate == this.array;
    }
}
