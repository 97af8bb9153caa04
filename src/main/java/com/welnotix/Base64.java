/*
 * Both methods are static and keep no state, each making a single call to the JDK's basic encoder
 * or decoder.
 */
package com.welnotix;

/**
 * Standard Base64 with padding, on one line, as the token library's text results use. The work is
 * handed on to java.util.Base64.
 */
public class Base64 {

    // =====================================================================================

    public static String byteArrayToBase64(byte[] data) {

        return java.util.Base64.getEncoder().encodeToString(data);

    }

    // =====================================================================================

    public static byte[] base64ToByteArray(String text) {

        // Text that isn't valid Base64 makes the JDK decoder throw IllegalArgumentException rather
        // than return partial bytes.
        return java.util.Base64.getDecoder().decode(text);

    }

}
