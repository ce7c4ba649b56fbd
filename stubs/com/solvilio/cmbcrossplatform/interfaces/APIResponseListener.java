// Stand-in for the maker's cross-platform scanner library and the reader device it drives, which
// cannot be had; written from ScannerBridge's calls. See README.md.
package com.solvilio.cmbcrossplatform.interfaces;

/** Receives the one answer to a bridge call. */
public interface APIResponseListener {
    void successWithObject(Object obj);

    void error(String errorCode, String errorMessage);
}
