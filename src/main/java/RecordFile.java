import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Keeps all data in one byte buffer: reading holds the whole of record 1, writing fills a buffer
 * of 16384 bytes that close stores as one record.
 */
public final class RecordFile {
    private RecordStore store = null;
    private int offset = 0;
    private boolean writable = false;
    private byte[] buffer = null;
    private int size;

    public final boolean open(String name, boolean writable) {
        this.offset = 0;
        this.writable = writable;
        try {
            this.store = RecordStore.openRecordStore(name, writable);
        } catch (RecordStoreException e) {
            System.out.println(new StringBuffer().append("RMS.open():").append(e.toString()).toString());
            return false;
        }
        if (writable) {
            this.buffer = new byte[16384];
        } else {
            try {
                // Record ids start at 1, so the whole file is the first record; if it cannot be
                // read (a store left with no record), the store is closed and does not open.
                this.buffer = this.store.getRecord(1);
                this.size = this.buffer.length;
            } catch (RecordStoreException e) {
                close();
                return false;
            }
        }
        return true;
    }

    public final void close() {
        try {
            if (this.writable) {
                // The whole buffer is kept in a single record with id 1
                if (this.store.getNumRecords() == 1) {
                    this.store.setRecord(1, this.buffer, 0, this.offset);
                } else {
                    this.store.addRecord(this.buffer, 0, this.offset);
                }
            }
        } catch (RecordStoreException e) {
            // a write that fails (storage full) is lost, but the store is still closed
        }
        try {
            this.store.closeRecordStore();
            this.store = null;
        } catch (RecordStoreException e) {
        }
        this.buffer = null;
    }

    /**
     * No bounds check: reading or writing past the buffer end throws
     * ArrayIndexOutOfBoundsException, so callers must stay within size or 16384.
     */
    public final void read(byte[] bytes) {
        System.arraycopy(this.buffer, this.offset, bytes, 0, bytes.length);
        this.offset += bytes.length;
    }

    public final void write(byte[] bytes) {
        System.arraycopy(bytes, 0, this.buffer, this.offset, bytes.length);
        this.offset += bytes.length;
    }

    public final int getSize() {
        return size;
    }
}
