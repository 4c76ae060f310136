import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Keeps one string per record store, always as record 1.
 */
public final class RecordHelper
{

    public final static boolean saveRecord(String rms, String data)
    {

        try
        {
            // Both save and load use the platform default encoding, so they match each other.
            byte[] rec = data.getBytes();
            RecordStore recordStore = null;
            recordStore = RecordStore.openRecordStore(rms, true);
            // A new store's first record gets id 1, which later saves overwrite with setRecord(1).
            if (recordStore.getNumRecords() == 0)
             // check if there is a rms data there
            {
                // No previous record stored, so add a new one
                recordStore.addRecord(rec, 0, rec.length);
            }
            else
            {
                // Overwrite the first record with what is passed in
                recordStore.setRecord(1, rec, 0, rec.length);
            }
            recordStore.closeRecordStore();
            return true;
        }
        catch (RecordStoreException ex)
        {
            // Failure is reported only by returning false.
            System.out.println(ex.getMessage());
            return false;
        }
    }

    public final static String loadRecord(String rms, String data)
    {

        try
        {
           // Opens without creating. A missing store throws, and the default argument is returned.
           RecordStore recordStore = RecordStore.openRecordStore(rms, false);// Now read the first record
            String dataGet = new String(recordStore.getRecord(1));
            recordStore.closeRecordStore();
            return dataGet;
        }
        catch (RecordStoreException ex)
        {
            System.out.println(ex.getMessage());

        }
        return data;
    }
}
