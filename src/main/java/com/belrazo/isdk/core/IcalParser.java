package com.belrazo.isdk.core;

/**
 * Host hook that expands an iCal recurrence rule into the start times that fall in a period.
 */
public interface IcalParser {
    long[] parse(String timezone, String rrule, long startTime, long periodBegin, long periodEnd);
}
