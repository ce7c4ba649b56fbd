// Stand-in for the maker's cross-platform scanner library and the reader device it drives, which
// cannot be had; written from ScannerBridge's calls. See README.md.
package com.solvilio.cmbcrossplatform.interfaces;

/** Asks the host app for Android permissions that the reader needs. */
public interface PermissionBridgeListener {
    void requestPermissions(String[] permissions, int requestCode);
}
