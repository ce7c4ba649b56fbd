/*
 * Replays a text file of bridge calls against one CordovaHost and prints each input line after ">
 * ", with every result it caused indented below it, so the output reads as a transcript.
 */
package com.solvilio.cmb;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Starts ScannerBridge in Cordova's own PluginManager, registered by plugin.xml, and runs the calls
 * of the file named by -Dcalls=FILE: one a line, the action and then its JSON argument array;
 * "allow" and "deny" answer the latest permission request. Prints every result that reaches the
 * web view. Not part of the default test run: mvn -q test -Dtest=ScannerBridgeExample -Dcalls=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class ScannerBridgeExample {
    @Test
    public void run() throws Exception {
        CordovaHost host = new CordovaHost();
        int printed = 0;
        int callNumber = 0;
        // Paths.get throws when -Dcalls is not set, and readAllLines reads the file as UTF-8.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            if (line.equals("allow") || line.equals("deny")) {
                System.out.println("> " + line);
                host.answerPermission(line.equals("allow"));
            } else {
                // Splits only at the first run of whitespace, so the JSON array may contain
                // spaces; a bare action gets "[]".
                String[] call = line.split("\\s+", 2);
                // A running count keeps every id distinct, such as startScanning#3, so results of
                // repeated actions stay apart.
                String callbackId = call[0] + "#" + (++callNumber);
                System.out.println("> " + callbackId + " " + (call.length > 1 ? call[1] : "[]"));
                host.exec(call[0], callbackId, call.length > 1 ? call[1] : "[]");
            }
            // printed carries over from line to line, so only results added by this line appear,
            // including events sent to callbacks registered earlier.
            for (; printed < host.sent.size(); printed++) {
                System.out.println("  " + host.sent.get(printed));
            }
        }
        host.pluginManager.onDestroy();
        System.out.println("> onDestroy");
    }
}
