/*
 * Cordova plugin that answers JavaScript storage calls by name and passes each one to StorageDb
 * under a store password. Every handler reads the store name and password from arguments 0 and 1,
 * calls DataEncryption.setPassword to unlock that store, runs its StorageDb call, calls
 * DataEncryption.close, and then replies through the callback with a value or a numeric ERROR_*
 * code. setPassword comes first in each handler so that the store's data key is current during the
 * storage call. Argument problems map to ERROR_JSON, and any DataEncryptionException maps to
 * ERROR_BAD_PASSWORD.
 */
package com.tcs.cordova.plugins.storage;

import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Cordova Plugin for Secure Storage
 *
 */
public class EncryptedStorage extends CordovaPlugin {

    /**
     * An internal error unknown.
     */
    static final int ERROR_UNKNOWN = 0;

    /**
     * Invalid JSON arguments specified.
     */
    static final int ERROR_JSON = 1;

    /**
     * A bad password supplied
     */
    static final int ERROR_BAD_PASSWORD = 2;

    /**
     * An attempt to add more than the maximum size to the store
     */
    static final int ERROR_GREATER_THAN_MAXIMUM_SIZE = 3;

    /**
     * Also used by DataEncryption for its log warnings.
     */
    public static final String LOGGER_TAG = "TCS_ENCRYPTED_STORAGE";
    
    /**
     * Static, so the fix runs once per process rather than once per plugin instance.
     */
    private static boolean androidPRNGFixesApplied = false;


    /**
     * Dispatches the storage actions: length, key, getItem, setItem, removeItem and clear.
     */

    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

        // Runs before any action is handled, so it comes before every DataEncryption call.
        if(!androidPRNGFixesApplied) {
            PRNGFixes.apply();
            androidPRNGFixesApplied = true;
        }
        if (action.equals("length")) {
            length(args, callbackContext);
            return true;
        }
        else if (action.equals("key")) {
            key(args, callbackContext);
            return true;
        }
        else if (action.equals("getItem")) {
            getItem(args, callbackContext);
            return true;
        }
        else if (action.equals("setItem")) {
            setItem(args, callbackContext);
            return true;
        }
        else if (action.equals("removeItem")) {
            removeItem(args, callbackContext);
            return true;
        }
        else if (action.equals("clear")) {
            clear(args, callbackContext);
            return true;
        }
        Log.w(LOGGER_TAG, "Unrecognized action: " + action);
        // Returning false tells Cordova the action is not handled; no callback is sent from here.
        return false;
    }

    private void length(JSONArray args, CallbackContext callbackContext) {
        // Obtained before the try block, so anything it throws is outside the JSON and password
        // error handling.
        StorageDb.StorageHelper storageHelper = StorageDb.getStorage(cordova.getActivity());
        try {
            // Get arguments.
            String storageName = args.getString(0);
            // A missing argument throws JSONException and is reported as ERROR_JSON before any
            // unlock is tried.
            String storagePassword = args.getString(1);

            // Unlock the store with the supplied password.
            DataEncryption.setPassword(storagePassword, storageName, cordova.getActivity());

            // Get the length.
            int storeLength = storageHelper.length(storageName);

            // Close the store.
            DataEncryption.close(storageName);

            // We're done, so notify client that the operation has succeeded
            callbackContext.success(storeLength);
        }
        catch (JSONException e)
        {
            Log.e(LOGGER_TAG, e.toString());
            // Close is reached only when every earlier step succeeds; an exception skips it.
            error(ERROR_JSON, callbackContext);
        }
        catch (DataEncryption.DataEncryptionException e)
        {
            Log.e(LOGGER_TAG, e.toString());
            // Every DataEncryptionException lands here, including a missing key or a cipher setup
            // failure, not only a wrong password.
            error(ERROR_BAD_PASSWORD, callbackContext);
        }
    }
    
    private void key(JSONArray args, CallbackContext callbackContext) {
        StorageDb.StorageHelper storageHelper = StorageDb.getStorage(cordova.getActivity());
        try {
            // Get arguments.
            String storageName = args.getString(0);
            // Only the name and password are read before unlocking; the index is parsed
            // afterwards. A wrong password is therefore reported as ERROR_BAD_PASSWORD even when
            // the index is also missing.
            String storagePassword = args.getString(1);         

            // Unlock the store with the supplied password.
            DataEncryption.setPassword(storagePassword, storageName, cordova.getActivity());

            // Get the parameters.
            int index = args.getInt(2);

            // Get the key.
            String keyForIndex = storageHelper.key(storageName, index);

            // Close the store.
            DataEncryption.close(storageName);

            // We're done, so notify client that the operation has succeeded
            callbackContext.success(keyForIndex);
        }
        catch (JSONException e) {
            Log.e(LOGGER_TAG, e.toString());
            // Covers a missing name, password or index.
            error(ERROR_JSON, callbackContext);
        }
        catch (DataEncryption.DataEncryptionException e) {
            Log.e(LOGGER_TAG, e.toString());
            error(ERROR_BAD_PASSWORD, callbackContext);
        }
    }

    private void getItem(JSONArray args, CallbackContext callbackContext) {
        StorageDb.StorageHelper storageHelper = StorageDb.getStorage(cordova.getActivity());
        try {
            // Get arguments.
            String storageName = args.getString(0);
            // As in key, the item key in argument 2 is parsed only after the unlock succeeds.
            String storagePassword = args.getString(1);

            // Unlock the store with the supplied password.
            DataEncryption.setPassword(storagePassword, storageName, cordova.getActivity());

            // Get the key.
            String key = args.getString(2);

            // Get the value.
            String value = storageHelper.getItem(storageName, key);

            // Close store.
            DataEncryption.close(storageName);

            // We're done,  so notify that the operation has succeeded.
            callbackContext.success(value);
        }
        catch (JSONException e) {
            Log.e(LOGGER_TAG, e.toString());
            error(ERROR_JSON, callbackContext);
        }
        catch (DataEncryption.DataEncryptionException e) {
            Log.e(LOGGER_TAG, e.toString());
            // A wrong password yields ERROR_BAD_PASSWORD and no value, never an empty success.
            error(ERROR_BAD_PASSWORD, callbackContext);
        }
    }

    private void setItem(JSONArray args, CallbackContext callbackContext) {
        StorageDb.StorageHelper storageHelper = StorageDb.getStorage(cordova.getActivity());
        try {
            // Get arguments.
            String storageName = args.getString(0);
            // Arguments 2 and 3 are parsed only after the unlock, so a wrong password is reported
            // first.
            String storagePassword = args.getString(1);

            // Unlock the store with the supplied password.
            DataEncryption.setPassword(storagePassword, storageName, cordova.getActivity());

            // Get the key.
            String key = args.getString(2);

            // Get the value.
            String value = args.getString(3);

            // Set the item and get the returned status.
            int result = storageHelper.setItem(storageName, key, value);

            // Close the store.
            DataEncryption.close(storageName);

            // Notify the caller about the operation that was carried out.
            if (result == StorageDb.ERR_SUCCESS) {
                // Success carries no payload for setItem.
                callbackContext.success();
            }
            else if (result == StorageDb.ERR_MAX_SIZE_REACHED)
            {
                // StorageDb's size-limit status becomes this plugin's own
                // ERROR_GREATER_THAN_MAXIMUM_SIZE code for the caller.
                error(ERROR_GREATER_THAN_MAXIMUM_SIZE, callbackContext);
            }
            else
            {
                // Any status other than the two above ends here; the store has already been closed
                // in every branch.
                error(ERROR_UNKNOWN, callbackContext);
            }
        }
        catch (JSONException e) {
            Log.e(LOGGER_TAG, e.toString());
            error(ERROR_JSON, callbackContext);
        }
        catch (DataEncryption.DataEncryptionException e) {
            Log.e(LOGGER_TAG, e.toString());
            error(ERROR_BAD_PASSWORD, callbackContext);
        }
    }

    private void removeItem(JSONArray args, CallbackContext callbackContext) {
        StorageDb.StorageHelper storageHelper = StorageDb.getStorage(cordova.getActivity());            
        try {
            // Get arguments.
            String storageName = args.getString(0);
            // The item key is parsed only after the unlock, so a wrong password is reported first.
            String storagePassword = args.getString(1);             

            // Unlock the store with the supplied password.
            DataEncryption.setPassword(storagePassword, storageName, cordova.getActivity());

            // Get the parameters
            String key = args.getString(2);

            // Remove the item.
            storageHelper.removeItem(storageName, key);

            // Close the encrypted storage.
            DataEncryption.close(storageName);

            // We're done, so notify client that the operation has succeeded
            callbackContext.success();
        }
        catch (JSONException e) {
            // A JSON failure is reported before StorageDb is touched, so nothing is removed.
            Log.e(LOGGER_TAG, e.toString());
            error(ERROR_JSON, callbackContext);
        }
        catch (DataEncryption.DataEncryptionException e) {
            Log.e(LOGGER_TAG, e.toString());
            error(ERROR_BAD_PASSWORD, callbackContext);
        }
    }

    private void clear(JSONArray args, CallbackContext callbackContext) {
        StorageDb.StorageHelper storageHelper = StorageDb.getStorage(cordova.getActivity());
        try {
            // Get arguments.
            String storageName = args.getString(0);
            // Only the name and password are needed. A successful unlock still runs first, so a
            // wrong password clears nothing.
            String storagePassword = args.getString(1);      

            // Unlock the store with the supplied password.
            DataEncryption.setPassword(storagePassword, storageName, cordova.getActivity());

            // Clear the store.
            storageHelper.clear(storageName);

            // Close the store.
            DataEncryption.close(storageName);

            // We're done, so notify client that the operation has succeeded.
            callbackContext.success();
        }
        catch (JSONException e) {
            Log.e(LOGGER_TAG, e.toString());
            error(ERROR_JSON, callbackContext);
        }
        catch (DataEncryption.DataEncryptionException e) {
            Log.e(LOGGER_TAG, e.toString());
            // A wrong password stops the request before storageHelper.clear runs.
            error(ERROR_BAD_PASSWORD, callbackContext);
        }
    }

    private void error(int code, CallbackContext callbackContext) {
        // Sends the integer code itself as the error payload, so JavaScript receives the bare
        // number.
        callbackContext.error(code);
    }

}
