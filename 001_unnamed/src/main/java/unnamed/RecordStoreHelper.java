package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * Provides convenience methods for record store usage.
 *
 */
public class RecordStoreHelper {

	/**
	 * Constructor
	 */
	public RecordStoreHelper()
	{
	}

	/**
	 * Writes a byte array into the specified record store
	 * @param databaseName Record store's name
	 * @param data byte array to be written
	 * @return Returns record's ID on success, -1 on failure
	 */
	public static int writeRecord(String databaseName, byte[] data)	{

		// -1 survives only if opening or writing throws. Null data also ends here, because
		// data.length throws inside the try.
		RecordStore recordStore = null;

		int recordID = -1;
		try{
			recordStore = RecordStore.openRecordStore(databaseName, true); 

			// Once any record exists, only ID 1 is overwritten, so the store is used as a
			// single-record store.
			if (recordStore.getNumRecords() > 0)	{

				recordStore.setRecord(1, data, 0, data.length); //Record exists - overwrite

				recordID = 1;
			}
			else {
				try{ recordID = recordStore.addRecord(data, 0, data.length); //Record does not exist - add it

				}catch (Exception e) { e.printStackTrace(); recordID = -1; }
			}
		}
		catch (Exception e) { e.printStackTrace(); } 	//Cannot get record store
		finally { close(recordStore); }

		return recordID;
	}

	/**
	 * Reads the specified record store
	 * @param databaseName Record store's name
	 * @param recordID The record's ID (normally 1)
	 * @return byte array containing the record data
	 */
	public static byte[] readRecord(String databaseName, int recordID)	{

		RecordStore recordStore = null;

		byte[] data = null;
		try{
			// Opening with create set to true means reading a store that does not exist creates it
			// empty. A missing record is caught below and gives null.
			recordStore = RecordStore.openRecordStore(databaseName, true); 
	
			try{
				data = recordStore.getRecord(recordID);

			}catch (Exception e) { e.printStackTrace(); data = null; }
	
			recordStore.closeRecordStore();
		}
		catch (Exception e) { e.printStackTrace(); } 	//Cannot get record store

		return data;
	}

	/**
	 * Deletes the record with the specified ID
	 * @param databaseName Record store's name
	 * @param recordID The record's ID (normally 1)
	 */
	public static void deleteRecord(String databaseName, int recordID)	{

		RecordStore recordStore = null;

		try {
			// This also creates the store if it is absent. A missing ID is caught here, so the
			// store is still closed.
			recordStore = RecordStore.openRecordStore(databaseName, true); 

			try {
				recordStore.deleteRecord(recordID);
			}catch (Exception e) { e.printStackTrace(); }
			
			recordStore.closeRecordStore();
		}
		catch (Exception e) { e.printStackTrace(); } 	//Cannot get record store
	}

	/**
	 * Stores a String directly, instead of writing a byte array
	 * @param databaseName Record store's name
	 * @param value String value to store
	 */
	public static void writeString(String databaseName, String value)	{

		RecordStore recordStore = null;

		try {
			recordStore = RecordStore.openRecordStore(databaseName, true); 

			ByteArrayOutputStream bo = new ByteArrayOutputStream();
		 	DataOutputStream dout = new DataOutputStream(bo);

			// writeUTF prefixes a two-byte length, and readString depends on that prefix to decode
			// the value.
			try { dout.writeUTF(value); } catch (Exception e) { e.printStackTrace(); }
			
			byte[] data = bo.toByteArray();

			// This follows the same single-record rule as writeRecord: record 1 is replaced once
			// it exists.
			if (recordStore.getNumRecords() > 0) recordStore.setRecord(1, data, 0, data.length); 
			else{ try{ recordStore.addRecord(data, 0, data.length); }catch (Exception e) { e.printStackTrace(); }
			}
		}
		catch (Exception e) { e.printStackTrace(); } 	//Cannot get record store		
		finally { close(recordStore); }
	}

	/**
	 * Retrieves a String value directly, instead of reading a byte array
	 * @param databaseName Record store's name
	 * @return String value read from record store
	 */
	public static String readString(String databaseName)	{

		RecordStore recordStore = null;
		String value = "";

		try {
			recordStore = RecordStore.openRecordStore(databaseName, true); 
			// An empty store throws here for ID 1, so the caller gets "" rather than null.
			byte[] data = recordStore.getRecord(1); //Decode the String from a byte array

			if (data != null) {

				ByteArrayInputStream bI = new ByteArrayInputStream(data);
				DataInputStream di = new DataInputStream(bI);

				value = di.readUTF();
			}
		}
		catch (Exception e) { e.printStackTrace(); } 	//Cannot get record store
		finally { close(recordStore); }

		return value;
	}

	/**
	 * Closes a record store that was opened, whatever happened while it was open
	 * @param recordStore The open record store, or null if it could not be opened
	 */
	private static void close(RecordStore recordStore)	{

		// Null means the open failed, so there is nothing to close.
		try { if (recordStore != null) recordStore.closeRecordStore(); }
		catch (Exception e) { e.printStackTrace(); }
	}
}
