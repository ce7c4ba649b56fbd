/*
 * Builds a real Cordova PluginManager on an activity created by Robolectric, fills it with the
 * plug-in entries read from plugin.xml, and replaces the web view with a dynamic proxy that
 * appends every PluginResult to sent. Tests run ScannerBridge actions through exec and then
 * inspect sent through last and messages. answerPermission completes the newest permission request
 * that Robolectric recorded by passing a grant or a denial back through CordovaInterfaceImpl, the
 * same path a real answer would take.
 */
package com.solvilio.cmb;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.util.Xml;

import androidx.appcompat.app.AppCompatActivity;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.xmlpull.v1.XmlPullParser;

import java.io.FileReader;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * The Cordova host under Robolectric: Cordova's own CordovaInterfaceImpl and PluginManager, loaded
 * with the plug-in entries of plugin.xml, and a web view that records every result sent to
 * JavaScript.
 */
final class CordovaHost {
    /** One result that reached the web view. */
    static final class Sent {
        final String callbackId;
        final PluginResult.Status status;
        final String message;
        final boolean keepCallback;

        Sent(String callbackId, PluginResult result) {
            this.callbackId = callbackId;
            // getStatus returns an int, which this turns back into the enum by indexing
            // Status.values().
            this.status = PluginResult.Status.values()[result.getStatus()];
            this.message = result.getMessage();
            this.keepCallback = result.getKeepCallback();
        }

        @Override
        public String toString() {
            return callbackId + " " + status + " " + message + (keepCallback ? " keepCallback" : "");
        }
    }

    /**
     * get() without setup() only creates the activity and runs none of its lifecycle; it serves
     * here as the Context and as the target of permission requests.
     */
    final AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).get();
    final CordovaInterfaceImpl cordova = new CordovaInterfaceImpl(activity);
    final List<Sent> sent = new ArrayList<>();
    final PluginManager pluginManager;

    CordovaHost() throws Exception {
        ConfigXmlParser parser = new ConfigXmlParser();
        XmlPullParser xml = Xml.newPullParser();
        // The path is relative, so the tests must run with plugin.xml in the working directory.
        try (FileReader pluginXml = new FileReader("plugin.xml")) {
            xml.setInput(pluginXml);
            parser.parse(xml);
        }
        CordovaPreferences preferences = new CordovaPreferences();
        // A one-slot array lets the proxy's lambda return the manager, which can only be built
        // after the proxy exists.
        PluginManager[] manager = new PluginManager[1];
        // The proxy answers only four web view methods, all by name, so overloads share one
        // answer.
        CordovaWebView webView = (CordovaWebView) Proxy.newProxyInstance(CordovaWebView.class.getClassLoader(),
                new Class<?>[] { CordovaWebView.class }, (proxy, method, args) -> {
                    switch (method.getName()) {
                    case "sendPluginResult":
                        // sendPluginResult takes the result first and the callback id second.
                        sent.add(new Sent((String) args[1], (PluginResult) args[0]));
                        return null;
                    case "getPluginManager":
                        return manager[0];
                    case "getContext":
                        return activity;
                    case "getPreferences":
                        return preferences;
                    default:
                        // Every other method returns false or null; a method that returns any
                        // other primitive would throw a NullPointerException when the proxy
                        // unboxes that null.
                        return method.getReturnType() == boolean.class ? false : null;
                    }
                });
        pluginManager = new PluginManager(webView, cordova, parser.getPluginEntries());
        // Filled in before init, so calls made while the plug-ins start up already receive this
        // manager.
        manager[0] = pluginManager;
        pluginManager.init();
        // Hands the started manager to CordovaInterfaceImpl as the last step of start-up.
        cordova.onCordovaInit(pluginManager);
    }

    /** Runs an action of the ScannerBridge service as JavaScript's exec would. */
    void exec(String action, String callbackId, String rawArgs) {
        // PluginManager.exec runs the plug-in on the calling thread, and the tests read sent right
        // after this returns.
        pluginManager.exec("ScannerBridge", action, callbackId, rawArgs);
    }

    /** The latest result sent to callbackId, or null. */
    Sent last(String callbackId) {
        // Walks backwards, so the newest result for the id wins and results under other ids are
        // skipped.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (sent.get(i).callbackId.equals(callbackId)) {
                return sent.get(i);
            }
        }
        return null;
    }

    /** The messages sent to callbackId, in order. */
    List<String> messages(String callbackId) {
        List<String> messages = new ArrayList<>();
        for (Sent s : sent) {
            if (s.callbackId.equals(callbackId)) {
                messages.add(s.message);
            }
        }
        return messages;
    }

    /** Answers the latest permission request as the person at the phone would. */
    void answerPermission(boolean allow) throws Exception {
        // Gives null when nothing has asked for a permission yet, and the next line then throws a
        // NullPointerException.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] grants = new int[request.requestedPermissions.length];
        for (int i = 0; i < grants.length; i++) {
            grants[i] = allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        // Also grants the permissions in the shadow application, so that later checkSelfPermission
        // calls see the grant; a denial changes nothing there.
        if (allow) {
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        }
        // CordovaInterfaceImpl passes the answer to the plug-in that registered this request code.
        cordova.onRequestPermissionResult(request.requestCode, request.requestedPermissions, grants);
    }
}
