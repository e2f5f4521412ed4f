// Stand-in for the Hyphenate IM SDK (com.hyphenate): error codes of the local IM client.
package com.hyphenate;

public class EMError {
    public static final int NETWORK_ERROR = 1;
    public static final int USER_AUTHENTICATION_FAILED = 2;
    public static final int USER_ALREADY_EXIST = 3;
    public static final int USER_ILLEGAL_ARGUMENT = 4;
}
