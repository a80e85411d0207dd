/*
 * Prepares a temporary photo file and turns images into base64 data URIs for the host.
 * createPhotoUri makes an empty file in the app's external pictures directory, shares it through
 * FileProvider and records tempPath and tempUri. getPhotoDataUri must follow it, because it reads
 * tempPath. Bitmaps are downsampled, centre-cropped to a square, rotated by EXIF, scaled to
 * maxSize and encoded as PNG; .svg files are returned as text instead.
 */
package com.prisavik.ucang;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public abstract class PhotoHelper {

    /**
     * Longest allowed side in pixels, used both to pick the decode sample size and for the final
     * scaling; setMaxSize changes it for later calls.
     */
    static int maxSize = 640;
	
	static String tempPath;
	static Uri tempUri;

	/**
	 * @return The tempUri
	 */
	static final Uri getTempUri() {
		return tempUri;
	}
	
	/**
	 * @return The tempPath
	 */
	static final String getTempPath() {
		return tempPath;
	}

	/**
	 * Create and return a Uri for holding a photo.
	 * 
	 * Also initializes variables tempPath and tempUri.
	 * 
	 * @return A Uri referring to a new temporary file
	 */
	public static Uri createPhotoUri() {
		Context context = wrapper.getInstance();
        try {
    		// A null external files directory or any failure below is caught, logged, and answered
    		// with null.
    		tempPath = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES).getCanonicalPath()+"/ucang_temp.jpg";
    		File temp = new File(tempPath);
    		File photoFile = temp;
    		File dir = photoFile.getParentFile();
    		if (dir==null || (!dir.exists() && !dir.mkdirs())) {
    			throw new IllegalStateException("Couldn't create dir: " + dir);
    		}
			// The old file is removed so that createNewFile, which returns false for an existing
			// file, can succeed.
			if (photoFile.exists()) {
				Log.i("CameraActivity", "Removing previous photo " + tempPath);
				photoFile.delete();
			}
			if (photoFile.createNewFile()) {
				// FileProvider needs a provider declared in the manifest with this same authority
				// string.
				String authority = context.getApplicationContext().getPackageName() + ".fileprovider";
				tempUri = FileProvider.getUriForFile(context, authority, photoFile);
				if (tempUri!=null) {
					return(tempUri);
				}
				photoFile.delete();
			} else {
				Log.i("CameraActivity", "Failed to create file " + tempPath + " for storing photo");
			}
    	} catch (Exception e) {
			Log.i("CameraActivity", "Failed to create file " + tempPath + " for storing photo");
    	}
    	return(null);
	}
	static final String bitmapToBase64(Bitmap bm) {
		if (bm==null) return null;
	    ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    // PNG is lossless, so the quality value has no effect on its output.
	    bm.compress(Bitmap.CompressFormat.PNG, 100, baos); // bm is the bitmap object
	    byte[] byteArrayImage = baos.toByteArray();
	    // NO_WRAP keeps the output on one line, as a data URI needs.
	    String encodedImage = Base64.encodeToString(byteArrayImage, Base64.NO_WRAP);
	    return encodedImage;
	}
	private static String scaleImageToBase64(String imagePath) throws IOException {
		if (imagePath==null) return null;
		// The last four characters are compared case-sensitively, so ".SVG" files go through the
		// bitmap path.
		String end = (imagePath.length()< 5) ? imagePath : imagePath.substring(imagePath.length() - 4) ;
		if (end.equals(".svg")) {
	        File file = new File(imagePath);
	        // The prefix marks SVG text for the receiver; readFileText drops line breaks, and
	        // single quotes become double quotes.
	        String svgText = "SVG-STRING" + PhotoHelper.readFileText(file);
	        svgText = svgText.replace("'", "\"");
	        return(svgText);
		}
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A bounds-only decode fills outWidth and outHeight without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);
        int rotationInDegrees = PhotoHelper.getExifRotation(imagePath);
        int scale = 1;
        int width = options.outWidth, height = options.outHeight;
        if (height > maxSize || width > maxSize) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;
            // The sample size doubles while both halves still exceed maxSize. For 4000x3000 and
            // maxSize 640, the halves are 2000x1500, and the loop goes 1, 2, 4, stopping when
            // 1500/4 = 375 is no longer above 640, so the file decodes at about 1000x750.
            while ((halfHeight / scale) > maxSize && (halfWidth / scale) > maxSize) {
                scale *= 2;
            }
        }
        Log.d("CameraActivity","scale = " + scale + ", orig-width: " + options.outWidth + ", orig-height: " + options.outHeight);
        options.inJustDecodeBounds = false;
        options.inSampleSize = scale;
        Bitmap bitmap = BitmapFactory.decodeFile(imagePath, options);
        if (bitmap == null) return null;
        int cropOffsetX = 0;
        int cropOffsetY = 0;
        // After the real decode, these hold the sampled bitmap's size rather than the file's.
        int w2 = options.outWidth;
        int h2 = options.outHeight;
        // Centre-crops to a square; a 1000x750 bitmap keeps the 750x750 area starting at x = 125.
        if (w2 > h2) {
            cropOffsetX = (w2 - h2) / 2;
            w2 = h2;
        } else {
            cropOffsetY = (h2 - w2) / 2;
            h2 = w2;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(rotationInDegrees);
        Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, cropOffsetX, cropOffsetY, w2, h2, matrix, true);
        // createBitmap can return its input unchanged, so the source is recycled only when a new
        // bitmap was made.
        if (rotatedBitmap != bitmap)
            bitmap.recycle();
        Bitmap croppedBitmap = scaleBitmap(rotatedBitmap);
        if (croppedBitmap != rotatedBitmap)
            rotatedBitmap.recycle();
        String encodedImage = bitmapToBase64(croppedBitmap);
        croppedBitmap.recycle();
        return(encodedImage);
	}
	final static String getPhotoDataUri(Uri photoUri) throws IOException {
		// Reads the file at tempPath, so createPhotoUri must already have run and the camera must
		// have written the photo.
		String encodedBase64 = scaleImageToBase64(tempPath);
		if (encodedBase64==null) {
			return null;
		}
        final String imageType = "image/png";
	    String dataUri = new String("data:"+imageType+";base64,");
	    return(dataUri.concat(encodedBase64));
	}
	final static String getDataUri(String path, Uri uri, ContentResolver resolver) throws IOException {
		String encodedBase64 = scaleImageToBase64(path);
		if (encodedBase64==null) {
			return null;
		}
	    // The MIME type comes from the resolver for the source uri.
	    String imageType = resolver.getType(uri); // returns eg. "image/png"
	    String result = "data:"+imageType+";base64," + encodedBase64;
	    return(result);
	}

	// helper methods:

    public static int getExifRotation(String imgPath) {
        ExifInterface exif = null;
        try {
            exif = new ExifInterface(imgPath);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (exif != null) {
            // read exif information
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
            // Only plain 90, 180 and 270 degree rotations are returned. Flipped orientations, a
            // missing tag or an unreadable file give 0.
            if (orientation != -1) {
                // We only recognize a subset of orientation tag values
                switch (orientation) {

                    case ExifInterface.ORIENTATION_ROTATE_90:
                        return 90;

                    case ExifInterface.ORIENTATION_ROTATE_180:
                        return 180;

                    case ExifInterface.ORIENTATION_ROTATE_270:
                        return 270;
                }
            }
        }
        return 0;
    }
    /**
     * Line terminators are dropped, so the lines are joined with nothing between them, and the
     * platform default charset is used.
     */
    public static String readFileText(File file) throws IOException {
        InputStream is = new FileInputStream(file);
   	    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            boolean done = false;
            StringBuilder builder = new StringBuilder();
            do {
                String line = reader.readLine();
                done = (line == null);

                if (line != null) {
                    builder.append(line);
                }

            } while (!done);

   	    reader.close();
   	    is.close();

        return builder.toString();
    }


    /**
     * reduce bitmap size, if above maximum pixel size
     * @param b the bitmap to scale
     * @return the scaled bitmap, or b itself if it already fits
     */
    public static Bitmap scaleBitmap(Bitmap b) {
        int height = b.getHeight();
        int width = b.getWidth();
        if (height > maxSize || width > maxSize) {
            float hscale = ((float)maxSize)/height;
            float wscale = ((float)maxSize)/width;
            // The smaller ratio scales both sides evenly so the longest side becomes maxSize;
            // 800x600 with 640 gives 0.8 and so 640x480.
            float scale = (hscale < wscale) ? hscale : wscale;
            int scaledWidth = (int)(scale*width);
            int scaledHeight = (int)(scale*height);
            Log.i("CameraActivity", "Scaling image from width " + width + ", height " + height +
                " to width " + scaledWidth + " height " + scaledHeight);
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(b, scaledWidth, scaledHeight, false);
            return scaledBitmap;
        } else {
            return b;
        }
    }

    /**
     * set maximum size for image (longest side in pixels)
     * @param size the maximum size in pixels
     */
    public static void setMaxSize(int size) {
        // Takes effect for later conversions; the value is stored without any range check.
        maxSize = size;
    }

}
