package com.tcs.cordova.plugins.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

/**
 * This class includes all static variables & static functions
 * to be used to access this plugin.
 */
public class StorageDb {
    /*******************************************************
     * Constants
     *******************************************************/

    // internal strings - table and field names
    static final String TABLE = SecureStorageDatabase.TABLE_SECURE_STORAGE;
    static final String FLD_RECORD_ID = "record_id";
    static final String FLD_STORE = "store";
    static final String FLD_KEY = "key_string";
    static final String FLD_VALUE = "value";

    // upper bound for the size of a stored item
    static final int MAX_ITEM_SIZE = 1048558;

    // error codes sent back to javascript / phonegap plugin
    public static final int ERR_SUCCESS = 0;
    public static final int ERR_UNKNOWN_ERROR = 1;
    public static final int ERR_MAX_SIZE_REACHED = 2;

    /**
     * all access to this class should be made thru the "getStorage()" function
     */
    public static StorageHelper getStorage(Context context) {
        // Only the most recent context is kept, and every StorageHelper uses it, including helpers
        // created earlier. The constructor ignores its own argument.
        androidContext = context;
        return new StorageHelper(context);
    }

    // context kept so it doesn't have to be passed to all functions
    private static Context androidContext;

    /**
     * storage object that actually does the work
     */
    public static class StorageHelper {
        StorageHelper(Context context) {

        }

        /**
         * gets the number of records in the given store
         */
        public int length(String sStore) {
            int iReturn = 0;

            SQLiteDatabase oDb = SecureStorageDatabase.getInstance(androidContext).getDb();
            // A null store name becomes "", so null and "" refer to the same store. The other
            // methods do the same for store and key.
            if (sStore == null) { sStore = ""; }
            Cursor oCurs = null;
            logDebug("length(" + sStore + ")");

            try {
                oCurs = oDb.rawQuery("select COUNT(1) from " + TABLE + " WHERE " + FLD_STORE + " = ?", new String[]{sStore});
                // On a query error the count stays 0, the same as for an empty store.
                if (oCurs.moveToFirst()) { iReturn = oCurs.getInt(0); }

            } catch (Exception ex) {
                logError("length(): " + ex);
            } finally {
                if (oCurs != null) { oCurs.close(); }
            }

            return iReturn;
        }

        /**
         * retrieves the key at the given index in the store
         * return null if there is no such key or an error occurred
         */
        public String key(String sStore, int iIndex) {
            String sReturn = null;

            SQLiteDatabase oDb = SecureStorageDatabase.getInstance(androidContext).getDb();
            if (sStore == null) { sStore = ""; }
            Cursor oCurs = null;
            logDebug("key(" + sStore + ", " + iIndex + ")");

            try {
                // Keys are numbered in record_id order, which is insertion order. An update keeps
                // the record_id, so overwriting a key does not move it. An index past the end
                // gives no row, and this returns null.
                oCurs = oDb.rawQuery("select " + FLD_KEY +
                    " from " + TABLE + " where " + FLD_STORE + " = ? ORDER BY " + FLD_RECORD_ID +
                    " LIMIT 1 OFFSET ?", new String[] { sStore, Integer.toString(iIndex)} );

                if (oCurs.moveToFirst()) { sReturn = oCurs.getString(oCurs.getColumnIndex(FLD_KEY)); }

            } catch (Exception ex) {
                logError("key(): " + ex);
            } finally {
                if (oCurs != null) { oCurs.close(); }
            }

            return sReturn;
        }

        /**
         * gets an item out of the table
         */
        public String getItem(String sStore, String sKey) {
            // Null is returned for a missing key, a stored null value, a failed decryption or a
            // query error, and callers cannot tell these apart.
            String sReturn = null;

            SQLiteDatabase oDb = SecureStorageDatabase.getInstance(androidContext).getDb();
            Cursor oCurs = null;

            if (sStore == null) { sStore = ""; }
            if (sKey == null) { sKey= ""; }

            logDebug("getItem(" + sStore + ", " + sKey + ")");
            try {
                oCurs = oDb.query(TABLE, new String[] { FLD_VALUE }, FLD_STORE + " = ? and " +
                    FLD_KEY + " = ?", new String[] { sStore, sKey }, null, null, null, null);

                // decrypt the value
                if (oCurs.moveToFirst()) { sReturn = decrypt(oCurs.getBlob(oCurs.getColumnIndex(FLD_VALUE))); }

            } catch (Exception ex) {
                logError("getItem(): " + ex);
            } finally {
                if (oCurs != null) { oCurs.close(); }
            }
            return sReturn;
        }

        /**
         * stores an item in the storage table
         */
        public int setItem(String sStore, String sKey, String sValue) {
            // check if the value size is too big by just 1 check and be done with it
            if (sValue != null && sValue.length() > MAX_ITEM_SIZE) {
                return ERR_MAX_SIZE_REACHED;
            }

            SQLiteDatabase oDb = SecureStorageDatabase.getInstance(androidContext).getDb();
            Cursor oCurs = null;
            if (sStore == null) { sStore = ""; }
            if (sKey == null) { sKey = ""; }
            // Only store and key are logged, and the value is left out of the log.
            logDebug("setItem(" + sStore + ", " + sKey + ", ...)");

            try {
                // The store and key pair identifies a record. The update below targets only that
                // record's record_id.
                oCurs = oDb.query(TABLE, new String[] { FLD_RECORD_ID }, FLD_STORE + " = ? and " +
                        FLD_KEY + " = ?", new String[] { sStore, sKey }, null, null, null, null);

                // record exists - update
                if (oCurs.moveToFirst()) {
                    int iRecordId = oCurs.getInt(oCurs.getColumnIndex(FLD_RECORD_ID));

                    // encrypt the value
                    byte[] abResult = null;
                    // A null value is stored as a null blob. The key still exists, length() counts
                    // it and key() returns it, but getItem() returns null for it.
                    if (sValue != null) {
                        abResult = encrypt(sValue);
                        if (abResult == null) {
                            return ERR_UNKNOWN_ERROR;
                        }
                        if (abResult.length > MAX_ITEM_SIZE) {
                            // The return still runs the finally block, which closes the cursor.
                            // The existing record is left unchanged.
                            return ERR_MAX_SIZE_REACHED;
                        }
                    }

                    ContentValues oVals = new ContentValues();
                    oVals.put(FLD_VALUE, abResult);
                    oDb.update(TABLE, oVals, FLD_RECORD_ID + " = ?", new String[] { Integer.toString(iRecordId) });

                }
                // record doesn't exist - insert
                else {
                    ContentValues oVals = new ContentValues();
                    oVals.put(FLD_STORE, sStore);
                    oVals.put(FLD_KEY, sKey);

                    // encrypt the value
                    byte[] abResult = null;
                    if (sValue != null) {
                        abResult = encrypt(sValue);
                        if (abResult == null) {
                            return ERR_UNKNOWN_ERROR;
                        }
                        if (abResult.length > MAX_ITEM_SIZE) {
                            return ERR_MAX_SIZE_REACHED;
                        }
                    }

                    oVals.put(FLD_VALUE, abResult);
                    oDb.insert(TABLE, "", oVals);
                }

            } catch (Exception ex) {
                logError("setItem(): " + ex);
                // Only setItem reports failures to the caller. removeItem and clear log them and
                // return normally.
                return ERR_UNKNOWN_ERROR;
            } finally {
                if (oCurs != null) { oCurs.close(); }
            }

            return ERR_SUCCESS;
        }

        /**
         * removes an item out of the table
         */
        public void removeItem(String sStore, String sKey) {
            SQLiteDatabase oDb = SecureStorageDatabase.getInstance(androidContext).getDb();

            if (sStore == null) { sStore = ""; }
            if (sKey == null) { sKey = ""; }
            logDebug("removeItem(" + sStore + ", " + sKey + ")");

            try {
                // Every row matching the store and key is removed. If none match, nothing happens
                // and no error is raised.
                oDb.delete(TABLE, FLD_STORE + " = ? and " + FLD_KEY + " = ?", new String[] { sStore, sKey } );
            } catch (Exception ex) {
                logError("removeItem(): " + ex);
            }
        }

        /**
         * clears all items of the given store from the table
         */
        public void clear(String sStore) {
            SQLiteDatabase oDb = SecureStorageDatabase.getInstance(androidContext).getDb();

            if (sStore == null) { sStore = ""; }
            logDebug("clear(" + sStore + ")");

            try {
                // This removes only rows of this store. Other stores are untouched.
                oDb.delete(TABLE, FLD_STORE + " = ?", new String[] { sStore } );
            }
            catch (Exception ex) {
                logError("clear(): " + ex);
            }
        }

        /**
         * encrypts a string
         */
        final static byte[] encrypt(String toEncrypt) {
            // Any exception is logged and turned into null, so callers must handle a null result.
            try {
                return DataEncryption.encryptString(toEncrypt);
            } catch (Exception ex) {
                StorageHelper.logError(ex.toString());
            }
            return null;
        }

        /**
         * decrypts a string
         */
        final static String decrypt(byte[] toDecrypt) {
            // Any exception is logged and turned into null, so a corrupt or undecryptable blob
            // reads as a missing value.
            try {
                return DataEncryption.decryptString(toDecrypt);
            } catch (Exception ex) {
                StorageHelper.logError(ex.toString());
            }
            return null;
        }

        /**
         * writes a debug message to android's log
         */
        static void logDebug(String msg) {
            Log.d(EncryptedStorage.LOGGER_TAG, msg);
        }

        /**
         * writes an error message to android's log
         */
        static void logError(String msg) {
            Log.e(EncryptedStorage.LOGGER_TAG, msg);
        }
    }
}
