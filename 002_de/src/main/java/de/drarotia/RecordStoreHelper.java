package de.drarotia;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * Stores a string array as record 1 of a record store: a 4-byte count, then each string in
 * writeUTF form.
 */
public final class RecordStoreHelper
{
  /*
   * -------------------------------------------------------------------------
   * Method          : loadStringArray
   * Extended Method : none
   * Description     : Loads a string array from a record store.
   * -------------------------------------------------------------------------
   */ 
  public static String[] loadStringArray(String rmsName)
  {
      RecordStore _db = null;
      DataInputStream din = null;

      try
      {
        // A store created here is empty, so getRecord(1) below throws and the method returns null.
        _db = RecordStore.openRecordStore(rmsName, true); // true: if not found, create now

        byte[] bytes = _db.getRecord(1); // get the first record

        ByteArrayInputStream bin = new ByteArrayInputStream(bytes);
        din = new DataInputStream(bin);

        // A negative count throws on the array allocation and ends in the catch below.
        int count = din.readInt();   // first four bytes in the first record is the number of strings following
        String array[] = new String[count];

        for (int i = 0; i < count; i++)
        array[i] = din.readUTF();

        // close RMS
        _db.closeRecordStore();

        return array;
      } 
      catch (Exception e)
      {
        // Any failure, including a missing store record, gives null rather than a partial array.
        e.printStackTrace();
        try { if (_db != null) _db.closeRecordStore(); } catch (Exception ex) {}
        return null;
      }
  }
  
  /*
   * -------------------------------------------------------------------------
   * Method          : save
   * Extended Method : none
   * Description     : Saves a string array as the first record of a record store.
   * -------------------------------------------------------------------------
   */ 
  public static void save(String rmsName, String[] array)
  {
      RecordStore _db = null;

      try
      {
        // Everything is serialized before the store is opened, so a failed write leaves the stored
        // record as it was. {"ab"} takes 4 + 2 + 2 = 8 bytes.
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        DataOutputStream dout = new DataOutputStream(bout);

        // A null array throws here, before the store is opened, so nothing is written.
        dout.writeInt(array.length);   // first four bytes in the first record is the number of strings following
        // Null elements are written as "", so they load back as empty strings, not null.
        for (int i = 0; i < array.length; i++)
        dout.writeUTF(array[i] == null ? "" : array[i]);

        byte[] bytes = bout.toByteArray();
        _db = RecordStore.openRecordStore(rmsName, true);
        if (_db.getNumRecords() > 0)
          _db.setRecord(1, bytes, 0, bytes.length);
        else
          _db.addRecord(bytes, 0, bytes.length);

        // close RMS
        _db.closeRecordStore();
      } 
      catch (Exception e)
      {
        e.printStackTrace();
        try { if (_db != null) _db.closeRecordStore(); } catch (Exception ex) {}
      }
  }
  
  /*
   * -------------------------------------------------------------------------
   * Method          : hasRecordStore
   * Extended Method : none
   * Description     : Checks whether a record store exists.
   * -------------------------------------------------------------------------
   */ 
  public static boolean hasRecordStore(String p_recordStoreName)
  {
    String[] recordStores = RecordStore.listRecordStores();
    // listRecordStores returns null when this suite owns no record stores.
    if (recordStores == null) return false;
    for (int i = 0; i < recordStores.length; i++) 
    {
        if (recordStores[i].equals(p_recordStoreName))
            return true;
    } 
    return false;
  }
}
