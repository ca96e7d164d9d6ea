/*
 * Checks whether the system OpenSSL libraries fall in the release range affected by the Heartbleed
 * bug, as one detector that Scanner polls. A native helper reads the version from libcrypto.so; if
 * it is in range, libssl.so is read whole and searched for the same version and the heartbeat
 * handler name with a byte-level KMP search. isEnabled returns false, so Scanner's per-app loop
 * never asks it about apps, and it reports only through isLegacyCheckNeeded, which examines
 * /system/lib/.
 */
package com.dorrarex.lightscanner.agent;

import android.content.pm.ApplicationInfo;
import android.text.TextUtils;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import unnamed.ScanDetector;

public class HeartbleedDetector implements ScanDetector  {
    /**
     * Implemented in the native library "detect", loaded once when the class initializes.
     */
    private native String getOpenSslVer(String path);

    static {
        System.loadLibrary("detect");
    }

    @Override
    public final boolean isApplicable() {
        return true;
    }

    @Override
    public final boolean isEnabled() {
        return false;
    }

    @Override
    public final boolean isLegacyCheckNeeded() {
        return this.hasVulnerableOpenSsl("/system/lib/");
    }

    @Override
    public final boolean isTampered(ApplicationInfo info) {
        return false;
    }

    @Override
    public final String getName() {
        return "Heartbleed";
    }

    /**
     * True only when libcrypto reports 1.0.1 with no letter or a letter below 'g', and
     * libssl also holds a matching 1.0.1 version string and the heartbeat handler name. Any read
     * failure counts as not vulnerable.
     */
    private boolean hasVulnerableOpenSsl(String libDir) {
        String version = getOpenSslVer(libDir + "libcrypto.so");
        if(TextUtils.isEmpty(version)) {
            return false;
        } else if(version.indexOf("1.0.1") < 0) {
            return false;
        }

        // For "1.0.1e" the suffix is "e"; for plain "1.0.1" it is empty and the method reports
        // vulnerable at once, without reading libssl.
        String suffix = version.substring(version.indexOf("1.0.1") + "1.0.1".length());
        if(TextUtils.isEmpty(suffix)) {
            return true;
        }

        byte letter;
        try {
            // Only the first byte is compared, so any character below 'g', including a digit or a
            // space, passes on to the libssl check.
            letter = suffix.getBytes("UTF-8")[0];
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }

        // Only 1.0.1 releases with a letter below 'g' are checked further
        if(letter >= 'g') {
            return false;
        }

        File sslLib = new File(libDir + "libssl.so");
        // A missing libssl.so has length 0 and its FileInputStream throws FileNotFoundException,
        // which lands in the IOException catch and returns false.
        byte[] content = new byte[(int) sslLib.length()];
        DataInputStream stream = null;
        try {
            stream = new DataInputStream(new FileInputStream(sslLib));
            stream.readFully(content);
            stream.close();
            if(indexOfBytes(content, ("1.0.1" + suffix.charAt(0)).getBytes("UTF-8")) < 0) {
                // When the exact version is absent, the first "1.0.1" in libssl is accepted if the
                // byte right after it, five bytes on, is below 'g'.
                int position = indexOfBytes(content, "1.0.1".getBytes("UTF-8"));
                if(position < 0) {
                    return false;
                }
                position += 5;
                if(position >= content.length || (char) content[position] >= 'g') {
                    return false;
                }
            }
            // The library must contain the heartbeat handler
            return indexOfBytes(content, "dtls1_process_heartbeat".getBytes("UTF-8")) > 0;
        } catch (IOException e) {
            return false;
        } finally {
            if(stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    ;
                }
            }
        }
    }

    // This is an implementation of Knuth–Morris–Pratt string matching algorithm
    // Using this, we can match the byte arrays without need for converting the
    // source byte array to a String since it contain binary data.
    private static int indexOfBytes(byte[] data, byte[] pattern) {
        int result = 0;
        int matched = 0;
        int[] failure = buildFailureTable(pattern);
        if(data.length != 0) {
            for(int index = 0; index < data.length; ++index) {
                while(matched > 0 && pattern[matched] != data[index]) {
                    matched = failure[matched - 1];
                }

                if(pattern[matched] == data[index]) {
                    ++matched;
                }

                if(matched == pattern.length) {
                    // The match ends at index, so a 5-byte pattern ending at index 9 starts at 5.
                    result = index - pattern.length + 1;
                    break;
                }

                // Stays -1 unless a full match breaks out of the loop.
                result = -1;
            }
        } else {
            result = -1;
        }

        return result;
    }

    /**
     * Entry i holds the length of the longest proper prefix of the pattern that also ends at
     * position i; for "1.0.1" the table is [0,0,0,0,1], so after a mismatch the search resumes
     * without rescanning data.
     */
    private static int[] buildFailureTable(byte[] pattern) {
        int[] table = new int[pattern.length];
        int length = 0;

        for(int index = 1; index < pattern.length; ++index) {
            while(length > 0 && pattern[length] != pattern[index]) {
                length = table[length - 1];
            }

            if(pattern[length] == pattern[index]) {
                ++length;
            }

            table[index] = length;
        }

        return table;
    }
}
