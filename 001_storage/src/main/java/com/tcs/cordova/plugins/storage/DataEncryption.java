/*
 * Protects each store's data with AES. setPassword hashes the user's password with a per-store
 * salt to get a key, uses that key to unwrap a random data password (creating one on first use),
 * derives the data key from it, and checks that key against a stored encrypted test value before
 * making it current. encryptString and decryptString then use that one current key, adding or
 * stripping a random IV on each call. Salts live in the shared SecureStorageDatabase, and each
 * store's salt, test value and wrapped data password live in a one-row table of a database named
 * after the store. All static state and database access are guarded by s_oLock.
 */
package com.tcs.cordova.plugins.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Hashtable;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A class that provides data encryption and decryption characteristics to 
 * the plug in.
 *
 */
public class DataEncryption 
{		
	/**
	 * A class that represents an error with the data encryption algorithm.
	 */
	public static class DataEncryptionException extends Exception
	{
		
		/**
		 * A constructor with a message.  The error code is left as ERR_CODE_UNKNOWN.
		 * @param sMsg The error message.
		 */
		public DataEncryptionException(String sMsg)
		{                                        
			super(sMsg);
        }
		
		/**
		 * A constructor with a message and a specified error code.  A number of errors can occur
		 * in the process of encrypting or decrypting the data, either a bad password, a bad 
		 * initialization, a bad cipher algorithm or a IO exception. 
		 * @param sMsg The error message.
		 * @param iErrCode The error code, one of the ERR_CODE_* constants.
		 */
		public DataEncryptionException(String sMsg, int iErrCode)
		{                                
			super(sMsg);
            m_iErrorCode = iErrCode;
        }
		
		/**
		 * Get the exception error code.
		 * @return Returns the error code.
		 */		
		public int getErrorCode()
		{
    		return (m_iErrorCode);
		}
		
		/**
		 * Unknown error.
		 */
		public static final int ERR_CODE_UNKNOWN = 1;
		
		/**
		 * Bad password.
		 */
		public static final int ERR_CODE_BAD_PASSWORD = 2;
		
		/**
		 * Initialization failure.
		 */
		public static final int ERR_CODE_INITIALIZATION_FAILURE = 3;
		
		/**
		 * Invalid algorithm.
		 */
		public static final int ERR_CODE_BAD_ALGORITHM = 4;
		
		/**
		 * Invalid I/O operation.
		 */
		public static final int ERR_CODE_IO = 5;
		
		/**
		 * Password not set.
		 */
		public static final int ERR_PASSWORD_NOT_SET = 6;
		
		/**
		 * Callers in this file raise ERR_CODE_BAD_PASSWORD, ERR_CODE_BAD_ALGORITHM,
		 * ERR_CODE_INITIALIZATION_FAILURE and ERR_PASSWORD_NOT_SET; the one-argument constructor
		 * keeps this initial value.
		 */
		private int m_iErrorCode = ERR_CODE_UNKNOWN;
		
		/**
		 * Fixed version id for Java serialization, which Exception supports.
		 */
		private static final long serialVersionUID = -2278098535406023035L;		
	}
	

	/**
	 * Builds a random hex string from four random integers.
	 * @return Returns the random hex string.
	 */
	private static String generateRandomHexString()
	{
		int iNumChunks = 4;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < iNumChunks; i++)
		{
			int iChunk = s_oRand.nextInt();
			// Integer.toHexString drops leading zeros and prints negatives as unsigned, so each
			// chunk is 1 to 8 characters: -1 gives "ffffffff" and 10 gives "a". The whole string
			// is therefore 4 to 32 hex characters.
			sb.append(Integer.toHexString(iChunk));
		}
		
		return (sb.toString());
	}
	
	/**
	 * Closes the store's cached helper but leaves it in s_oMyDbs and leaves s_oCurrentDataKey set.
	 * The helper's accessors reopen the database on next use, so a later setPassword for the same
	 * store reuses it. Does nothing if init never ran or the store was never opened.
	 */
	public static void close(String store)
	{
		DataEncryptionDatabase myDb = (s_oMyDbs == null) ? null : s_oMyDbs.get(store);
		if (myDb != null) {
			myDb.closeMyDb();
		}
	}
	
	/**
	 * Called every time the user logs in.  It sets the user's password for the current session and
	 * allows the plugin to access data that the user has previously created.  The first time
	 * it is called for a store, a random salt is generated, which is applied to both the user's
	 * supplied password and the data password.  A random data password is also generated and stored
	 * encrypted with the user's key; the key derived from it encrypts the test value and is used
	 * by encryptString/decryptString.
	 * @param sUserPassword The user's password.
	 * @param store The store to set the password on.
	 */	
	public static void setPassword(String sUserPassword, String store, Context context) 
			throws DataEncryptionException
	{	
		synchronized (s_oLock)
		{			
			// Lazily creates the digest and both caches; getNewAESKey below relies on the digest
			// existing.
			init();
		
			// The cached salt is valid only when the store's helper is also cached; otherwise it
			// is replaced in the block below.
			String salt = s_oSalts.get(store);
			DataEncryptionDatabase myDb = s_oMyDbs.get(store);
			// First use of this store in the process: load or create its salt and open the store's
			// own database.
			if (myDb == null)
			{
				// A UUID salt is made and persisted only when none is stored, so the same password
				// gives the same keys after the app restarts.
				salt = getSalt(store, context);
				if (salt == null)
				{
					salt = UUID.randomUUID().toString();
					setSalt(store, salt, context);
				}
				s_oSalts.put(store, salt);
						
    	    	myDb = new DataEncryptionDatabase(store, context);
    	    	s_oMyDbs.put(store, myDb);
    	    	// Copies the salt into the per-store row; on a new database this insert creates
    	    	// the single DATAENC row that later setters update.
    	    	myDb.setSalt(salt);
			}
			
			// generate an AES key from the password and salt.
			
			SecretKey oUserKey = getNewAESKey(sUserPassword, salt);
			// The user key is SHA-256 of the password bytes then the salt bytes. A null password
			// gives a null key, which makes the encrypt or decrypt below throw
			// ERR_PASSWORD_NOT_SET.
			byte[] abStoredDataPassword = myDb.getDataPassword();
			// Absent only on the first call for a new store. Whatever password is given then wraps
			// the new data password and so becomes the store's password.
			if (abStoredDataPassword == null)
			{
				// Generate a random string to be the password for data encryption.
				String sDataPassword = generateRandomHexString();
				
				// Store the string encrypted using the user's password.
				abStoredDataPassword = sDataPassword.getBytes();
				// Stored as IV plus ciphertext of the hex string, so a later call can recover it
				// only with the same user key.
				abStoredDataPassword = encrypt(abStoredDataPassword, oUserKey);
				myDb.setDataPassword(abStoredDataPassword);
			}
			
			// Decrypt the stored data password with the user's key and derive the data key from it.
			String sDecryptedDataPassword = new String(decrypt(abStoredDataPassword, oUserKey));
			
			// With a wrong user key, CFB without padding raises no error: decryption yields
			// garbage bytes and a different data key. The test-value check below is what detects
			// the mismatch.
			SecretKey oDataKey = getNewAESKey(sDecryptedDataPassword, salt);
						
			// now load the test value.  If it is null, this is the first call, so store it encrypted.
			boolean bValid = false;
			byte[] abTestVal = myDb.getTestVal();
			// No test value means a new store: it is written with the data key and the password is
			// accepted without any check.
			if (abTestVal == null)
			{
				myDb.setTestVal(encrypt(s_abTestValPlainText, oDataKey));
				bValid = true;
			}
			else
			{			
				// The test value exists so decrypt it, and compare it with the known initial
				// value.  If they match, we are good.
				byte[] abTestValStored = decrypt(abTestVal, oDataKey);

				// Example: the right password reproduces the same data key, so the decrypted bytes
				// equal s_abTestValPlainText. Any other key gives different bytes of the same
				// length, and compareBytes returns false.
				bValid = compareBytes(s_abTestValPlainText, abTestValStored);
			}
		
			// We know the supplied password is not valid.  We typically will get here
			// if the password does not match the one recorded in the test value.
			if (!bValid) 
			{
				// Thrown before s_oCurrentDataKey is assigned, so the key from the previous
				// successful call, for whatever store, stays current.
				throw new DataEncryptionException("Bad Password", DataEncryptionException.ERR_CODE_BAD_PASSWORD);
			}
			
			// One key is shared by all stores: the store unlocked last decides what encryptString
			// and decryptString use.
			s_oCurrentDataKey = oDataKey;
		}
	}
	
	/**
	 * Compare two byte arrays.
	 * @param abLhs The first array.
	 * @param abRhs The second array.
	 * @return Returns true if the two arrays are equal, otherwise false.
	 */	
	private static boolean compareBytes(byte[] abLhs, byte abRhs[])
	{
		// If only one of the parameters is omitted. 
		if ((abLhs == null && abRhs != null) || 
			(abLhs != null && abRhs == null))
		{
			return (false);
		}
		
		// If both parameters are null, they are equal.
		if (abLhs == null && abRhs == null)
		{
			return (true);
		}		
		
		// Check for equality of lengths. 
		if (abLhs.length != abRhs.length)
		{
			// Unequal lengths cannot match; this also keeps the loop below from indexing past the
			// shorter array.
			return (false);
		}		
		
		// Compare the elements.
		int iNumBytes = abLhs.length;
		// Plain byte-by-byte comparison that stops at the first difference.
		for (int i = 0; i < iNumBytes; i++) 
		{
			if (abLhs[i] != abRhs[i])
			{
				return (false);
			}
		}
		
		return (true);
	}
	
	/**
	 * Try to retrieve the salt stored for this store.
	 * @param store The given store to check the salt.
	 * @param context The current application context.
	 * @return Returns the salt, or null if none is stored or an error occurs.
	 */	
	private static String getSalt(String store, Context context)
	{	
		String sReturn = null;
		// Uses the shared singleton database, which stays open; only the cursor is closed here.
		SQLiteDatabase oDb = SecureStorageDatabase.getInstance(context).getDb();
		Cursor oCurs = null;
		// A null store is looked up as the empty string.
		if (store == null)
		{
			store = "";
		}
		try
		{
			oCurs = oDb.query(SecureStorageDatabase.TABLE_SECURE_STORAGE_SALTS, 
							   new String[] { "salt" }, "store = ?", new String[]{ store }, null, null,
							   null, null);
			// Only the first matching row is read, and the query gives no order.
			if (oCurs.moveToFirst())
			{
				sReturn = oCurs.getString(0);
			}
		}
		catch (Exception e)
		{
			// A query failure is treated like a missing salt, so setPassword then creates and
			// inserts a new one.
			Log.w(EncryptedStorage.LOGGER_TAG, "exception getting salt: " + e.toString());
			sReturn = null;
		}
		finally
		{
			if (oCurs != null) oCurs.close();
		}
		
		return (sReturn);
	}
	
	/**
	 * Stores the salt for a given store.  A null salt is stored as the empty string.
	 * @param store The given store to set the salt on.
	 * @param salt The value to set as the salt.
	 * @param context The current application context.
	 */
	private static void setSalt(String store, String salt, Context context)
	{
		SQLiteDatabase oDb = SecureStorageDatabase.getInstance(context).getDb();		
		// A null store is stored as the empty string.
		if (store == null)
		{
			store = "";
		}
		// If salt is null then convert it to the empty string.
		if (salt == null)
		{
			salt = "";
		}
		try
		{
			ContentValues oVals = new ContentValues();
			oVals.put("store",  store);
			oVals.put("salt", salt);
			// Plain insert; setPassword calls this only when getSalt found no salt for the store.
			oDb.insert(SecureStorageDatabase.TABLE_SECURE_STORAGE_SALTS, "", oVals);
		}
		catch (Exception e)
		{
			Log.w(EncryptedStorage.LOGGER_TAG, "exception setting salt: " + e.toString());
		}
	}
	
	/**
	 * If a password has been previously set using setPassword, the App can store encrypted data
	 * on the device.  Call this function and store the resulting byte array.
	 * @param sPlainText The string to encrypt.
	 * @return Returns the resulting array of bytes.
	 */	
	public static byte[] encryptString(String sPlainText) throws DataEncryptionException
	{
		if (sPlainText == null)
		{
			// Null in gives null out, even before any password is set.
			return (null);
		}
		
		byte[] abReturn;		
		
		synchronized (s_oLock)
		{
			// Encodes with the platform default charset; decryptString decodes with the same
			// default.
			abReturn = encrypt(sPlainText.getBytes(), s_oCurrentDataKey);
		}
		
		return (abReturn);
	}
	
	private static byte[] encrypt(byte[] abPlainText, SecretKey oKey) throws DataEncryptionException
    {     
		// s_oCurrentDataKey is null until setPassword succeeds.
		if (oKey == null)
        {
			throw new DataEncryptionException("Password not set", DataEncryptionException.ERR_PASSWORD_NOT_SET);
        }
          
		try
        {    
            // A fresh random IV on each call, so encrypting the same text twice gives different
            // bytes.
            byte[] abInitializationVector = new byte[IV_SIZE];
            
            s_oRand.nextBytes(abInitializationVector);
            IvParameterSpec ivParameterSpec = new IvParameterSpec(abInitializationVector);
            
            Cipher oAESCipher = Cipher.getInstance(AES_INIT_STRING);
            oAESCipher.init(Cipher.ENCRYPT_MODE, oKey, ivParameterSpec);
                        
            // CFB with no padding gives ciphertext exactly as long as the plaintext.
            byte[] abEncrypted = oAESCipher.doFinal(abPlainText);
        
            // Add IV_SIZE because the result will be prefixed with the IV.
            byte[] abResult = new byte[IV_SIZE + abEncrypted.length];
            // Layout is IV then ciphertext; for example, 10 plaintext bytes give a 26-byte result.
            // decrypt splits input by this layout.
            System.arraycopy(abInitializationVector, 0, abResult, 0, IV_SIZE);
            System.arraycopy(abEncrypted, 0, abResult, IV_SIZE, abEncrypted.length);			
            
            return (abResult);
        }
        catch (InvalidKeyException x)
        {                       
        	// Every cipher setup or run failure maps to ERR_CODE_BAD_ALGORITHM. A wrong password
        	// is caught through the test value in setPassword, not here.
        	throw new DataEncryptionException(x.getMessage(), DataEncryptionException.ERR_CODE_BAD_ALGORITHM);        	
        }
		catch (InvalidAlgorithmParameterException x)
		{
			throw new DataEncryptionException(x.getMessage(), DataEncryptionException.ERR_CODE_BAD_ALGORITHM);        	
		}
		catch (IllegalBlockSizeException x)
		{
			throw new DataEncryptionException(x.getMessage(), DataEncryptionException.ERR_CODE_BAD_ALGORITHM);        	
		}
		catch (BadPaddingException x)
		{
			throw new DataEncryptionException(x.getMessage(), DataEncryptionException.ERR_CODE_BAD_ALGORITHM);        	
		}
		catch (NoSuchAlgorithmException x)
		{
			throw new DataEncryptionException(x.getMessage(), DataEncryptionException.ERR_CODE_BAD_ALGORITHM);        	
		}
		catch (NoSuchPaddingException x)
		{
			throw new DataEncryptionException(x.getMessage(), DataEncryptionException.ERR_CODE_BAD_ALGORITHM);        	
		}
    }
	
	/**
	 * If encrypting a string has been previously called, then this function can be used to decrypt
	 * a given encrypted byte array. 
	 * @param abCipherText The encrypted cipher text as an array of bytes.
	 * @return Returns the plain text as a java string.
	 */
	public static String decryptString(byte[] abCipherText) throws DataEncryptionException
	{
		String sReturn;

		synchronized (s_oLock)
		{			
			// Holds the lock so that reading the key and decrypting see the same s_oCurrentDataKey
			// while setPassword may run on another thread.
			sReturn = decryptString(abCipherText, s_oCurrentDataKey);
		}
		
		return (sReturn);
	}
	
	/**
	 * Decrypts bytes as a string.
	 * @param abCipherText The encrypted cipher text as an array of bytes.
	 * @param oKey The key to use for decryption.
	 * @return Returns the plain text as a java string.
	 */
	private static String decryptString(byte[] abCipherText, SecretKey oKey) throws DataEncryptionException
	{
		if (abCipherText == null)
		{
			return (null);
		}
		
		String sReturn;
		synchronized (s_oLock)
		{						
			// Re-entering s_oLock is fine because Java monitors are reentrant.
			sReturn = new String(decrypt(abCipherText, oKey));			
		}
		
		return (sReturn);
	}

	private static byte[] decrypt(byte[] abCipherText, SecretKey oKey) throws DataEncryptionException
    {           
		if (oKey == null)
        {
			throw new DataEncryptionException("Password not set", DataEncryptionException.ERR_PASSWORD_NOT_SET);
        }
        
        try
        {         
            // split the IV from the encrypted data.   The IV is prepended to the byte array.
            byte[] abRecoveredIV = new byte[IV_SIZE];
            // Input must hold at least IV_SIZE bytes. A shorter array makes this length negative,
            // and the allocation throws a runtime exception rather than DataEncryptionException.
            byte[] abRecoveredEncrypted = new byte[abCipherText.length - IV_SIZE];
            System.arraycopy(abCipherText, 0, abRecoveredIV, 0, IV_SIZE);
            System.arraycopy(abCipherText, IV_SIZE, abRecoveredEncrypted, 0, abRecoveredEncrypted.length);
        
            IvParameterSpec ivParameterSpec = new IvParameterSpec(abRecoveredIV);
            
            Cipher oAESCipher = Cipher.getInstance(AES_INIT_STRING);
            oAESCipher.init(Cipher.DECRYPT_MODE, oKey, ivParameterSpec);
            
            // Returns as many bytes as were encrypted; a wrong key still returns bytes, just not
            // the original ones.
            return (oAESCipher.doFinal(abRecoveredEncrypted));            
        }
        catch (InvalidKeyException x)
        {			
        	throw new DataEncryptionException(x.getMessage(), DataEncryptionException.ERR_CODE_BAD_ALGORITHM);
        }
		catch (InvalidAlgorithmParameterException x)
		{
			throw new DataEncryptionException(x.getMessage(), DataEncryptionException.ERR_CODE_BAD_ALGORITHM);
		}
		catch (IllegalBlockSizeException x)
		{
			throw new DataEncryptionException(x.getMessage(), DataEncryptionException.ERR_CODE_BAD_ALGORITHM);
		}
		catch (BadPaddingException x)
		{
			throw new DataEncryptionException(x.getMessage(), DataEncryptionException.ERR_CODE_BAD_ALGORITHM);
		}
		catch (NoSuchAlgorithmException x)
		{
			throw new DataEncryptionException(x.getMessage(), DataEncryptionException.ERR_CODE_BAD_ALGORITHM);
		}
		catch (NoSuchPaddingException x)
		{
			throw new DataEncryptionException(x.getMessage(), DataEncryptionException.ERR_CODE_BAD_ALGORITHM);
		}
    }
	
	/**
	 * Sets up the MessageDigest to be able to generate keys, and the per-store tables.
	 * Only done if it has not been done.
	 */

	private static void init() throws DataEncryptionException
	{
		synchronized (s_oLock)
		{			
			try
			{	            
				if (s_oMessageDigest == null)
				{
					// The digest is shared and keeps state between calls, so every use must hold
					// s_oLock.
					s_oMessageDigest = MessageDigest.getInstance("SHA256");
				}               
				if (s_oMyDbs == null)
				{
					s_oMyDbs = new Hashtable<String, DataEncryptionDatabase>();
				}
				if (s_oSalts == null) 
				{
					s_oSalts = new Hashtable<String, String>();
				}
			}
			catch (NoSuchAlgorithmException x)
			{			
				// Only creating the digest can fail here, and it surfaces as
				// ERR_CODE_INITIALIZATION_FAILURE.
				throw new DataEncryptionException(x.getMessage(), DataEncryptionException.ERR_CODE_INITIALIZATION_FAILURE);
			}
		}
	}

	/**
	 * Generates and returns a new AES SecretKey from a supplied password and
	 * salt.
	 * @param sPassword The password to use.
	 * @param sSalt The salt to apply to the password.
	 * @return Returns the new secret key, or null if the password is null.
	 */	
	private static SecretKeySpec getNewAESKey(String sPassword, String sSalt)
    {
    	if (sPassword == null)
    	{
    		return (null);
    	}
    	
		// reset clears any leftover input before hashing the password and then the salt. The order
		// matters: swapping them changes the key.
		s_oMessageDigest.reset();
		s_oMessageDigest.update(sPassword.getBytes());
		s_oMessageDigest.update(sSalt.getBytes());
		
		byte[] abSalted = s_oMessageDigest.digest();

		// The 32-byte SHA-256 digest becomes a 256-bit AES key.
		SecretKeySpec oReturn = new SecretKeySpec(abSalted, "AES");
		
		return (oReturn);
    }

	/**
	 *	Class DataEncryptionDatabase holds the salt, test value and encrypted data password
	 *	of a store.
	 */	
	protected static final class DataEncryptionDatabase extends SQLiteOpenHelper 
	{
		public static final int DATABASE_VERSION = 1;
		public static final String TABLE_DATAENC = "DATAENC";

        private DataEncryptionDatabase(String store, Context context)
        {
        	// The database file is named after the store, so each store has its own file. Opening
        	// it writable right away runs onCreate when the file is new.
        	super(context, store, null, DATABASE_VERSION);
        	m_oDb = getWritableDatabase();        	
        }
        
		@Override
        public void onCreate(SQLiteDatabase db) 
        {
           // The single row holds salt, testval and datapassword in that column order. getTestVal
           // and getDataPassword read positions 1 and 2 of an all-column query, so reordering the
           // columns breaks them.
           String[] asCreateStmts = 
           {
        		"create table " + TABLE_DATAENC + " ( salt text, testval blob, datapassword blob )"
           };
           
           synchronized(s_oLock)
           {
	           for (String sStmt : asCreateStmts) 
	           {
	        	   db.execSQL(sStmt);
	           }
           }
        }  
		
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
        {
            Log.w("upg", "Upgrading database from version " 
                   + oldVersion + " to "
                   + newVersion + ", which will destroy all old data");
       }
        
        public void closeMyDb() 
        {
        	// We don't want anyone touching the db once we're closing it.
        	synchronized(s_oLock)
        	{
        		// m_oDb keeps pointing at the closed database; the accessors detect this with
        		// isOpen and reopen it.
        		m_oDb.close();
        		super.close();
           }
        }
    
        public byte[] getTestVal()
        {
        	byte[] abReturn = null;
        	synchronized (s_oLock)
        	{
        		// Reopens after closeMyDb, so the helper stays usable once closed.
        		if ((m_oDb == null) || !m_oDb.isOpen())
        		{
        			m_oDb = getWritableDatabase();
        		}
        		Cursor curs = m_oDb.query(TABLE_DATAENC, null, null, null, null, null, null);
        		// No row yet returns null, which setPassword treats as a new store.
        		if (curs.moveToFirst())
        		{
        			abReturn = curs.getBlob(1);
        		}
        		curs.close();
        	}
        	
        	return (abReturn);
        }

        public byte[] getDataPassword()
        {
        	byte[] abReturn = null;
        	
        	synchronized(s_oLock)
        	{
        		if ((m_oDb == null) || !m_oDb.isOpen())
        		{
        			m_oDb = getWritableDatabase();
        		}
        		Cursor curs = m_oDb.query(TABLE_DATAENC, null, null, null, null, null, null);
        		if (curs.moveToFirst())
        		{
        			// Column 2 is datapassword.
        			abReturn = curs.getBlob(2);
        		}
        		curs.close();
        	}
        	
        	return (abReturn);
        }

        public void setSalt( String sSalt )
        {
           	synchronized (s_oLock)
        	{
        		if ((m_oDb == null) || !m_oDb.isOpen())
        		{
        			m_oDb = getWritableDatabase();
        		}

        		ContentValues oValues = new ContentValues();
        		oValues.put( "salt", sSalt);

        		// The update has no where clause, so it changes every row; insert happens only
        		// when the table is empty. This keeps the table to one row: the first setter
        		// inserts it, later ones update it.
        		if (m_oDb.update(TABLE_DATAENC, oValues, null, null) == 0)
        		{
        			// No rows changed so add row
        			m_oDb.insert( DataEncryptionDatabase.TABLE_DATAENC, null, oValues );
        		}
        	}
        }
       
        public void setTestVal(byte[] abTestVal)
        {
           	synchronized (s_oLock)
        	{
        		if ((m_oDb == null) || !m_oDb.isOpen())
        		{
        			m_oDb = getWritableDatabase();
        		}
        		
        		ContentValues oValues = new ContentValues();
        		oValues.put("testval", abTestVal);
        		if (m_oDb.update(TABLE_DATAENC, oValues, null, null) == 0)
        		{
        			m_oDb.insert( DataEncryptionDatabase.TABLE_DATAENC, null, oValues );
        		}
        	}
        }

        /** 
         * setDataPassword
         * This function will set the datapassword field in the db to the specified value.
         * 
         * @param abDataPassword
         */
        
        public void setDataPassword( byte[] abDataPassword )
        {
           	synchronized( s_oLock )
        	{
        		if ( (m_oDb == null) || !m_oDb.isOpen() )
        		{
        			m_oDb = getWritableDatabase();
        		}

        		ContentValues oValues = new ContentValues();
        		oValues.put("datapassword", abDataPassword);
        		if ( m_oDb.update( TABLE_DATAENC, oValues, null, null) == 0)
        		{
        			m_oDb.insert( DataEncryptionDatabase.TABLE_DATAENC, null, oValues );
        		}
        	}
        }

        /**
         * Opened in the constructor and replaced whenever found closed; all access happens under
         * s_oLock.
         */
        private SQLiteDatabase m_oDb = null;
	}

	/**
	 * Set only by a successful setPassword and not cleared by close. While it is null, encrypt and
	 * decrypt throw ERR_PASSWORD_NOT_SET.
	 */
	private static SecretKey 		  	s_oCurrentDataKey  = null;
	
	/**
	 * Source of both the IVs and the random data passwords.
	 */
	private static SecureRandom       	s_oRand            = new SecureRandom();
	
	/**
	 * Guards every static field and every DataEncryptionDatabase access. Nested locking, as when
	 * setPassword calls init, works because monitors are reentrant.
	 */
	private static Object			  	s_oLock            = new Object();

	private static MessageDigest      	s_oMessageDigest   = null;

	/**
	 * Per-store salt cache, filled only together with s_oMyDbs in setPassword.
	 */
	private static Hashtable<String, String> s_oSalts = null;
	
	/**
	 * 16 bytes, the AES block size, which is the IV length CFB mode takes.
	 */
	private static final int			IV_SIZE			   = 16;


	/**
	 * Per-store helpers, created on the first setPassword for a store; nothing here removes them.
	 */
	private static Hashtable<String, DataEncryptionDatabase> s_oMyDbs = null;
	/**
	 * Fixed, known plaintext whose encrypted form proves a password. Changing it makes every
	 * existing store reject its password.
	 */
	private static final byte[]       	s_abTestValPlainText = "{D94A6AA5-7063-4f92-9746-82E2FEE36366}".getBytes();

    /**
     * CFB works as a stream mode and needs no padding, so a wrong key gives no padding error and
     * ciphertext length equals plaintext length.
     */
    private static final String			AES_INIT_STRING    	 = "AES/CFB/NoPadding";

}
