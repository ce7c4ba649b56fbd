/*
 * Exposes a CCPBridge reader library to Cordova JavaScript as a plugin. execute maps each action
 * name to a wrapper method. Most wrappers wrap the caller's CallbackContext in a one-shot
 * APIResponseListener, so the bridge answers the call asynchronously. Four actions instead store
 * long-lived callback contexts, and the reader listener pushes repeated events through them.
 * Camera permission requests go out either through the library's permission listener or directly
 * from JavaScript, and their results come back in onRequestPermissionResult. pluginInitialize must
 * run before any action, because it creates the bridge that every wrapper dereferences; onDestroy
 * unregisters the bridge and drops it.
 */
package com.solvilio.cmb;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import com.solvilio.cmbcrossplatform.CCPBridge;
import com.solvilio.cmbcrossplatform.enums.ImageSourceType;
import com.solvilio.cmbcrossplatform.interfaces.APIResponseListener;
import com.solvilio.cmbcrossplatform.interfaces.PermissionBridgeListener;
import com.solvilio.cmbcrossplatform.interfaces.ReaderDeviceBridgeListener;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance owns one CCPBridge and the callback contexts below, and it routes every JavaScript
 * call and reader event through them.
 */
public class ScannerBridge extends CordovaPlugin {
    /**
     * Request code for a permission asked for directly from JavaScript, kept apart from code 234,
     * which onRequestPermissionResult treats as the library's own camera request.
     */
    private static final int MANUAL_CAMERA_REQUEST_PERMISSION_CODE = 567;

    // Plugin callback IDs
    CallbackContext scanningStateChangedCallbackId;
    /**
     * Event channels registered by their matching execute actions; each holds null until then, and
     * the listener drops any event whose channel is null.
     */
    CallbackContext didReceiveReadResultFromReaderCallbackID;
    CallbackContext availabilityDidChangeOfReaderCallbackID;
    CallbackContext connectionStateDidChangeOfReaderCallbackID;

    /**
     * Holds the caller of requestCameraPermission until the permission result arrives, then is
     * cleared; a second request made before the first result arrives replaces the first caller.
     */
    CallbackContext manualRequestPermissionCallbackId;

    /**
     * Created in pluginInitialize and set to null in onDestroy; every wrapper below calls through
     * it without a null check.
     */
    private CCPBridge ccpBridge;

    // Bridge listener that receives events from CCPBridge
    private final ReaderDeviceBridgeListener readerDeviceBridgeListener = new ReaderDeviceBridgeListener() {
        // Each event sends an OK result with keepCallback set, so the same JavaScript callback
        // stays open and receives every later event, not just the first.
        @Override
        public void connectionStateChanged(int connectionState) {
            if (connectionStateDidChangeOfReaderCallbackID != null) {
                PluginResult result = new PluginResult(PluginResult.Status.OK, connectionState);
                result.setKeepCallback(true);
                connectionStateDidChangeOfReaderCallbackID.sendPluginResult(result);
            }
        }

        @Override
        public void readResultReceived(JSONObject results) {
            // Renames the keys in place on the object the bridge passed in, e.g.
            // {"results":[...],"subResults":[...]} becomes
            // {"readResults":[...],"subReadResults":[...]}; with Android's JSONObject a missing
            // key yields null, and putting null removes the new key.
            if (didReceiveReadResultFromReaderCallbackID != null) {
                try {
                    // Rename the result keys before handing them to the plugin callback.
                    results.put("readResults", results.remove("results"));
                    results.put("subReadResults", results.remove("subResults"));
                } catch (JSONException e) {
                    // A failed rename is only logged; the result object is still sent as it
                    // stands.
                    e.printStackTrace();
                }
                PluginResult result = new PluginResult(PluginResult.Status.OK, results);
                result.setKeepCallback(true);
                didReceiveReadResultFromReaderCallbackID.sendPluginResult(result);
            }
        }

        @Override
        public void availabilityChanged(int availability) {
            if (availabilityDidChangeOfReaderCallbackID != null) {
                PluginResult result = new PluginResult(PluginResult.Status.OK, availability);
                result.setKeepCallback(true);
                availabilityDidChangeOfReaderCallbackID.sendPluginResult(result);
            }
        }

        @Override
        public void scanningStateChanged(boolean scanning) {
            if (scanningStateChangedCallbackId != null) {
                PluginResult result = new PluginResult(PluginResult.Status.OK, scanning);
                result.setKeepCallback(true);
                scanningStateChangedCallbackId.sendPluginResult(result);
            }
        }

    };

    /**
     * Requests permissions on behalf of the CCP library through Cordova (API 23
     * and above).
     */
    private final PermissionBridgeListener permissionBridgeListener = (permissions, requestCode) -> {
                    // Runtime permissions exist only from API 23; below that nothing is requested,
                    // and the answer comes back through onRequestPermissionResult carrying the
                    // library's request code.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        cordova.requestPermissions(ScannerBridge.this, requestCode, permissions);
                    }
    };

    /**
     * Invoked by the Cordova framework with the result of a permission request
     */
    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        // 234: camera permission request issued by the CCP library
        if (requestCode == 234) {
            // Only the first grant result is checked; if it is granted, connect is retried with a
            // null listener, so no JavaScript callback hears about it, and a denial does nothing.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                ccpBridge.connect(null);
            }
        } else if (requestCode == MANUAL_CAMERA_REQUEST_PERMISSION_CODE) {
            // Re-runs the check to answer the stored caller with success or an error code, then
            // clears it so a later result cannot reach the same caller.
            checkCameraPermission(manualRequestPermissionCallbackId);
            manualRequestPermissionCallbackId = null;
        } else {
            // Any other request code is passed to the Cordova base class unchanged.
            super.onRequestPermissionResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void pluginInitialize() {
        super.pluginInitialize();
        // The bridge is built with both listeners before its lifecycle callbacks are registered,
        // since the callbacks object belongs to the bridge instance.
        ccpBridge = new CCPBridge(this.cordova.getActivity(), readerDeviceBridgeListener, permissionBridgeListener);
        this.cordova.getActivity().getApplication().registerActivityLifecycleCallbacks(ccpBridge.lifecycleCallbacks);
    }

    @Override
    public void onDestroy() {
        Activity activity = this.cordova.getActivity();
        if (activity != null) {
            // Unregistering must happen before the bridge is set to null, because the callbacks
            // object is read from it; with no activity this step is skipped.
            activity.getApplication().unregisterActivityLifecycleCallbacks(ccpBridge.lifecycleCallbacks);
        }

        ccpBridge = null;

        // Clearing the channels makes any late listener event hit the null checks and be dropped.
        didReceiveReadResultFromReaderCallbackID = null;
        availabilityDidChangeOfReaderCallbackID = null;
        connectionStateDidChangeOfReaderCallbackID = null;
        scanningStateChangedCallbackId = null;

        super.onDestroy();

    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Arguments are read by position, and a missing or mistyped argument throws JSONException
        // out to Cordova. Returning false marks the action as unknown. Setter actions that take no
        // callback, such as setCameraMode, never answer their CallbackContext.
        switch (action) {
        case "setPreviewOptions":
            setPreviewOptions(args.getInt(0));
            return true;
        case "setPreviewOverlayMode":
            setPreviewOverlayMode(args.getInt(0));
            return true;
        case "setCameraMode":
            setCameraMode(args.getInt(0));
            return true;
        case "setPreviewContainerPositionAndSize":
            setPreviewContainerPositionAndSize(args.getInt(0), args.getInt(1), args.getInt(2), args.getInt(3));
            return true;
        case "setPreviewContainerFullScreen":
            setPreviewContainerFullScreen(callbackContext);
            return true;
        case "setStopScannerOnRotate":
            setStopScannerOnRotate(args.getBoolean(0));
            return true;
        case "registerSDK":
            registerSDK(args.getString(0));
            return true;
        case "connect":
            connect(callbackContext);
            return true;
        case "disconnect":
            disconnect(callbackContext);
            return true;
        case "startScanning":
            startScanning(callbackContext);
            return true;
        case "stopScanning":
            stopScanning(callbackContext);
            return true;
        case "showToast":
            showToast(args.getString(0));
            return true;
        case "hideToast":
            hideToast();
            return true;
        case "checkCameraPermission":
            checkCameraPermission(callbackContext);
            return true;
        case "requestCameraPermission":
            requestCameraPermission(callbackContext);
            return true;
        case "scanImageFromUri":
            scanImage(callbackContext, ImageSourceType.URI, args.getString(0));
            return true;
        case "scanImageFromBase64":
            scanImage(callbackContext, ImageSourceType.BASE64, args.getString(0));
            return true;
        case "setLightsOn":
            setLightsOn(callbackContext, args.getBoolean(0));
            return true;
        case "isLightsOn":
            isLightsOn(callbackContext);
            return true;
        case "enableImage":
            enableImage(callbackContext, args.getBoolean(0));
            return true;
        case "enableImageGraphics":
            enableImageGraphics(callbackContext, args.getBoolean(0));
            return true;
        case "disableCameraFlag":
            editCameraFlag(callbackContext, args.getInt(0), args.getInt(1), false);
            return true;
        case "enableCameraFlag":
            editCameraFlag(callbackContext, args.getInt(0), args.getInt(1), true);
            return true;
        case "setCameraDuplicatesTimeout":
            setCameraDuplicatesTimeout(callbackContext, args.getInt(0));
            return true;
        case "setCameraParam":
            setCameraParam(callbackContext, args.getInt(0), args.getInt(1), args.getInt(2));
            return true;
        case "setActiveStartScanningCallback":
            // These four actions only store the context for the listener's later events; nothing
            // is sent now, so JavaScript hears nothing until an event occurs.
            scanningStateChangedCallbackId = callbackContext;
            return true;
        case "didReceiveReadResultFromReaderCallback":
            didReceiveReadResultFromReaderCallbackID = callbackContext;
            return true;
        case "availabilityDidChangeOfReaderCallback":
            availabilityDidChangeOfReaderCallbackID = callbackContext;
            return true;
        case "connectionStateDidChangeOfReaderCallback":
            connectionStateDidChangeOfReaderCallbackID = callbackContext;
            return true;
        case "setPairedBluetoothDevice":
            setPairedBluetoothDevice(args.getString(0));
            return true;
        case "getAvailability":
            getAvailability(callbackContext);
            return true;
        case "getConnectionState":
            getConnectionState(callbackContext);
            return true;
        case "beep":
            beep(callbackContext);
            return true;
        case "getDeviceBatteryLevel":
            getDeviceBatteryLevel(callbackContext);
            return true;
        case "getSdkVersion":
            getSdkVersion(callbackContext);
            return true;
        case "resetConfig":
            resetConfig(callbackContext);
            return true;
        case "setCameraExposureCompensation":
            setCameraExposureCompensation(callbackContext, args.getDouble(0));
            return true;
        case "getCameraExposureCompensationRange":
            getCameraExposureCompensationRange(callbackContext);
            return true;
        case "loadScanner":
            loadScanner(callbackContext, args.getInt(0));
            return true;
        case "isSymbologyEnabled":
            isSymbologyEnabled(callbackContext, args.getInt(0));
            return true;
        case "setSymbologyEnabled":
            setSymbologyEnabled(callbackContext, args.getInt(0), args.getBoolean(1));
            return true;
        case "setParser":
            setParser(callbackContext, args.getInt(0));
            return true;
        case "setReadStringEncoding":
            setReadStringEncoding(callbackContext, args.getInt(0));
            return true;
        case "loadCameraConfig":
            loadCameraConfig(callbackContext);
            return true;
        case "sendCommand":
            sendCommand(callbackContext, args.getString(0));
            return true;
        default:
            return false;
        }
    }

    /**
     * Creates an APIResponseListener that can send success and error results
     * via the specified callback context.
     */
    private APIResponseListener createResponseListener(CallbackContext callbackContext) {
        // Each call gets a fresh listener bound to its own context, and the results are sent
        // without keepCallback, so each JavaScript call is answered once.
        return new APIResponseListener() {

            @Override
            public void successWithObject(Object obj) {
                // Picks the PluginResult overload by runtime type; null gives an empty OK, and any
                // unlisted type, such as a Double 2.5, is sent as its toString text "2.5".
                PluginResult result;
                if (obj == null) {
                    result = new PluginResult(PluginResult.Status.OK);
                } else if (obj instanceof Integer) {
                    result = new PluginResult(PluginResult.Status.OK, ((Integer)obj).intValue());
                } else if (obj instanceof Boolean) {
                    result = new PluginResult(PluginResult.Status.OK, ((Boolean)obj).booleanValue());
                } else if (obj instanceof Float) {
                    result = new PluginResult(PluginResult.Status.OK, ((Float)obj).floatValue());
                } else if (obj instanceof JSONArray) {
                    result = new PluginResult(PluginResult.Status.OK, (JSONArray)obj);
                } else if (obj instanceof JSONObject) {
                    result = new PluginResult(PluginResult.Status.OK, (JSONObject)obj);
                } else {
                    result = new PluginResult(PluginResult.Status.OK, obj.toString());
                }

                callbackContext.sendPluginResult(result);
            }

            @Override
            public void error(String errorCode, String errorMessage) {
                // Errors reach JavaScript as an object with errorCode and errorMessage; if
                // building it fails, the exception is only logged and a partly filled object is
                // sent.
                JSONObject errorObject = new JSONObject();
                try {
                    errorObject.put("errorCode", errorCode);
                    errorObject.put("errorMessage", errorMessage);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callbackContext.error(errorObject);
            }
        };
    }

    private void loadScanner(CallbackContext callbackContext, int scannerType) {
        // The wrappers from here on hand the bridge a listener for the caller's context along with
        // the arguments, and leave the reply to the bridge.
        this.ccpBridge.loadScanner(createResponseListener(callbackContext), scannerType);
    }

    private void connect(CallbackContext callbackContext) {
        this.ccpBridge.connect(createResponseListener(callbackContext));
    }

    private void disconnect(CallbackContext callbackContext) {
        this.ccpBridge.disconnect(createResponseListener(callbackContext));
    }

    private void startScanning(CallbackContext callbackContext) {
        this.ccpBridge.startScanning(createResponseListener(callbackContext));
    }

    private void stopScanning(CallbackContext callbackContext) {
        this.ccpBridge.stopScanning(createResponseListener(callbackContext));
    }

    private void setSymbologyEnabled(CallbackContext callbackContext, int symbology, boolean enable) {
        this.ccpBridge.setSymbologyEnabled(createResponseListener(callbackContext), symbology, enable);
    }

    private void isSymbologyEnabled(CallbackContext callbackContext, int symbology) {
        this.ccpBridge.isSymbologyEnabled(createResponseListener(callbackContext), symbology);
    }

    /**
     * The bridge receives no listener here, so the JavaScript caller is never answered for this
     * setter or the other setters of this form.
     */
    private void setCameraMode(int cameraMode) {
        this.ccpBridge.setCameraMode(cameraMode);
    }

    private void setPreviewOptions(int previewOptions) {
        this.ccpBridge.setPreviewOptions(previewOptions);
    }

    private void setPreviewOverlayMode(int previewOverlayMode) {
        this.ccpBridge.setPreviewOverlayMode(previewOverlayMode);
    }

    private void setPreviewContainerPositionAndSize(int x, int y, int width, int height) {
        this.ccpBridge.setPreviewContainerPositionAndSize(x, y, width, height);
    }

    private void setLightsOn(CallbackContext callbackContext, boolean on) {
        this.ccpBridge.setLightsOn(createResponseListener(callbackContext), on);
    }

    private void isLightsOn(CallbackContext callbackContext) {
        this.ccpBridge.isLightsOn(createResponseListener(callbackContext));
    }

    private void enableImage(CallbackContext callbackContext, boolean enableImage) {
        this.ccpBridge.enableImage(createResponseListener(callbackContext), enableImage);
    }

    private void enableImageGraphics(CallbackContext callbackContext, boolean enableImgGraphics) {
        this.ccpBridge.enableImageGraphics(createResponseListener(callbackContext), enableImgGraphics);
    }

    private void sendCommand(CallbackContext callbackContext, String command) {
        this.ccpBridge.sendCommand(createResponseListener(callbackContext), command);
    }

    private void resetConfig(CallbackContext callbackContext) {
        this.ccpBridge.resetConfig(createResponseListener(callbackContext));
    }

    /**
     * Passes the code straight through; like the other callback-free actions, the JavaScript
     * caller gets no reply.
     */
    private void registerSDK(String registrationCode) {
        this.ccpBridge.registerSDK(registrationCode);
    }

    private void getAvailability(CallbackContext callbackContext) {
        this.ccpBridge.getAvailability(createResponseListener(callbackContext));
    }

    private void getConnectionState(CallbackContext callbackContext) {
        this.ccpBridge.getConnectionState(createResponseListener(callbackContext));
    }

    private void beep(CallbackContext callbackContext) {
        this.ccpBridge.beep(createResponseListener(callbackContext));
    }

    private void getDeviceBatteryLevel(CallbackContext callbackContext) {
        this.ccpBridge.getDeviceBatteryLevel(createResponseListener(callbackContext));
    }

    private void getSdkVersion(CallbackContext callbackContext) {
        this.ccpBridge.getSdkVersion(createResponseListener(callbackContext));
    }

    private void setPreviewContainerFullScreen(CallbackContext callbackContext) {
        this.ccpBridge.setPreviewContainerFullScreen(createResponseListener(callbackContext));
    }

    private void setStopScannerOnRotate(boolean stopScannerOnRotate) {
        this.ccpBridge.setStopScannerOnRotate(stopScannerOnRotate);
    }

    private void scanImage(CallbackContext callbackContext, ImageSourceType sourceType, String source) {
        this.ccpBridge.scanImage(createResponseListener(callbackContext), sourceType, source);
    }

    private void editCameraFlag(CallbackContext callbackContext, int flagId, int selection, boolean enable) {
        this.ccpBridge.editCameraFlag(createResponseListener(callbackContext), flagId, selection, enable);
    }

    private void setCameraParam(CallbackContext callbackContext, int isoCode, int value1, int value2) {
        // JavaScript sends isoCode first, but the bridge takes it last, so the order is swapped
        // here.
        this.ccpBridge.setCameraParam(createResponseListener(callbackContext), value1, value2, isoCode);
    }

    private void setParser(CallbackContext callbackContext, int parserId) {
        this.ccpBridge.setParser(createResponseListener(callbackContext), parserId);
    }

    private void setReadStringEncoding(CallbackContext callbackContext, int encoding) {
        this.ccpBridge.setReadStringEncoding(createResponseListener(callbackContext), encoding);
    }

    private void getCameraExposureCompensationRange(CallbackContext callbackContext) {
        this.ccpBridge.getCameraExposureCompensationRange(createResponseListener(callbackContext));
    }

    private void setCameraExposureCompensation(CallbackContext callbackContext, double evDropPercent) {
        // JSON numbers arrive as double and are narrowed to float for the bridge.
        this.ccpBridge.setCameraExposureCompensation(createResponseListener(callbackContext), (float)evDropPercent);
    }

    private void loadCameraConfig(CallbackContext callbackContext) {
        this.ccpBridge.loadCameraConfig(createResponseListener(callbackContext));
    }

    private void setPairedBluetoothDevice(String deviceMacAddress) {
        // The string is passed through unchecked as the paired device's MAC address.
        this.ccpBridge.setPairedBTDeviceMacAddress(deviceMacAddress);
    }

    private void showToast(String toastMessage) {
        this.ccpBridge.showToast(toastMessage);
    }

    private void hideToast() {
        // hideToast passes true, the only argument this plugin ever uses for that call.
        this.ccpBridge.hideToast(true);
    }

    private void setCameraDuplicatesTimeout(CallbackContext callbackContext, int seconds) {
        // Seconds are turned into milliseconds inside a reader command string, e.g. 3 gives "SET
        // DECODER.REREAD-TIME 3000", and the reply comes through sendCommand's listener.
        this.ccpBridge.sendCommand(createResponseListener(callbackContext), "SET DECODER.REREAD-TIME " + (seconds * 1000));
    }

    private void checkCameraPermission(CallbackContext callbackContext) {
        // Below API 23, or once the camera permission is held, the result is plain success.
        // Otherwise the rationale flag picks error 1 or error 0, and if reading it throws, the
        // exception message is sent as the error instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !cordova.hasPermission(Manifest.permission.CAMERA)) {
            try {
                Activity activity = this.cordova.getActivity();
                // With no activity the flag is false, which leads to error code 0.
                boolean permissionRequested = activity != null && activity.shouldShowRequestPermissionRationale(Manifest.permission.CAMERA);

                // 1: permission was denied before, 0: permission was not requested yet
                if (permissionRequested) {
                    callbackContext.error(1);
                } else {
                    callbackContext.error(0);
                }

            } catch (Exception e) {
                callbackContext.error(e.getMessage());
            }

        } else {
            callbackContext.success();
        }
    }

    private void requestCameraPermission(CallbackContext callbackContext) {
        // The caller is stored before the request goes out, so onRequestPermissionResult can
        // answer it under MANUAL_CAMERA_REQUEST_PERMISSION_CODE; if the permission is already
        // held, the caller gets success at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !cordova.hasPermission(Manifest.permission.CAMERA)) {
            try {
                this.manualRequestPermissionCallbackId = callbackContext;
                this.cordova.requestPermission(this, MANUAL_CAMERA_REQUEST_PERMISSION_CODE, Manifest.permission.CAMERA);
            } catch (Exception e) {
                callbackContext.error(e.getMessage());
            }

        } else {
            callbackContext.success();
        }
    }

}
