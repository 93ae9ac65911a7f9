/*
 * Starts the plugin the same way and walks one store through every action, checking each printed
 * line. The rows run in order and depend on one another: the length of 1 needs the earlier
 * setItem, and the getItem after removeItem gives null. Reordering or inserting rows therefore
 * changes the expected outputs.
 */
package com.tcs.cordova.plugins.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.apache.cordova.CordovaPlugin;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * Part 002's own EncryptedStorage, which stands first on this module's class path under the name
 * that plugin.xml registers, driven as EncryptedStorageExample drives part 001's.
 */
@RunWith(RobolectricTestRunner.class)
public class EncryptedStorageCopyTest {

    @Test
    public void roundTripsAValueAndGivesTheErrorCodes() throws Exception {
        CordovaPlugin plugin = EncryptedStorageExample.startPlugin();
        // getResource resolves relative to the class's package, so its path shows which
        // EncryptedStorage was loaded; the assertion fails if a class from another folder came
        // first on the class path.
        assertTrue(plugin.getClass().getResource("EncryptedStorage.class").getPath().contains("/002_storage/"));
        // Built one char over the limit, so setItem gives code 3 without storing the value.
        char[] big = new char[StorageDb.MAX_ITEM_SIZE + 1];
        Arrays.fill(big, 'x');
        String[][] calls = {
            { "setItem", "[\"copy\", \"pw\", \"k\", \"v\"]", "setItem success \"OK\"" },
            { "getItem", "[\"copy\", \"pw\", \"k\"]", "getItem success \"v\"" },
            { "length", "[\"copy\", \"pw\"]", "length success 1" },
            { "key", "[\"copy\", \"pw\", 0]", "key success \"k\"" },
            { "getItem", "[\"copy\", \"wrong\", \"k\"]", "getItem error 2" },
            { "setItem", "[\"copy\", \"pw\", \"big\", \"" + new String(big) + "\"]", "setItem error 3" },
            { "key", "[\"copy\", \"pw\", \"first\"]", "key error 1" },
            { "removeItem", "[\"copy\", \"pw\", \"k\"]", "removeItem success \"OK\"" },
            { "getItem", "[\"copy\", \"pw\", \"k\"]", "getItem success null" },
            { "clear", "[\"copy\", \"pw\"]", "clear success \"OK\"" },
            { "rename", "[\"copy\", \"pw\"]", "rename invalid action" },
        };
        for (String[] call : calls) {
            assertEquals(call[2], EncryptedStorageExample.call(plugin, call[0], call[1]));
        }
    }
}
