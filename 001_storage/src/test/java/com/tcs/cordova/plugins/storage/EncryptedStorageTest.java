/*
 * Exercises the plugin's actions through EncryptedStorageExample.call and compares each printed
 * line with the expected text. Success lines carry the JSON message. Error lines carry a numeric
 * code: the tests show 1 for a missing or mistyped argument, 2 for a wrong password and 3 for a
 * value over StorageDb.MAX_ITEM_SIZE. A fresh plugin is built before each test and the
 * SecureStorageDatabase singleton is released after it, so no database handle carries over from
 * one test to the next.
 */
package com.tcs.cordova.plugins.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import android.database.Cursor;

import org.apache.cordova.CordovaPlugin;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * The jobs of EncryptedStorage, driven through execute as Cordova drives the plugin that
 * plugin.xml registers. Each test uses stores of its own, since DataEncryption keeps them open.
 */
@RunWith(RobolectricTestRunner.class)
public class EncryptedStorageTest {

    private CordovaPlugin plugin;

    @Before
    public void setUp() throws Exception {
        plugin = EncryptedStorageExample.startPlugin();
    }

    /**
     * Robolectric gives each test a data folder of its own: the database opened in this one goes.
     */
    @After
    public void tearDown() {
        // Without this release the singleton would keep its handle to the previous test's database
        // folder.
        SecureStorageDatabase.release();
    }

    private String call(String action, String rawArgs) throws Exception {
        return EncryptedStorageExample.call(plugin, action, rawArgs);
    }

    @Test
    public void setItemThenGetItemGivesTheValueAndNullForAMissingKey() throws Exception {
        assertEquals("setItem success \"OK\"", call("setItem", "[\"items\", \"pw\", \"k\", \"v\"]"));
        assertEquals("getItem success \"v\"", call("getItem", "[\"items\", \"pw\", \"k\"]"));
        // A missing key is a success with a null message, not an error.
        assertEquals("getItem success null", call("getItem", "[\"items\", \"pw\", \"missing\"]"));
    }

    @Test
    public void lengthCountsTheKeysOfTheStore() throws Exception {
        // A store that has never been written to reports length 0 rather than failing.
        assertEquals("length success 0", call("length", "[\"counted\", \"pw\"]"));
        call("setItem", "[\"counted\", \"pw\", \"a\", \"1\"]");
        call("setItem", "[\"counted\", \"pw\", \"b\", \"2\"]");
        assertEquals("length success 2", call("length", "[\"counted\", \"pw\"]"));
    }

    @Test
    public void keyFollowsInsertionOrderAndAnOverwriteKeepsItsPlace() throws Exception {
        call("setItem", "[\"ordered\", \"pw\", \"first\", \"1\"]");
        call("setItem", "[\"ordered\", \"pw\", \"second\", \"2\"]");
        // Rewriting first keeps it at index 0, so the order after these three calls is first,
        // second, and index 2 is past the end.
        call("setItem", "[\"ordered\", \"pw\", \"first\", \"3\"]");
        assertEquals("key success \"first\"", call("key", "[\"ordered\", \"pw\", 0]"));
        assertEquals("key success \"second\"", call("key", "[\"ordered\", \"pw\", 1]"));
        // An index equal to the length gives a null key rather than an error.
        assertEquals("key success null", call("key", "[\"ordered\", \"pw\", 2]"));
        assertEquals("getItem success \"3\"", call("getItem", "[\"ordered\", \"pw\", \"first\"]"));
    }

    @Test
    public void removeItemRemovesThatKeyAlone() throws Exception {
        call("setItem", "[\"removing\", \"pw\", \"gone\", \"1\"]");
        call("setItem", "[\"removing\", \"pw\", \"kept\", \"2\"]");
        assertEquals("removeItem success \"OK\"", call("removeItem", "[\"removing\", \"pw\", \"gone\"]"));
        assertEquals("getItem success null", call("getItem", "[\"removing\", \"pw\", \"gone\"]"));
        assertEquals("getItem success \"2\"", call("getItem", "[\"removing\", \"pw\", \"kept\"]"));
    }

    @Test
    public void clearEmptiesThatStoreAndLeavesOthersAlone() throws Exception {
        call("setItem", "[\"cleared\", \"pw\", \"k\", \"1\"]");
        call("setItem", "[\"untouched\", \"pw2\", \"k\", \"2\"]");
        // Clearing applies to one store only: the other store, which has a different password,
        // keeps its item.
        assertEquals("clear success \"OK\"", call("clear", "[\"cleared\", \"pw\"]"));
        assertEquals("length success 0", call("length", "[\"cleared\", \"pw\"]"));
        assertEquals("getItem success \"2\"", call("getItem", "[\"untouched\", \"pw2\", \"k\"]"));
    }

    @Test
    public void aWrongPasswordGivesError2AndChangesNothing() throws Exception {
        call("setItem", "[\"locked\", \"right\", \"k\", \"v\"]");
        // With the wrong password on the same store, setItem, clear and getItem all give code 2,
        // and the last assertion shows that none of them changed the stored v.
        assertEquals("setItem error 2", call("setItem", "[\"locked\", \"wrong\", \"k\", \"other\"]"));
        assertEquals("clear error 2", call("clear", "[\"locked\", \"wrong\"]"));
        assertEquals("getItem error 2", call("getItem", "[\"locked\", \"wrong\", \"k\"]"));
        assertEquals("getItem success \"v\"", call("getItem", "[\"locked\", \"right\", \"k\"]"));
    }

    @Test
    public void valuesAreStoredEncryptedAndOutlastClosingTheStore() throws Exception {
        call("setItem", "[\"vault\", \"pw\", \"k\", \"plain text\"]");
        // Reads the raw blob straight from the SECURE_STORAGE table to check that the plaintext
        // does not appear in it.
        Cursor cursor = SecureStorageDatabase.getInstance(plugin.cordova.getActivity()).getDb()
                .rawQuery("select value from SECURE_STORAGE where store = ?", new String[] { "vault" });
        cursor.moveToFirst();
        byte[] stored = cursor.getBlob(0);
        cursor.close();
        // new String uses the platform charset, which is enough here because the check only needs
        // the ASCII bytes of plain text to be absent.
        assertFalse(new String(stored).contains("plain text"));

        // Releasing the database and starting a new plugin shows that the value survives on disk
        // and decrypts again with the same password.
        SecureStorageDatabase.release();
        plugin = EncryptedStorageExample.startPlugin();
        assertEquals("getItem success \"plain text\"", call("getItem", "[\"vault\", \"pw\", \"k\"]"));

        // With no password there is no key, and nothing may be stored as if it were encrypted.
        try {
            // Called directly rather than through execute, so the error code comes from the
            // exception instead of a printed line.
            DataEncryption.setPassword(null, "unset", plugin.cordova.getActivity());
            fail("a store was opened with no password");
        } catch (DataEncryption.DataEncryptionException e) {
            assertEquals(DataEncryption.DataEncryptionException.ERR_PASSWORD_NOT_SET, e.getErrorCode());
        }
    }

    @Test
    public void aValueOverTheSizeLimitGivesError3AndIsNotStored() throws Exception {
        // One char past the limit is enough to be rejected, and the length check after it shows
        // the rejected item left nothing behind.
        char[] big = new char[StorageDb.MAX_ITEM_SIZE + 1];
        Arrays.fill(big, 'x');
        assertEquals("setItem error 3", call("setItem", "[\"limited\", \"pw\", \"k\", \"" + new String(big) + "\"]"));
        assertEquals("length success 0", call("length", "[\"limited\", \"pw\"]"));
    }

    @Test
    public void aMissingOrMistypedArgumentGivesError1AndAnUnknownActionIsRefused() throws Exception {
        // getItem lacks its key, length lacks its password and key gets a string where an index
        // belongs, so each gives code 1; an unknown action makes execute return false instead.
        assertEquals("getItem error 1", call("getItem", "[\"mistakes\", \"pw\"]"));
        assertEquals("length error 1", call("length", "[\"mistakes\"]"));
        assertEquals("key error 1", call("key", "[\"mistakes\", \"pw\", \"first\"]"));
        assertEquals("rename invalid action", call("rename", "[\"mistakes\", \"pw\"]"));
    }

    @Test
    public void dropDBLeavesAnEmptyStore() throws Exception {
        call("setItem", "[\"dropped\", \"pw\", \"k\", \"v\"]");
        // dropDB is called on the singleton directly; the store can still be used afterwards and
        // reads as empty.
        SecureStorageDatabase.getInstance(plugin.cordova.getActivity()).dropDB();
        assertEquals("length success 0", call("length", "[\"dropped\", \"pw\"]"));
    }
}
