/*
 * Drives ScannerBridge through Cordova's PluginManager, with a fresh CordovaHost for each test,
 * and checks both the direct answer to each call and the events that arrive on the four callbacks
 * that stay open. Each assertion reads a result's status and its message, the JSON text Cordova
 * would hand to JavaScript, so strings compare quoted and numbers and booleans bare. Camera tests
 * grant the permission in advance through Robolectric, while the permission tests answer the
 * request through CordovaHost.
 */
package com.solvilio.cmb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.BatteryManager;
import android.util.Base64;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.apache.cordova.PluginResult.Status;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScannerBridgeTest {
    /**
     * Symbologies travel as BarcodeFormat ordinals both in arguments and in read results, so tests
     * pass and compare this number.
     */
    private static final int QR = BarcodeFormat.QR_CODE.ordinal();
    /** The message of an OK result without a payload. */
    private static final String NO_PAYLOAD = "\"OK\"";

    private CordovaHost host;

    @Before
    public void setUp() throws Exception {
        host = new CordovaHost();
    }

    /**
     * Later assertions look events up by the ids scan, read, avail and conn; an event sent before
     * its callback exists is lost.
     */
    private void registerEvents() {
        host.exec("setActiveStartScanningCallback", "scan", "[]");
        host.exec("didReceiveReadResultFromReaderCallback", "read", "[]");
        host.exec("availabilityDidChangeOfReaderCallback", "avail", "[]");
        host.exec("connectionStateDidChangeOfReaderCallback", "conn", "[]");
    }

    /**
     * Grants CAMERA before loading scanner type 1, the camera, so that connect succeeds at once
     * without waiting for a permission answer.
     */
    private void connectCamera() {
        registerEvents();
        shadowOf(host.activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        host.exec("loadScanner", "load", "[1]");
        host.exec("connect", "connect", "[]");
    }

    private void assertOk(String callbackId, String message) {
        assertEquals(Status.OK, host.last(callbackId).status);
        assertEquals(message, host.last(callbackId).message);
    }

    /**
     * Error messages are JSON objects holding errorCode and errorMessage; only the code is
     * compared exactly.
     */
    private void assertError(String callbackId, String errorCode) throws Exception {
        assertEquals(Status.ERROR, host.last(callbackId).status);
        JSONObject error = new JSONObject(host.last(callbackId).message);
        assertEquals(errorCode, error.getString("errorCode"));
        assertTrue(error.getString("errorMessage").length() > 0);
    }

    /**
     * Draws each QR module of a 120 by 120 matrix as a black or white pixel and returns the PNG as
     * base64. NO_WRAP keeps the text free of line breaks, so it can sit inside a JSON argument
     * array.
     */
    private static String qrPngBase64(String text) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 120, 120);
        Bitmap bitmap = Bitmap.createBitmap(matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888);
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                bitmap.setPixel(x, y, matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        return Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
    }

    private JSONObject lastRead() throws Exception {
        // The first entry of readResults in the newest message sent to read.
        return new JSONObject(host.last("read").message).getJSONArray("readResults").getJSONObject(0);
    }

    @Test
    public void startAndStop_pluginFromPluginXmlDropsEventsAfterDestroy() {
        // Proves that plugin.xml maps the ScannerBridge service to this class.
        assertTrue(host.pluginManager.getPlugin("ScannerBridge") instanceof ScannerBridge);
        connectCamera();
        host.exec("startScanning", "start", "[]");
        // Reads the private list in Android's Application class to count the lifecycle callbacks
        // registered now.
        List<?> lifecycleCallbacks = ReflectionHelpers.getField(host.activity.getApplication(), "mActivityLifecycleCallbacks");
        int registered = lifecycleCallbacks.size();
        int before = host.sent.size();
        host.pluginManager.onDestroy();
        // Destroying the plug-ins must remove exactly one lifecycle callback.
        assertEquals(registered - 1, lifecycleCallbacks.size());
        // Pauses a different activity of the same application; application-level callbacks see
        // every activity, so any event the pause caused would add to sent.
        Robolectric.buildActivity(Activity.class).setup().pause();
        assertEquals(before, host.sent.size());
    }

    @Test
    public void loadAndConnect_bluetoothReaderNeedsPairingFirst() throws Exception {
        registerEvents();
        // Type 0 is the Bluetooth reader, which reports 2, unavailable, until a device is paired.
        host.exec("loadScanner", "load", "[0]");
        host.exec("getAvailability", "a1", "[]");
        assertOk("a1", "2");
        host.exec("setPairedBluetoothDevice", "pair", "[\"00:11:22:33:44:55\"]");
        // Pairing answers no callback; its only visible effect is the availability event moving
        // from 2 to 1.
        assertNull(host.last("pair"));
        assertEquals(Arrays.asList("2", "1"), host.messages("avail"));
        host.exec("connect", "c2", "[]");
        assertOk("c2", NO_PAYLOAD);
        host.exec("getConnectionState", "s1", "[]");
        assertOk("s1", "2");
        host.exec("getAvailability", "a2", "[]");
        assertOk("a2", "1");
        host.exec("disconnect", "d", "[]");
        assertOk("d", NO_PAYLOAD);
        // Connect and disconnect each pass through an intermediate state: 1 then 2 for connecting
        // and connected, 3 then 0 for disconnecting and disconnected.
        assertEquals(Arrays.asList("1", "2", "3", "0"), host.messages("conn"));
        // Event results keep their callback open, so later events can reuse it.
        assertTrue(host.last("conn").keepCallback);
    }

    @Test
    public void cameraPermission_bridgeRequestConnectsOnceGranted() throws Exception {
        registerEvents();
        host.exec("checkCameraPermission", "check", "[]");
        // 0 means the permission is not granted and no rationale is due.
        assertEquals("0", host.last("check").message);
        host.exec("loadScanner", "load", "[1]");
        host.exec("connect", "connect", "[]");
        // connect fails at once but leaves a permission request pending, so no connection event is
        // sent yet.
        assertError("connect", "CAMERA_PERMISSION_REQUIRED");
        assertTrue(host.messages("conn").isEmpty());
        host.answerPermission(true);
        // Granting finishes the earlier connect on its own, giving connecting then connected
        // without a second call.
        assertEquals(Arrays.asList("1", "2"), host.messages("conn"));
        host.exec("checkCameraPermission", "check2", "[]");
        assertOk("check2", NO_PAYLOAD);
    }

    @Test
    public void cameraPermission_checkAndRequestRules() throws Exception {
        // With a rationale due, the check fails with message 1 instead of 0.
        shadowOf(host.activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        host.exec("checkCameraPermission", "check", "[]");
        assertEquals(Status.ERROR, host.last("check").status);
        assertEquals("1", host.last("check").message);

        host.exec("requestCameraPermission", "req", "[]");
        // requestCameraPermission answers nothing until the request is answered; the denial then
        // gives 1, because the rationale set above is still due.
        assertNull(host.last("req"));
        host.answerPermission(false);
        assertEquals("1", host.last("req").message);
        host.exec("requestCameraPermission", "req2", "[]");
        host.answerPermission(true);
        assertOk("req2", NO_PAYLOAD);
        // Once the permission is granted, a further request answers OK at once, with no
        // answerPermission call.
        host.exec("requestCameraPermission", "req3", "[]");
        assertOk("req3", NO_PAYLOAD);
    }

    @Test
    public void scan_startStopPauseAndRotation() {
        connectCamera();
        host.exec("startScanning", "start", "[]");
        assertOk("start", NO_PAYLOAD);
        host.exec("stopScanning", "stop", "[]");
        assertOk("stop", NO_PAYLOAD);
        host.exec("startScanning", "start", "[]");
        // recreate pauses as a configuration change, and by default the scan keeps running, so no
        // false follows the second true.
        Robolectric.buildActivity(Activity.class).setup().recreate();
        assertEquals(Arrays.asList("true", "false", "true"), host.messages("scan"));
        host.exec("setStopScannerOnRotate", "rotate", "[true]");
        // After setStopScannerOnRotate(true) the same recreate stops the scan, the fourth event,
        // and a plain pause then stops the restarted scan.
        Robolectric.buildActivity(Activity.class).setup().recreate();
        host.exec("startScanning", "start", "[]");
        Robolectric.buildActivity(Activity.class).setup().pause();
        assertEquals(Arrays.asList("true", "false", "true", "false", "true", "false"), host.messages("scan"));
    }

    @Test
    public void events_droppedBeforeTheirCallbackIsRegistered() {
        shadowOf(host.activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        host.exec("loadScanner", "load", "[1]");
        host.exec("connect", "connect", "[]");
        // Registered only after connect, so the connecting and connected events are lost and only
        // the disconnect pair reaches conn.
        host.exec("connectionStateDidChangeOfReaderCallback", "conn", "[]");
        host.exec("disconnect", "d", "[]");
        assertEquals(Arrays.asList("3", "0"), host.messages("conn"));
        // Five results: load, connect, d and the two conn events; registering conn sends nothing
        // itself, and loadScanner's availability event has no callback.
        assertEquals(5, host.sent.size());
    }

    @Test
    public void scanImage_base64AndUriReachReadResultCallback() throws Exception {
        registerEvents();
        host.exec("scanImageFromBase64", "img", "[\"" + qrPngBase64("HELLO-42") + "\"]");
        assertOk("img", NO_PAYLOAD);
        JSONObject results = new JSONObject(host.last("read").message);
        assertEquals(0, results.getJSONArray("subReadResults").length());
        // The reader's results and subResults keys must come out as readResults and
        // subReadResults, with neither original key left.
        assertTrue(!results.has("results") && !results.has("subResults"));
        JSONObject read = lastRead();
        assertEquals("HELLO-42", read.getString("readString"));
        assertEquals(QR, read.getInt("symbology"));
        // goodRead is true only when a code was decoded.
        assertTrue(read.getBoolean("goodRead"));

        // A file in the cache directory gives a file URI that the activity's content resolver can
        // open.
        File file = new File(host.activity.getCacheDir(), "code.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(Base64.decode(qrPngBase64("FROM-URI"), Base64.DEFAULT));
        }
        host.exec("scanImageFromUri", "uri", "[\"" + android.net.Uri.fromFile(file) + "\"]");
        assertEquals("FROM-URI", lastRead().getString("readString"));
    }

    @Test
    public void symbologies_setAndRead() {
        host.exec("isSymbologyEnabled", "is", "[" + QR + "]");
        // Every symbology starts out enabled.
        assertOk("is", "true");
        host.exec("setSymbologyEnabled", "set", "[" + QR + ", false]");
        assertOk("set", NO_PAYLOAD);
        host.exec("isSymbologyEnabled", "is2", "[" + QR + "]");
        assertOk("is2", "false");
    }

    @Test
    public void resultImages_addImageAndGraphics() throws Exception {
        registerEvents();
        host.exec("enableImage", "i", "[true]");
        host.exec("enableImageGraphics", "g", "[true]");
        assertOk("g", NO_PAYLOAD);
        String png = qrPngBase64("PIC");
        host.exec("scanImageFromBase64", "img", "[\"" + png + "\"]");
        JSONObject read = lastRead();
        // With both flags on, the read carries the source PNG unchanged and an SVG outline of the
        // code.
        assertEquals(png, read.getString("image"));
        // The pattern needs a number pair followed by a space, so the polygon must list at least
        // two result points.
        assertTrue(read.getString("imageGraphics").matches("<svg .*<polygon points=\"[0-9.]+,[0-9.]+ .*"));
    }

    @Test
    public void lights_setAndRead() {
        connectCamera();
        host.exec("setLightsOn", "set", "[true]");
        assertOk("set", NO_PAYLOAD);
        host.exec("isLightsOn", "is", "[]");
        assertOk("is", "true");
    }

    @Test
    public void readerCommands_setGetDuplicatesTimeoutAndReset() throws Exception {
        connectCamera();
        host.exec("sendCommand", "set", "[\"SET TRIGGER.TYPE 2\"]");
        assertOk("set", NO_PAYLOAD);
        host.exec("sendCommand", "get", "[\"GET TRIGGER.TYPE\"]");
        // A GET returns the value stored by SET as a JSON string, so "2" arrives quoted.
        assertOk("get", "\"2\"");
        host.exec("setCameraDuplicatesTimeout", "dup", "[3]");
        assertOk("dup", NO_PAYLOAD);
        host.exec("sendCommand", "get2", "[\"GET DECODER.REREAD-TIME\"]");
        // The duplicates timeout is given in seconds and appears as DECODER.REREAD-TIME in
        // milliseconds: 3 gives 3000.
        assertOk("get2", "\"3000\"");
        host.exec("setLightsOn", "lights", "[true]");
        // resetConfig clears both the stored command values and the lights that were turned on
        // just before.
        host.exec("resetConfig", "reset", "[]");
        assertOk("reset", NO_PAYLOAD);
        host.exec("sendCommand", "get3", "[\"GET TRIGGER.TYPE\"]");
        assertError("get3", "NO_VALUE");
        host.exec("isLightsOn", "is", "[]");
        assertOk("is", "false");
    }

    @Test
    public void readerInfo_beepBatteryAndVersion() {
        connectCamera();
        host.exec("beep", "beep", "[]");
        assertOk("beep", NO_PAYLOAD);
        BatteryManager battery = host.activity.getSystemService(BatteryManager.class);
        // Robolectric's battery shadow supplies the capacity, and 77 comes back as a bare number.
        shadowOf(battery).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 77);
        host.exec("getDeviceBatteryLevel", "level", "[]");
        assertOk("level", "77");
        host.exec("getSdkVersion", "version", "[]");
        // The version is a JSON string that starts with three dot-separated numbers.
        assertTrue(host.last("version").message.matches("\"\\d+\\.\\d+\\.\\d+.*\""));
    }

    @Test
    public void cameraSettings_keptInLoadedConfig() throws Exception {
        // None of these settings needs a loaded reader; they are checked only through
        // loadCameraConfig.
        host.exec("setCameraMode", "m", "[2]");
        host.exec("setPreviewOptions", "p", "[4]");
        host.exec("setPreviewOverlayMode", "o", "[1]");
        host.exec("setPreviewContainerPositionAndSize", "c", "[1, 2, 3, 4]");
        host.exec("enableCameraFlag", "f1", "[1, 6]");
        // Flag 1 first enables 6 (binary 110) and then disables 2 (010), leaving 4 (100).
        host.exec("disableCameraFlag", "f2", "[1, 2]");
        // The ISO code comes first and then the two values, so code 7 stores [10,20].
        host.exec("setCameraParam", "iso", "[7, 10, 20]");
        host.exec("setCameraExposureCompensation", "ev", "[1.5]");
        assertOk("ev", NO_PAYLOAD);
        host.exec("getCameraExposureCompensationRange", "range", "[]");
        assertOk("range", "[-2,2]");
        host.exec("loadCameraConfig", "config", "[]");
        // setCameraMode sends no result at all.
        assertNull(host.last("m"));
        JSONObject config = new JSONObject(host.last("config").message);
        assertEquals(2, config.getInt("cameraMode"));
        assertEquals(4, config.getInt("previewOptions"));
        assertEquals(1, config.getInt("previewOverlayMode"));
        assertEquals("[1,2,3,4]", config.getJSONArray("previewContainer").toString());
        // Flag and parameter ids become string keys in the config JSON.
        assertEquals(4, config.getJSONObject("cameraFlags").getInt("1"));
        assertEquals("[10,20]", config.getJSONObject("cameraParams").getJSONArray("7").toString());
        assertEquals(1.5, config.getDouble("exposureCompensation"), 0);

        host.exec("setPreviewContainerFullScreen", "full", "[]");
        assertOk("full", NO_PAYLOAD);
        host.exec("loadCameraConfig", "config2", "[]");
        android.util.DisplayMetrics metrics = host.activity.getResources().getDisplayMetrics();
        // Full screen is the origin 0,0 with the display's width and height in pixels.
        assertEquals("[0,0," + metrics.widthPixels + "," + metrics.heightPixels + "]",
                new JSONObject(host.last("config2").message).getJSONArray("previewContainer").toString());
    }

    @Test
    public void decoderOptions_parserEncodingAndRegistration() throws Exception {
        host.exec("setParser", "parser", "[3]");
        assertOk("parser", NO_PAYLOAD);
        host.exec("setReadStringEncoding", "enc", "[1]");
        assertOk("enc", NO_PAYLOAD);
        host.exec("registerSDK", "reg", "[\"KEY\"]");
        // registerSDK answers nothing, unlike setParser and setReadStringEncoding.
        assertNull(host.last("reg"));
        host.exec("loadCameraConfig", "config", "[]");
        JSONObject config = new JSONObject(host.last("config").message);
        assertEquals(3, config.getInt("parser"));
        assertEquals(1, config.getInt("readStringEncoding"));
    }

    @Test
    public void toasts_showAndHide() {
        host.exec("showToast", "show", "[\"Scan a code\"]");
        assertEquals("Scan a code", ShadowToast.getTextOfLatestToast());
        Toast toast = ShadowToast.getLatestToast();
        host.exec("hideToast", "hide", "[]");
        // hideToast cancels the very toast that showToast made.
        assertTrue(shadowOf(toast).isCancelled());
    }

    @Test
    public void errors_unknownActionMissingArgumentAndBridgeError() throws Exception {
        host.exec("fly", "fly", "[]");
        // An unknown action gives Cordova's INVALID_ACTION.
        assertEquals(Status.INVALID_ACTION, host.last("fly").status);
        host.exec("loadScanner", "noArg", "[]");
        // A missing argument gives JSON_EXCEPTION, Cordova's status when execute throws a
        // JSONException.
        assertEquals(Status.JSON_EXCEPTION, host.last("noArg").status);
        host.exec("connect", "noReader", "[]");
        assertError("noReader", "NO_READER");
        // The error object holds exactly two keys, errorCode and errorMessage.
        assertEquals(2, new JSONObject(host.last("noReader").message).length());
    }
}
