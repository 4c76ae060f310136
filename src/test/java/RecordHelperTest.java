/*
 * On a new in-memory store, loading from a store that does not exist returns the given default.
 * Each save reports true, and a second save replaces the first value, so the store holds exactly
 * one record.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class RecordHelperTest {

    @Test
    public void aMissingStoreGivesTheDefaultTheFirstSaveAddsAndLaterSavesOverwrite() throws Exception {
        Phone.start();
        assertEquals("0", RecordHelper.loadRecord("farmerCon.dat", "0"));
        assertTrue(RecordHelper.saveRecord("farmerCon.dat", "11"));
        assertEquals("11", RecordHelper.loadRecord("farmerCon.dat", "0"));
        assertTrue(RecordHelper.saveRecord("farmerCon.dat", "2"));
        assertEquals("2", RecordHelper.loadRecord("farmerCon.dat", "0"));
        RecordStore store = RecordStore.openRecordStore("farmerCon.dat", false);
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();
    }
}
