/*
 * Gathers fixed values used across the Pcop integration: numeric settings and result codes, flag
 * and mode values, option numbers, a scheduling enum, names and keys, and three static methods
 * that each return one fixed string. Nothing here holds state, so the values can be read from any
 * thread and in any order.
 */
package com.syvetra.pcop;

/**
 * Configuration constants
 */
public class PcopConstants {

    public final static int SETTINGS_CODE_3211 = 3211;
    public final static int SETTINGS_CODE_3206 = 3206;

    /**
     * Four flags share the value 1 (FLAG_ENABLED, FLAG_ONE_F, FLAG_ONE_I and FLAG_ONE_J), so code
     * that tests a value cannot tell them apart. FLAG_64 and FLAG_128 are the distinct single bits
     * 0x40 and 0x80.
     */
    public final static int FLAG_ENABLED = 1;
    public final static int FLAG_64 = 0x40;
    public final static int FLAG_128 = 0x80;
    public final static int FLAG_ONE_F = 1;
    public final static int FLAG_TWO = 2;
    public final static int FLAG_65536 = 65536;
    public final static int FLAG_ONE_I = 1;
    public final static int FLAG_ONE_J = 1;

    public final static int FLAG_ZERO = 0;

    public final static int MODE_ONE = 1;

    public final static int MODE_TWO = 2;

    public final static int MODE_SIX = 6;
    public final static int MODE_TEN = 10;
    public final static int MODE_ELEVEN = 11;

    /**
     * Enumerates the scheduling types
     */

    public enum ScheduleType {
        INMEDIATE,
        SCHEDULED,
        PERIODIC
    }

    public static final String ENCRYPTION_MARKER = "**AES256**";

    public static final String PANDA_NAME = "panda";
    public static final String PANDA_URI_PREFIX = "panda://";
    /**
     * Each OPTION_n equals n, which gives a consecutive range from 1 to 14.
     */
    public static final int OPTION_1 = 1;
    public static final int OPTION_2 = 2;
    public static final int OPTION_3 = 3;
    public static final int OPTION_4 = 4;
    public static final int OPTION_5 = 5;
    public static final int OPTION_6 = 6;
    public static final int OPTION_7 = 7;
    public static final int OPTION_8 = 8;
    public static final int OPTION_9 = 9;
    public static final int OPTION_10 = 10;
    public static final int OPTION_11 = 11;
    public static final int OPTION_12 = 12;
    public static final int OPTION_13 = 13;
    public static final int OPTION_14 = 14;
    public static final String APP_NAME = "pcop";
    public static final String POLICIES_KEY = "policies";
    public static final String VERSION_NAME = "1.00.00.0000";
    public static final int CODE_3051 = 3051;
    public static final int CODE_101 = 101;
    public static final int CODE_104 = 104;
    public static final int CODE_300 = 300;
    public static final int CODE_3200 = 3200;
    public static final int CODE_3201 = 3201;

    /**
     * Returns the same fixed encoded text on every call; nothing here decodes it.
     */
    public static String getEncryptedPayload() {
        return "EAAAALFKgciESWWfDqU6KK5DmAxCHHYHk2+r3iwWYTDvGibSxWfkEm89r6gX1SeAYC8qnvAQ4LspbRApUFselbJQpJQRAAAAqxHMP037CXBfwoactKIN5JhYxM/phptRPYPnMREf+LOoc0cRy1JTUEqQ6z+sShOmRMJCysoZ4lh4Y+s+QZIuggAAAAA=";
    }

    public static String getDispatcherUrl() {
        return "http://www.vendor.example/AdminIE/Services/Agents/Facade/MessageDispatcher";
    }

    /**
     * The messages address is the dispatcher address with a further path appended, and it ends in
     * a slash so a message name can be concatenated to it directly.
     */
    public static String getMessagesUrl() {
        return "http://www.vendor.example/AdminIE/Services/Agents/Facade/MessageDispatcher/IMessages/";
    }
}
