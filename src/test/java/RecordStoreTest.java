/*
 * Checks ScenePlayer's record-file helpers and OptionStore.tryOpen directly against RecordStore,
 * with MicroEmulator set up once for the class and no MIDlet started. Each test names its own
 * store, except that missingStoreDoesNotOpen writes option.dat.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * The game's record files, through MicroEmulator's own record stores kept in memory.
 */
public class RecordStoreTest {

    @BeforeClass
    public static void phone() {
        // Creating Headless and passing "--rms memory" to initParams sends every RecordStore call
        // to stores held in memory, shared by all tests in this class.
        new Headless();
        ((Common) MIDletBridge.getMicroEmulator()).initParams(new ArrayList(Arrays.asList(new String[] {"--rms", "memory"})),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
    }

    @Test
    public void savedIntsReadBack() {
        // 1200 bytes are 300 ints; offset 1196 is the last one, index 299.
        byte[] data = new byte[1200];
        ScenePlayer.writeInt(-7, data, 0);
        ScenePlayer.writeInt(123456789, data, 4);
        ScenePlayer.writeInt(500, data, 1196);
        ScenePlayer.writeFile("ehslot_0.dat", data);

        assertArrayEquals(data, ScenePlayer.readFile("ehslot_0.dat"));
        // loadIntTable turns the stored record back into ints, four bytes each, so the values
        // written at offsets 0, 4 and 1196 come back at indexes 0, 1 and 299.
        int[] table = new ScenePlayer().loadIntTable("ehslot_0.dat");
        assertEquals(-7, table[0]);
        assertEquals(123456789, table[1]);
        assertEquals(500, table[299]);
    }

    @Test
    public void secondWriteOverwritesRecordOne() throws Exception {
        ScenePlayer.writeFile("twice.dat", new byte[] {1, 2, 3});
        // A second write replaces record one rather than adding a record, so the store keeps a
        // single record.
        ScenePlayer.writeFile("twice.dat", new byte[] {9, 8});

        assertArrayEquals(new byte[] {9, 8}, ScenePlayer.readFile("twice.dat"));
        RecordStore store = RecordStore.openRecordStore("twice.dat", false);
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();
    }

    @Test
    public void missingStoreDoesNotOpen() throws Exception {
        // tryOpen answers false for a store that does not exist, and true once option.dat holds a
        // 16-byte record.
        assertFalse(OptionStore.tryOpen("nothing.dat"));
        ScenePlayer.writeFile("option.dat", new byte[16]);
        assertTrue(OptionStore.tryOpen("option.dat"));

        // A store left with no record (its first write failed) does not open either, reads as
        // nothing, and is closed again (an open store cannot be deleted).
        RecordStore.openRecordStore("empty.dat", true).closeRecordStore();
        assertFalse(OptionStore.tryOpen("empty.dat"));
        assertNull(ScenePlayer.readFile("empty.dat"));
        // Deleting succeeds only because tryOpen and readFile left empty.dat closed.
        RecordStore.deleteRecordStore("empty.dat");
    }
}
