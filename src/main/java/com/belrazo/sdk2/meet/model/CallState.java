package com.belrazo.sdk2.meet.model;

/**
 * How a call of the call history went.
 */
public enum CallState {
    UNKNOWN(0),
    COMPLETED(10),
    MISSED(20),
    CANCELLED(30),
    DECLINED(40),
    FAILED(50);

    private final int value;

    CallState(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * The state with this code; UNKNOWN for a code that is none.
     */
    public static CallState fromValue(int value) {
        for (CallState state : values()) {
            if (state.value == value) {
                return state;
            }
        }
        return UNKNOWN;
    }
}
