// Stand-in for the maker's cross-platform scanner library and the reader device it drives, which
// cannot be had; written from ScannerBridge's calls. See README.md.
package com.solvilio.cmbcrossplatform.interfaces;

import org.json.JSONObject;

/** Receives the events that the reader pushes on its own. */
public interface ReaderDeviceBridgeListener {
    void connectionStateChanged(int connectionState);

    void readResultReceived(JSONObject results);

    void availabilityChanged(int availability);

    void scanningStateChanged(boolean scanning);
}
