package de.drarotia;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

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
        _db = RecordStore.openRecordStore(rmsName, true); // true: if not found, create now

        byte[] bytes = _db.getRecord(1); // get the first record

        ByteArrayInputStream bin = new ByteArrayInputStream(bytes);
        din = new DataInputStream(bin);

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
        e.printStackTrace();
        return null;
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
    if (recordStores == null) return false;
    for (int i = 0; i < recordStores.length; i++) 
    {
        if (recordStores[i].equals(p_recordStoreName))
            return true;
    } 
    return false;
  }
}
