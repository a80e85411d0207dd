/*
 * Writes a plain-text diagnostics report to the given PrintWriter. The report holds a creation
 * timestamp, an optional note, then device facts and system properties under headings. writeReport
 * is the entry point, and each value goes out as an indented "label: value" line through
 * writeEntry.
 */
package app.cloudlink.push;

import android.app.ActivityManager;
import android.app.ActivityManager.MemoryInfo;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

public class DeviceInfoWriter {
	private final PrintWriter writer;
	private final Context context;
	private final String note;
	
	private DeviceInfoWriter(Context context, PrintWriter writer, String note) {
		this.writer = writer;
		this.context = context;
		this.note = note;
	}

	public static void writeReport(Context context, PrintWriter writer, String note) {
		DeviceInfoWriter deviceInfoWriter = new DeviceInfoWriter(context, writer, note);

		deviceInfoWriter.writeSections();
	}
	
	private void writeSections() {
		// Local time with milliseconds and a numeric zone offset, formatted in the default locale.
		String creationDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ").format(new Date());
		
		writer.write("Created " + creationDate);
		
		// Indents the note by four spaces, and each line after a newline as well, except after a
		// final newline. For example, "a\nb\n" becomes "    a\n    b\n".
		if (note != null && !note.isEmpty()) {
			writer.write("\n\nDiagnostics report\n    ");
			for (int i = 0; i < note.length(); i++) {
				char c = note.charAt(i);
				writer.write(c);
				
				if (c == '\n' && i != note.length() - 1) {
					writer.write("    ");
				}
			}
			writer.write("\n\n");
		}

		writer.write("\n\nDevice\n");
		writeDeviceInfo();

		writer.write("\n\nApplication\n");
		writeApplicationInfo();
		
		writer.write("\n\nSystem properties\n");
		writeSystemProperties();
	}
	
	/**
	 * Reads MemoryInfo.totalMem by reflection. Any failure gives -1, and writeDeviceInfo then
	 * leaves the Total memory line out.
	 */
	private static long getTotalMemory(MemoryInfo info) {
		try {
			return ((Long) info.getClass().getField("totalMem").get(info));
		} catch (Exception e) {
			FileLogger.logException2("DeviceInfoWriter", "onConnectionFailed() - error sending intent: ", e);
			return -1L;
		}
	}

	private void writeDeviceInfo() {
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		MemoryInfo memoryInfo = new MemoryInfo();

		activityManager.getMemoryInfo(memoryInfo);
		
		writeEntry("OS Version", Build.VERSION.RELEASE);
		writeEntry("Device model", Build.MODEL);
		writeEntry("Manufacturer", Build.MANUFACTURER);

		writeLongEntry("Available memory", memoryInfo.availMem);
		writeEntry("Low memory?", memoryInfo.lowMemory ? "true" : "false");
		writeLongEntry("Threshold", memoryInfo.threshold);
		
		long totalMemory = getTotalMemory(memoryInfo);
		
		if (totalMemory >= 0L) {
			writeLongEntry("Total memory", totalMemory);
		}
		
		// Sizes are bytes computed from block counts, e.g. 4096-byte blocks times 1000 blocks give
		// 4096000. Used space is total minus free blocks. Free blocks include those reserved from
		// apps, so used can be lower than total minus available.
		StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
		long blockSize = (long) stat.getBlockSize();
		long totalBlocks = (long) stat.getBlockCount();
		
		writeLongEntry("Internal storage total", blockSize * totalBlocks);
		writeLongEntry("Internal storage available", blockSize * (long) stat.getAvailableBlocks());
		writeLongEntry("Internal storage used", (blockSize * totalBlocks) - (blockSize * (long) stat.getFreeBlocks()));
		
		writeEntry("Language", Locale.getDefault().getLanguage());
		// The Locale entry holds the default locale's country code.
		writeEntry("Locale", Locale.getDefault().getCountry());

		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		Point size = new Point();
		
		display.getSize(size);
		writeEntry("Display size", size.x + "x" + size.y);
		
		DisplayMetrics metrics = new DisplayMetrics();
		
		display.getMetrics(metrics);
		// Physical dots per inch on each axis.
		writeEntry("Pixel density", metrics.xdpi + "x" + metrics.ydpi);
	}
	
	private void writeApplicationInfo() {
	}
	
	/**
	 * Writes every JVM system property in the Properties entry order.
	 */
	private void writeSystemProperties() {
		Properties properties = System.getProperties();

		for (Map.Entry<Object, Object> entry : properties.entrySet()) {
			writeEntry(entry.getKey().toString(), entry.getValue().toString());
		}
	}
	
	private void writeLongEntry(String label, long value) {
		writeEntry(label, Long.valueOf(value).toString());
	}

	/**
	 * Each entry is four spaces, then the label, a colon and the value, ending in a newline.
	 */
	private void writeEntry(String label, String value) {
		String entry = "    " + label + ": " + value + "\n";
		
		writer.write(entry);
	}
}
