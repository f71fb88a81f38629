/*
 * Holds both values unchanged; a() gives the code and b() the message.
 */
package com.facebook.ads;

/** Stand-in for the ad SDK's ad error (the SDK is not served here): a code and a message. */
public class c_2 {
    private final int code;
    private final String message;

    public c_2(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int a() {
        return code;
    }

    public String b() {
        return message;
    }
}
