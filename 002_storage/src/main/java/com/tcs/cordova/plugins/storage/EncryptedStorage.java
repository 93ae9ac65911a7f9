/*
 * Bridges JavaScript storage calls to an encrypted key/value store on the native side. Cordova
 * calls execute, which routes each action name to one handler. Every handler reads a store name
 * and password, passes them to DataEncryption.setPassword, runs one StorageDb operation, then
 * calls DataEncryption.close with the same name before reporting success. Failures reach
 * JavaScript as the integer codes below: malformed arguments give ERROR_JSON and a
 * DataEncryptionException gives ERROR_BAD_PASSWORD.
 */
package com.tcs.cordova.plugins.storage;

import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class EncryptedStorage extends CordovaPlugin {

    /**
     * Numeric codes sent to the JavaScript error callback. 0 covers any setItem result other than
     * success or the size limit, 1 covers malformed arguments, 2 covers a rejected password and 3
     * is sent when StorageDb reports its maximum size in setItem.
     */
    static final int ERROR_UNKNOWN = 0;
    static final int ERROR_JSON = 1;
    static final int ERROR_BAD_PASSWORD = 2;
    static final int ERROR_GREATER_THAN_MAXIMUM_SIZE = 3;

    public static final String LOGGER_TAG = "SMP_ENCRYPTED_STORAGE";

    /**
     * Static, so it is shared by every instance of the plugin in the process and PRNGFixes.apply
     * runs only on the first execute call.
     */
    private static boolean androidPRNGFixesApplied = false;

    /**
     * Returns true for each of the six handled action names, and each handler answers through
     * callbackContext itself. Any other name is logged and gets false, so Cordova treats the
     * action as unhandled.
     */
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if(!androidPRNGFixesApplied){
            PRNGFixes.apply();
            androidPRNGFixesApplied = true;
        }
            
        if(action.equals("length")) {
            this.length(args, callbackContext);
            return true;
        } else if(action.equals("key")) {
            this.key(args, callbackContext);
            return true;
        } else if(action.equals("getItem")) {
            this.getItem(args, callbackContext);
            return true;
        } else if(action.equals("setItem")) {
            this.setItem(args, callbackContext);
            return true;
        } else if(action.equals("removeItem")) {
            this.removeItem(args, callbackContext);
            return true;
        } else if(action.equals("clear")) {
            this.clear(args, callbackContext);
            return true;
        }
        Log.w("TCS_ENCRYPTED_STORAGE", "Unrecognized action: "+action);
        return false;
    }

    // JS INTERFACE
    private void length(JSONArray args, CallbackContext callbackContext){
        // The storage helper is fetched outside the try, so a failure here is not turned into one
        // of the error codes.
        StorageDb.StorageHelper storage = StorageDb.getStorage(cordova.getActivity());
        try{
            String name = args.getString(0);
            String password = args.getString(1);
            // Every action uses the same argument order: index 0 is the store name, index 1 the
            // password, and action-specific values start at index 2.
            DataEncryption.setPassword(password, name, cordova.getActivity());
            int size = storage.length(name);
            // The size goes back as an integer success result, after close has run for the same
            // store name.
            DataEncryption.close(name);
            callbackContext.success(size);
        }catch(JSONException e){
            Log.e("TCS_ENCRYPTED_STORAGE", e.toString());
            error(ERROR_JSON, callbackContext);
        }catch(DataEncryption.DataEncryptionException e){
            Log.e("TCS_ENCRYPTED_STORAGE", e.toString());
            error(ERROR_BAD_PASSWORD, callbackContext);
        }
    }
    private void key(JSONArray args, CallbackContext callbackContext){
        StorageDb.StorageHelper storage = StorageDb.getStorage(cordova.getActivity());
        try{
            String name = args.getString(0);
            String password = args.getString(1);
            DataEncryption.setPassword(password, name, cordova.getActivity());
            // For example, args ["notes","pw",0] asks for the key at position 0 of the store
            // "notes".
            int index = args.getInt(2);
            String key = storage.key(name, index);
            DataEncryption.close(name);
            callbackContext.success(key);
        }catch(JSONException e){
            Log.e("TCS_ENCRYPTED_STORAGE", e.toString());
            error(ERROR_JSON, callbackContext);
        }catch(DataEncryption.DataEncryptionException e){
            Log.e("TCS_ENCRYPTED_STORAGE", e.toString());
            error(ERROR_BAD_PASSWORD, callbackContext);
        }
    }
    private void getItem(JSONArray args, CallbackContext callbackContext){
        StorageDb.StorageHelper storage = StorageDb.getStorage(cordova.getActivity());
        try{
            String name = args.getString(0);
            String password = args.getString(1);
            DataEncryption.setPassword(password, name, cordova.getActivity());
            String key = args.getString(2); 
            String value = storage.getItem(name, key);
            DataEncryption.close(name);
            // The value from storage is returned as a string success result.
            callbackContext.success(value);
        }catch(JSONException e){
            Log.e("TCS_ENCRYPTED_STORAGE", e.toString());
            error(ERROR_JSON, callbackContext);
        }catch(DataEncryption.DataEncryptionException e){
            Log.e("TCS_ENCRYPTED_STORAGE", e.toString());
            error(ERROR_BAD_PASSWORD, callbackContext);
        }
    }
    private void setItem(JSONArray args, CallbackContext callbackContext){
        StorageDb.StorageHelper storage = StorageDb.getStorage(cordova.getActivity());
        try{
            String name = args.getString(0);
            String password = args.getString(1);
            DataEncryption.setPassword(password, name, cordova.getActivity());
            String key = args.getString(2);
            String value = args.getString(3);
            // The result is checked against StorageDb constants. ERR_SUCCESS gives an empty
            // success, ERR_MAX_SIZE_REACHED gives code 3, and any other value gives code 0.
            int results = storage.setItem(name, key, value);
            DataEncryption.close(name);
            if(results == StorageDb.ERR_SUCCESS) {
                callbackContext.success();
            } else if(results == StorageDb.ERR_MAX_SIZE_REACHED) {
                error(ERROR_GREATER_THAN_MAXIMUM_SIZE, callbackContext);
            } else {
                error(ERROR_UNKNOWN, callbackContext);
            }
        }catch(JSONException e){
            Log.e("TCS_ENCRYPTED_STORAGE", e.toString());
            error(ERROR_JSON, callbackContext);
        }catch(DataEncryption.DataEncryptionException e){
            Log.e("TCS_ENCRYPTED_STORAGE", e.toString());
            error(ERROR_BAD_PASSWORD, callbackContext);
        }
    }
    private void removeItem(JSONArray args, CallbackContext callbackContext){
        StorageDb.StorageHelper storage = StorageDb.getStorage(cordova.getActivity());
        try{
            String name = args.getString(0);
            String password = args.getString(1);
            DataEncryption.setPassword(password, name, cordova.getActivity());
            String key = args.getString(2);
            // The return value of removeItem is not checked, so success is reported whenever no
            // exception is thrown.
            storage.removeItem(name, key);
            DataEncryption.close(name);
            callbackContext.success();
        }catch(JSONException e){
            Log.e("TCS_ENCRYPTED_STORAGE", e.toString());
            error(ERROR_JSON, callbackContext);
        }catch(DataEncryption.DataEncryptionException e){
            Log.e("TCS_ENCRYPTED_STORAGE", e.toString());
            error(ERROR_BAD_PASSWORD, callbackContext);
        }
    }
    private void clear(JSONArray args, CallbackContext callbackContext){
        StorageDb.StorageHelper storage = StorageDb.getStorage(cordova.getActivity());
        try{
            String name = args.getString(0);
            String password = args.getString(1);
            DataEncryption.setPassword(password, name, cordova.getActivity());
            // clear needs only the store name and password, with no index-2 argument.
            storage.clear(name);
            DataEncryption.close(name);
            callbackContext.success();
        }catch(JSONException e){
            Log.e("TCS_ENCRYPTED_STORAGE", e.toString());
            error(ERROR_JSON, callbackContext);
        }catch(DataEncryption.DataEncryptionException e){
            Log.e("TCS_ENCRYPTED_STORAGE", e.toString());
            error(ERROR_BAD_PASSWORD, callbackContext);
        }
    }

    /**
     * Sends the bare integer code rather than an object, so the JavaScript error callback receives
     * just the number.
     */
    private void error(int code, CallbackContext callbackContext){
        callbackContext.error(code);
    }
}
