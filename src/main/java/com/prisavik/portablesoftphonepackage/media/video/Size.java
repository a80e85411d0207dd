/*
 * Holds a mutable width and height pair used as a video resolution, orders sizes by area and can
 * travel through an Android Parcel. The fields are public and flip changes the instance in place,
 * so a shared Size should be copied before it is altered. writeToParcel and the private Parcel
 * constructor must keep the same width-then-height order.
 */
package com.prisavik.portablesoftphonepackage.media.video;

import android.os.Parcel;
import android.os.Parcelable;

import java.math.BigInteger;

/**
 * Class with basic size (width x height) implementation, similar to {@link android.util.Size}.
 *
 */
public class Size implements Comparable<Size>, Parcelable {
    public int width = 0;
    public int height = 0;

    public Size(int width, int height) {
        super();
        this.width = width;
        this.height = height;
    }

    /* (non-Javadoc)
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    @Override
    public int compareTo(Size o) {
        // Larger areas sort first: with this = 640 x 480 (307200) and o = 1280 x 720 (921600) the
        // result is positive, so this sorts after o; equal areas fall back to width, wider first.
        int result = (o.width * o.height) - (this.width * this.height);
        if( result == 0) {
            result = o.width - this.width;
        }
        return result;
    }

    public Size(){
        super();
    }

    /** Special parcelable constructor **/
    private Size(Parcel in){
        // Reads in the order writeToParcel writes: width, then height.
        width = in.readInt();
        height = in.readInt();
    }

    public int area() {
        return width * height;
    }

    public Size copy() {
        return new Size(width,height);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        Size other = (Size) obj;
        if (height != other.height) {
            return false;
        }
        if (width != other.width) {
            return false;
        }
        return true;
    }

    /**
     * Swaps the sides of this instance and returns it, so 640 x 480 becomes 480 x 640; call copy
     * first to keep the original.
     */
    public Size flip() {
        int temp = width;
        width = height;
        height = temp;
        return this;
    }

    public Double getAspectRatio() {
        double ratio = 0.0;
        // Either side being zero yields 0.0 instead of a division by zero; 1280 x 720 gives about
        // 1.78.
        if(width != 0 && height != 0) {
            ratio = (width + 0.0d) / (height + 0.0);
        }
        return ratio;
    }

    public String getAspectRatioString() {
        String result = "";
        try {
            // Divides both sides by their greatest common divisor: 1280 x 720 has gcd 80 and gives
            // "16:9". For 0 x 0 the gcd is 0, the division throws and the catch returns "0:0".
            int gcd = BigInteger.valueOf(width).gcd(BigInteger.valueOf(height)).intValue();
            result = (width / gcd) + ":" + (height / gcd);
        } catch (Exception ex) {
            result = width + ":" + height;
        }
        return result;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + height;
        result = prime * result + width;
        return result;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return (width + " x " + height);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(width);
        dest.writeInt(height);
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public Size createFromParcel(Parcel in) {
            return new Size(in);
        }

        public Size[] newArray(int size) {
            return new Size[size];
        }
    };
}
