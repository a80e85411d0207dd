package com.prisavik.ucang;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import payload.PushPayload;

/* Collects information about the device into an encoded payload string.
 */
abstract class DeviceInfo {

    // Matches the decimal digits at start of string:
	static private final Pattern digitsPattern = Pattern.compile("^\\d+");

    // Cached device UUID
	private static String uuid = null;

    /* Add carrier information, containing:
        carrierName: Displayable name for the carrier
        countryCode: Mobile country code used for this network
        networkCode: the mobile network code (MNC) used for this network
        countryISO: the ISO country code for the network
     */
    private static void addCarrierInfo(PushPayload pp, Context context) {
        // Any exception drops the whole carrier section. The section is written only when all
        // three values are non-empty.
        try {
            TelephonyManager telephonyManager = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE));
            if (telephonyManager != null) {
                // Get the carrier name:
                String carrierName = telephonyManager.getNetworkOperatorName();
                boolean validCarrierName = (carrierName != null && !carrierName.isEmpty());

                // Get the operator code: first 3 chars correspond to MCC, remainder to MNC
                String networkOperator = telephonyManager.getNetworkOperator();
                boolean validCarrierCode = (networkOperator != null && !networkOperator.isEmpty());

                // Get the ISO country code:
                String isoCountryCode = telephonyManager.getNetworkCountryIso();
                boolean validCountryCode = (isoCountryCode != null && !isoCountryCode.isEmpty());

                if (validCarrierName && validCarrierCode && validCountryCode) {
                    // Record this data:
                    pp.beginSection("carrier");

                    pp.putString("carrierName", carrierName);

                    // Assumes at least 3 characters; anything shorter throws and is swallowed.
                    // Example: "310260" gives "310" and "260".
                    String mcc = networkOperator.substring(0, 3);
                    pp.putString("countryCode", mcc);

                    String mnc = networkOperator.substring(3);
                    pp.putString("networkCode", mnc);

                    pp.putString("countryISO", isoCountryCode);

                    pp.endSection();
                }
            }
        } catch (Exception e) {
            // Ignore
        }
    }

    /* Add the individual version strings, eg. "1.2.3"
     */
    private static void addVersionPart(PushPayload pp, String identifier, String[] parts, int index) {
        // Only the leading digits count, so "0rc1" gives 0. A part that starts with a non-digit,
        // or a missing index, is omitted. Example: "13" writes only OJ.
        if (parts!=null && index<parts.length) {
            Matcher matcher = digitsPattern.matcher(parts[index]);
            if (matcher.find()) {
                String value = matcher.group();
                int num = Integer.parseInt(value);
                pp.putLong(identifier, num);
            }
        }
    }

    /* Device operating system information: OJ, ON, OX
     */

    private static void addOsVersion(PushPayload pp) {
        String version = Build.VERSION.RELEASE;
        String[] vs = version.split("\\.");
        addVersionPart(pp, "OJ", vs, 0);
        addVersionPart(pp, "ON", vs, 1);
        addVersionPart(pp, "OX", vs, 2);
    }

    public static double getBatteryLevel(Context context) {
        // Get the battery info:
        final Intent iIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (iIntent != null) {
            // Get battery level and scale of measurement:
            int iLevel = iIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int iScale = iIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

            // Example: level 45 of scale 100 gives 0.45. Returns -1 when either extra is missing
            // or the scale is 0.
            if (iLevel >= 0 && iScale > 0)
                return (double)iLevel/(double)iScale;
        }

        // Return an invalid level if we get here:
        return -1.0;
    }

    /* Collect device information:
         Build information
         OS version
         Device UUID
         Form factor and battery level
         Locale: language and country
         Memory information
         Storage information
         Carrier information
     */
    public static String collectInfo(Context context) {
        PushPayload pp = new PushPayload();

        pp.putLong("OS", 2);


        // Device info:
        pp.putLong("BL", 2);
        pp.putString("HM", Build.MODEL);
        pp.putString("HC", Build.MANUFACTURER);
        addOsVersion(pp);

        // Get the device persistent UUID:
        String uuid = getUuid(context);
        if (uuid != null)
            pp.putString("UI", uuid);

        // Form factor:
	    boolean is_large = isLargeScreen();
	    int formFactor = is_large ? 2 : 1;
        pp.putLong("FF", formFactor);

        // Battery state:
        double batteryLevel = getBatteryLevel(context);
        if (batteryLevel >= 0.0) {
            // Example: 0.456 becomes 46.
            long batteryPercentage = Math.round(batteryLevel*100.0);
            pp.putLong("BP", batteryPercentage);
        }

        // Locale info:
        pp.putString("LL", Locale.getDefault().getLanguage());
        pp.putString("LO", Locale.getDefault().getCountry());

        // Memory information:
        final ActivityManager.MemoryInfo mi = getMemoryInfo2(context);
        pp.putLong("MA", mi.availMem);
        long totalMemory = getTotalMemory(mi);
        if (totalMemory > 0) {
            pp.putLong("MT", totalMemory);
        }

        // Storage information:
        StatFs fs = new StatFs(Environment.getDataDirectory().getPath());
        long totalBytes = fs.getBlockCountLong() * fs.getBlockSizeLong();
        pp.putLong("ST", totalBytes);
        long availableBytes = fs.getAvailableBlocksLong() * fs.getBlockSizeLong();
        pp.putLong("SA", availableBytes);
        // Used is total minus free blocks, including reserved ones, so it can exceed total minus
        // available.
        long usedBytes = totalBytes - (fs.getFreeBlocksLong() * fs.getBlockSizeLong());
        pp.putLong("SU", usedBytes);

        // Carrier information:
        addCarrierInfo(pp, context);

        return pp.build();

    }

    public static ActivityManager.MemoryInfo getMemoryInfo2(Context ctx) {
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        android.app.ActivityManager activityManager = (android.app.ActivityManager) ctx.getSystemService(android.content.Context.ACTIVITY_SERVICE);

        activityManager.getMemoryInfo(memInfo);
        return memInfo;
    }

    /*
     * Get device specific UUID (cached)
     */
    public synchronized static String getUuid(Context context) {

        // The value is cached after the first successful read. A failure leaves it null, so the
        // next call retries. synchronized keeps two threads from creating the file at once.
        if (DeviceInfo.uuid == null)
        try
        {
            // Try reading from file:
            File uuidFile = new File(context.getFilesDir(), "UUID");
            if (!uuidFile.exists()) {
                writeUuid(uuidFile);
            }

            DeviceInfo.uuid = readFileText(uuidFile);
        }
        catch (Exception e)
        {
        }

        return DeviceInfo.uuid;
    }

    /**
     * Very very simple heuristic for when screen is large. 
     * 
     * @return true if the screen area is above 20 square inches
     */
	private static boolean isLargeScreen() {
		boolean result = false;
		DisplayMetrics screenMetrics = wrapper.metrics;
		int tileWidth = screenMetrics.widthPixels;
		int tileHeight = screenMetrics.heightPixels;
		// Sizes in inches. Example: 1080x1920 at 420 dpi is about 2.57 x 4.57, or 11.8, so the
		// screen is not large.
		double horz = (double)tileWidth / (double)screenMetrics.xdpi;
		double vert = (double)tileHeight / (double)screenMetrics.ydpi;
		// Screen area in square inches.
		double sizeDiagonalSquared = (horz * vert);
		// Despite the names, the threshold is compared with the area, not a diagonal.
		final double largeDiagonal = 20;
		result = (sizeDiagonalSquared>largeDiagonal);
		return result;
	}
    /*
     * Small helper methods for file read/write
     */
    private static String readFileText(File file) throws IOException {
        RandomAccessFile f = new RandomAccessFile(file, "r");
        byte[] bytes = new byte[(int)f.length()];
        f.readFully(bytes);
        f.close();
        // Reads the whole file and decodes it with the platform default charset.
        return new String(bytes);
    }

    public static long getTotalMemory(ActivityManager.MemoryInfo mi) {
        try {
            // Read by reflection. Any failure returns -1, and collectInfo then omits MT.
            Field totalMemory = mi.getClass().getField("totalMem");
            return (Long)totalMemory.get(mi);
        } catch (Exception e) {
            return -1;
        }
    }

    private static void writeUuid(File file) throws IOException {

        String stringUuid = UUID.randomUUID().toString();

        FileOutputStream stream = new FileOutputStream(file);
        stream.write(stringUuid.getBytes());
        stream.close();
    }

}
