/*
 * Drives the Cordova plugin registered in ../plugin.xml without a web view. startPlugin finds the
 * class name under feature EncryptedStorage, instantiates that class and initializes it on a
 * Robolectric activity. call runs one action and turns the reply into a single line of text, and
 * run feeds it each line of the file named by the calls system property. EncryptedStorageTest and
 * EncryptedStorageCopyTest reuse startPlugin and call, so the line formats built here are what
 * their assertions compare against.
 */
package com.tcs.cordova.plugins.storage;

import androidx.appcompat.app.AppCompatActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Does Cordova's part for the plugin and no more: creates the class that plugin.xml registers
 * for feature EncryptedStorage, then calls execute for each line of the file named by -Dcalls
 * (an action, a space and the JSON array of arguments) and prints what the plugin sends back.
 */
@RunWith(RobolectricTestRunner.class)
public class EncryptedStorageExample {

    /**
     * Creates and initializes the plugin as Cordova does, on an activity built by Robolectric.
     */
    static CordovaPlugin startPlugin() throws Exception {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).get();
        // Stays null if no feature is named EncryptedStorage, and then Class.forName below cannot
        // resolve a class.
        String className = null;
        // The path is relative to the working directory, so the run must start one folder below
        // plugin.xml.
        NodeList features = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File("../plugin.xml")).getElementsByTagName("feature");
        for (int i = 0; i < features.getLength(); i++) {
            Element feature = (Element) features.item(i);
            if (feature.getAttribute("name").equals("EncryptedStorage")) {
                // Only the first param of the matching feature is read; if several features
                // matched, the last one wins.
                className = ((Element) feature.getElementsByTagName("param").item(0)).getAttribute("value");
            }
        }
        CordovaPlugin plugin = (CordovaPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
        // Null is passed for the web view, so only the service name, an activity-backed interface
        // and empty preferences are set.
        plugin.privateInitialize("EncryptedStorage", new CordovaInterfaceImpl(activity), null, new CordovaPreferences());
        return plugin;
    }

    /**
     * Calls execute as cordova.exec does, and gives the line that the example prints for it.
     */
    static String call(CordovaPlugin plugin, String action, String rawArgs) throws JSONException {
        // A one-element array lets the anonymous callback replace the text; it keeps "no result"
        // when execute returns true without sending anything.
        String[] line = { action + " no result" };
        CallbackContext callbackContext = new CallbackContext("EncryptedStorage1", null) {
            @Override
            public void sendPluginResult(PluginResult result) {
                // Any status other than OK prints as error, and a null message prints as the word
                // null; for example an error whose message is 2 gives "getItem error 2".
                boolean ok = result.getStatus() == PluginResult.Status.OK.ordinal();
                boolean isNull = result.getMessageType() == PluginResult.MESSAGE_TYPE_NULL;
                line[0] = action + (ok ? " success " : " error ") + (isNull ? "null" : result.getMessage());
            }
        };
        // A false return means the action was not recognised, whatever the callback received.
        return plugin.execute(action, rawArgs, callbackContext) ? line[0] : action + " invalid action";
    }

    @Test
    public void run() throws Exception {
        CordovaPlugin plugin = startPlugin();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (!line.trim().isEmpty()) {
                // The first space separates the action from its JSON arguments; a nonblank line
                // with no space makes indexOf return -1, and substring then throws.
                int space = line.indexOf(' ');
                System.out.println(call(plugin, line.substring(0, space), line.substring(space + 1)));
            }
        }
    }
}
