package com.belrazo.sdk2.meet.model;

/**
 * The kind of client the peer of a call used.
 */
public enum ClientType {
    UNKNOWN(0),
    WEB(10),
    DESKTOP(20),
    MOBILE(30),
    PHONE(40);

    private final int value;

    ClientType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * The type with this code; UNKNOWN for a code that is none.
     */
    public static ClientType fromValue(int value) {
        for (ClientType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return UNKNOWN;
    }
}
