// Stand-in for the maker's cross-platform scanner library and the reader device it drives, which
// cannot be had; written from ScannerBridge's calls. See README.md.
package com.solvilio.cmbcrossplatform;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.solvilio.cmbcrossplatform.enums.ImageSourceType;
import com.solvilio.cmbcrossplatform.interfaces.APIResponseListener;
import com.solvilio.cmbcrossplatform.interfaces.PermissionBridgeListener;
import com.solvilio.cmbcrossplatform.interfaces.ReaderDeviceBridgeListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Holds the reader's state, answers each call from it and pushes the reader's events to the
 * ReaderDeviceBridgeListener. A listener may be null; its answer is then dropped.
 */
public class CCPBridge {
    private static final int SCANNER_TYPE_BLUETOOTH = 0;
    private static final int SCANNER_TYPE_CAMERA = 1;
    private static final int NO_SCANNER = -1;

    private static final int CONNECTION_DISCONNECTED = 0;
    private static final int CONNECTION_CONNECTING = 1;
    private static final int CONNECTION_CONNECTED = 2;
    private static final int CONNECTION_DISCONNECTING = 3;

    private static final int AVAILABILITY_UNKNOWN = 0;
    private static final int AVAILABILITY_AVAILABLE = 1;
    private static final int AVAILABILITY_UNAVAILABLE = 2;

    private static final int CAMERA_PERMISSION_REQUEST_CODE = 234;

    private static final float EXPOSURE_COMPENSATION_MIN = -2f;
    private static final float EXPOSURE_COMPENSATION_MAX = 2f;

    private static final String SDK_VERSION = "1.0.0-standin";

    private final Activity activity;
    private final ReaderDeviceBridgeListener readerListener;
    private final PermissionBridgeListener permissionListener;

    private int scannerType = NO_SCANNER;
    private int connectionState = CONNECTION_DISCONNECTED;
    private boolean scanning;
    private boolean stopScannerOnRotate;
    private String pairedMacAddress;
    private String registrationKey;
    private Toast toast;

    // Reader configuration; resetConfig puts all of it back.
    private final boolean[] symbologies = new boolean[BarcodeFormat.values().length];
    private final Map<String, String> commandValues = new HashMap<>();
    private boolean lightsOn;
    private boolean imageEnabled;
    private boolean imageGraphicsEnabled;
    private int cameraMode;
    private int previewOptions;
    private int previewOverlayMode;
    private final int[] previewContainer = new int[4];
    private final Map<Integer, Integer> cameraFlags = new TreeMap<>();
    private final Map<Integer, int[]> cameraParams = new TreeMap<>();
    private float exposureCompensation;
    private int parser;
    private int readStringEncoding;

    public final Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityPaused(Activity pausedActivity) {
            // A rotation keeps the scan running unless setStopScannerOnRotate(true) was called.
            if (stopScannerOnRotate || !pausedActivity.isChangingConfigurations()) {
                stopScan();
            }
        }

        @Override
        public void onActivityCreated(Activity a, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity a) {
        }

        @Override
        public void onActivityResumed(Activity a) {
        }

        @Override
        public void onActivityStopped(Activity a) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity a, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity a) {
        }
    };

    public CCPBridge(Activity activity, ReaderDeviceBridgeListener readerListener, PermissionBridgeListener permissionListener) {
        this.activity = activity;
        this.readerListener = readerListener;
        this.permissionListener = permissionListener;
        resetReaderConfig();
    }

    private static void success(APIResponseListener listener, Object value) {
        if (listener != null) {
            listener.successWithObject(value);
        }
    }

    private static void fail(APIResponseListener listener, String code, String message) {
        if (listener != null) {
            listener.error(code, message);
        }
    }

    /** Answers NOT_CONNECTED and returns false unless a reader is connected. */
    private boolean requireConnection(APIResponseListener listener) {
        if (connectionState != CONNECTION_CONNECTED) {
            fail(listener, "NOT_CONNECTED", "No reader is connected");
            return false;
        }
        return true;
    }

    private int availability() {
        if (scannerType == NO_SCANNER) {
            return AVAILABILITY_UNKNOWN;
        }
        if (scannerType == SCANNER_TYPE_BLUETOOTH && pairedMacAddress == null) {
            return AVAILABILITY_UNAVAILABLE;
        }
        return AVAILABILITY_AVAILABLE;
    }

    private void setConnectionState(int state) {
        connectionState = state;
        readerListener.connectionStateChanged(state);
    }

    /** Stops a running scan and tells the listener; does nothing when no scan runs. */
    private void stopScan() {
        if (scanning) {
            scanning = false;
            readerListener.scanningStateChanged(false);
        }
    }

    private void resetReaderConfig() {
        Arrays.fill(symbologies, true);
        commandValues.clear();
        lightsOn = false;
        imageEnabled = false;
        imageGraphicsEnabled = false;
        cameraMode = 0;
        previewOptions = 0;
        previewOverlayMode = 0;
        Arrays.fill(previewContainer, 0);
        cameraFlags.clear();
        cameraParams.clear();
        exposureCompensation = 0f;
        parser = 0;
        readStringEncoding = 0;
    }

    // Readers and connection

    public void loadScanner(APIResponseListener listener, int type) {
        if (type != SCANNER_TYPE_BLUETOOTH && type != SCANNER_TYPE_CAMERA) {
            fail(listener, "INVALID_SCANNER_TYPE", "No scanner type " + type);
            return;
        }
        disconnect(null);
        scannerType = type;
        readerListener.availabilityChanged(availability());
        success(listener, null);
    }

    public void setPairedBTDeviceMacAddress(String macAddress) {
        boolean wasAvailable = availability() == AVAILABILITY_AVAILABLE;
        pairedMacAddress = macAddress;
        if (!wasAvailable && availability() == AVAILABILITY_AVAILABLE) {
            readerListener.availabilityChanged(AVAILABILITY_AVAILABLE);
        }
    }

    public void connect(APIResponseListener listener) {
        if (scannerType == NO_SCANNER) {
            fail(listener, "NO_READER", "No reader is loaded");
            return;
        }
        if (availability() != AVAILABILITY_AVAILABLE) {
            fail(listener, "READER_UNAVAILABLE", "The reader is not available");
            return;
        }
        if (scannerType == SCANNER_TYPE_CAMERA
                && activity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            permissionListener.requestPermissions(new String[] { Manifest.permission.CAMERA }, CAMERA_PERMISSION_REQUEST_CODE);
            fail(listener, "CAMERA_PERMISSION_REQUIRED", "The camera permission was requested");
            return;
        }
        if (connectionState != CONNECTION_CONNECTED) {
            setConnectionState(CONNECTION_CONNECTING);
            setConnectionState(CONNECTION_CONNECTED);
        }
        success(listener, null);
    }

    public void disconnect(APIResponseListener listener) {
        stopScan();
        if (connectionState != CONNECTION_DISCONNECTED) {
            setConnectionState(CONNECTION_DISCONNECTING);
            setConnectionState(CONNECTION_DISCONNECTED);
        }
        success(listener, null);
    }

    public void getConnectionState(APIResponseListener listener) {
        success(listener, connectionState);
    }

    public void getAvailability(APIResponseListener listener) {
        success(listener, availability());
    }

    // Scanning

    public void startScanning(APIResponseListener listener) {
        if (requireConnection(listener)) {
            scanning = true;
            readerListener.scanningStateChanged(true);
            success(listener, null);
        }
    }

    public void stopScanning(APIResponseListener listener) {
        stopScan();
        success(listener, null);
    }

    public void setStopScannerOnRotate(boolean stopScannerOnRotate) {
        this.stopScannerOnRotate = stopScannerOnRotate;
    }

    public void scanImage(APIResponseListener listener, ImageSourceType sourceType, String source) {
        byte[] imageBytes;
        try {
            if (sourceType == ImageSourceType.BASE64) {
                imageBytes = Base64.decode(source, Base64.DEFAULT);
            } else {
                try (InputStream in = activity.getContentResolver().openInputStream(Uri.parse(source))) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    for (int n; in != null && (n = in.read(buffer)) != -1;) {
                        out.write(buffer, 0, n);
                    }
                    imageBytes = out.toByteArray();
                }
            }
        } catch (IOException | RuntimeException e) {
            fail(listener, "INVALID_IMAGE", "The image could not be read: " + e.getMessage());
            return;
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
        if (bitmap == null) {
            fail(listener, "INVALID_IMAGE", "The source is no readable image");
            return;
        }
        try {
            JSONObject read = new JSONObject();
            Result decoded = decode(bitmap);
            if (decoded != null) {
                read.put("readString", decoded.getText());
                read.put("symbology", decoded.getBarcodeFormat().ordinal());
            }
            read.put("goodRead", decoded != null);
            if (imageEnabled) {
                read.put("image", Base64.encodeToString(imageBytes, Base64.NO_WRAP));
            }
            if (imageGraphicsEnabled) {
                read.put("imageGraphics", svgOutline(bitmap, decoded));
            }
            JSONObject results = new JSONObject();
            results.put("results", new JSONArray().put(read));
            results.put("subResults", new JSONArray());
            readerListener.readResultReceived(results);
            success(listener, null);
        } catch (JSONException e) {
            fail(listener, "JSON_ERROR", e.getMessage());
        }
    }

    /** The code in the bitmap among the enabled symbologies, or null when none is found. */
    private Result decode(Bitmap bitmap) {
        List<BarcodeFormat> formats = new ArrayList<>();
        for (BarcodeFormat format : BarcodeFormat.values()) {
            if (symbologies[format.ordinal()]) {
                formats.add(format);
            }
        }
        // ZXing reads every format when given none, so no enabled symbology reads nothing here.
        if (formats.isEmpty()) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        try {
            return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))), hints);
        } catch (NotFoundException e) {
            return null;
        }
    }

    private static String svgOutline(Bitmap bitmap, Result decoded) {
        StringBuilder points = new StringBuilder();
        if (decoded != null && decoded.getResultPoints() != null) {
            for (ResultPoint point : decoded.getResultPoints()) {
                if (points.length() > 0) {
                    points.append(' ');
                }
                points.append(point.getX()).append(',').append(point.getY());
            }
        }
        return "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"" + bitmap.getWidth() + "\" height=\"" + bitmap.getHeight()
                + "\"><polygon points=\"" + points + "\" fill=\"none\" stroke=\"#00c000\" stroke-width=\"3\"/></svg>";
    }

    // Symbologies, lights and result images

    /** Answers INVALID_SYMBOLOGY and returns false unless symbology is a BarcodeFormat ordinal. */
    private boolean requireSymbology(APIResponseListener listener, int symbology) {
        if (symbology < 0 || symbology >= symbologies.length) {
            fail(listener, "INVALID_SYMBOLOGY", "No symbology " + symbology);
            return false;
        }
        return true;
    }

    public void setSymbologyEnabled(APIResponseListener listener, int symbology, boolean enable) {
        if (requireSymbology(listener, symbology)) {
            symbologies[symbology] = enable;
            success(listener, null);
        }
    }

    public void isSymbologyEnabled(APIResponseListener listener, int symbology) {
        if (requireSymbology(listener, symbology)) {
            success(listener, symbologies[symbology]);
        }
    }

    public void setLightsOn(APIResponseListener listener, boolean on) {
        if (requireConnection(listener)) {
            lightsOn = on;
            success(listener, null);
        }
    }

    public void isLightsOn(APIResponseListener listener) {
        if (requireConnection(listener)) {
            success(listener, lightsOn);
        }
    }

    public void enableImage(APIResponseListener listener, boolean enable) {
        imageEnabled = enable;
        success(listener, null);
    }

    public void enableImageGraphics(APIResponseListener listener, boolean enable) {
        imageGraphicsEnabled = enable;
        success(listener, null);
    }

    // Reader commands and information

    public void sendCommand(APIResponseListener listener, String command) {
        if (!requireConnection(listener)) {
            return;
        }
        String[] words = command.trim().split("\\s+", 3);
        if (words.length == 3 && words[0].equals("SET")) {
            commandValues.put(words[1], words[2]);
            success(listener, null);
        } else if (words.length == 2 && words[0].equals("GET")) {
            String value = commandValues.get(words[1]);
            if (value == null) {
                fail(listener, "NO_VALUE", "Nothing is set for " + words[1]);
            } else {
                success(listener, value);
            }
        } else {
            fail(listener, "INVALID_COMMAND", "Unknown command: " + command);
        }
    }

    public void resetConfig(APIResponseListener listener) {
        if (requireConnection(listener)) {
            resetReaderConfig();
            success(listener, null);
        }
    }

    public void beep(APIResponseListener listener) {
        if (requireConnection(listener)) {
            success(listener, null);
        }
    }

    public void getDeviceBatteryLevel(APIResponseListener listener) {
        if (!requireConnection(listener)) {
            return;
        }
        BatteryManager batteryManager = activity.getSystemService(BatteryManager.class);
        int level = batteryManager == null ? Integer.MIN_VALUE : batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
        if (level == Integer.MIN_VALUE) {
            fail(listener, "NO_BATTERY_LEVEL", "The battery level is not known");
        } else {
            success(listener, level);
        }
    }

    public void getSdkVersion(APIResponseListener listener) {
        success(listener, SDK_VERSION);
    }

    public void registerSDK(String key) {
        registrationKey = key;
    }

    // Camera and preview settings

    public void setCameraMode(int cameraMode) {
        this.cameraMode = cameraMode;
    }

    public void setPreviewOptions(int previewOptions) {
        this.previewOptions = previewOptions;
    }

    public void setPreviewOverlayMode(int previewOverlayMode) {
        this.previewOverlayMode = previewOverlayMode;
    }

    public void setPreviewContainerPositionAndSize(int x, int y, int width, int height) {
        previewContainer[0] = x;
        previewContainer[1] = y;
        previewContainer[2] = width;
        previewContainer[3] = height;
    }

    public void setPreviewContainerFullScreen(APIResponseListener listener) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        setPreviewContainerPositionAndSize(0, 0, metrics.widthPixels, metrics.heightPixels);
        success(listener, null);
    }

    public void editCameraFlag(APIResponseListener listener, int flagId, int selection, boolean enable) {
        int mask = cameraFlags.getOrDefault(flagId, 0);
        cameraFlags.put(flagId, enable ? mask | selection : mask & ~selection);
        success(listener, null);
    }

    public void setCameraParam(APIResponseListener listener, int value1, int value2, int isoCode) {
        cameraParams.put(isoCode, new int[] { value1, value2 });
        success(listener, null);
    }

    public void getCameraExposureCompensationRange(APIResponseListener listener) {
        try {
            success(listener, new JSONArray().put(EXPOSURE_COMPENSATION_MIN).put(EXPOSURE_COMPENSATION_MAX));
        } catch (JSONException e) {
            fail(listener, "JSON_ERROR", e.getMessage());
        }
    }

    public void setCameraExposureCompensation(APIResponseListener listener, float value) {
        if (value < EXPOSURE_COMPENSATION_MIN || value > EXPOSURE_COMPENSATION_MAX) {
            fail(listener, "OUT_OF_RANGE", value + " is outside [" + EXPOSURE_COMPENSATION_MIN + ", " + EXPOSURE_COMPENSATION_MAX + "]");
            return;
        }
        exposureCompensation = value;
        success(listener, null);
    }

    public void setParser(APIResponseListener listener, int parserId) {
        parser = parserId;
        success(listener, null);
    }

    public void setReadStringEncoding(APIResponseListener listener, int encoding) {
        readStringEncoding = encoding;
        success(listener, null);
    }

    public void loadCameraConfig(APIResponseListener listener) {
        try {
            JSONObject flags = new JSONObject();
            for (Map.Entry<Integer, Integer> flag : cameraFlags.entrySet()) {
                flags.put(String.valueOf(flag.getKey()), flag.getValue());
            }
            JSONObject params = new JSONObject();
            for (Map.Entry<Integer, int[]> param : cameraParams.entrySet()) {
                params.put(String.valueOf(param.getKey()), new JSONArray().put(param.getValue()[0]).put(param.getValue()[1]));
            }
            JSONObject config = new JSONObject();
            config.put("cameraMode", cameraMode);
            config.put("previewOptions", previewOptions);
            config.put("previewOverlayMode", previewOverlayMode);
            config.put("previewContainer", new JSONArray(previewContainer));
            config.put("cameraFlags", flags);
            config.put("cameraParams", params);
            config.put("exposureCompensation", (double) exposureCompensation);
            config.put("parser", parser);
            config.put("readStringEncoding", readStringEncoding);
            success(listener, config);
        } catch (JSONException e) {
            fail(listener, "JSON_ERROR", e.getMessage());
        }
    }

    // Toasts

    public void showToast(String text) {
        activity.runOnUiThread(() -> {
            if (toast != null) {
                toast.cancel();
            }
            toast = Toast.makeText(activity, text, Toast.LENGTH_LONG);
            toast.show();
        });
    }

    /** Cancels the toast that showToast shows, if any; the stand-in takes no other way to hide it. */
    public void hideToast(boolean cancel) {
        activity.runOnUiThread(() -> {
            if (toast != null) {
                toast.cancel();
                toast = null;
            }
        });
    }
}
