package com.belrazo.binder.ui.util;

import java.text.DateFormat;
import java.util.Date;

/**
 * Dates and times as the screens show them, in the device's locale.
 */
public final class DateFormatUtil {
    private DateFormatUtil() {
    }

    /** The date and time of a moment in milliseconds; with seconds, the time shows them too. */
    public static String formatDateTime(long time, boolean withSeconds) {
        DateFormat format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM,
                withSeconds ? DateFormat.MEDIUM : DateFormat.SHORT);
        return format.format(new Date(time));
    }
}
