// Stand-in for the maker's cross-platform scanner library and the reader device it drives, which
// cannot be had; written from ScannerBridge's calls. See README.md.
package com.solvilio.cmbcrossplatform.enums;

/** Where scanImage takes its image from: a content URI, or the image's base64 text. */
public enum ImageSourceType {
    URI,
    BASE64
}
