/*
 * Supplies a view plugin that shows an image with pinch zoom, panning, double-tap reset and
 * horizontal swipe gestures. createView reuses or builds an ImageViewLayout, then configure reads
 * url, auth and firstImage. It decodes the bundled or inline first image at once and starts a
 * DownloadTask on a new thread. Downloaded bytes reach onDataReceived, are stored in imageData
 * under the view's lock, and are signalled to the handler, whose handleMessage decodes them and
 * replaces the bitmap. drawImage letterboxes the current bitmap into the view, while touches drive
 * two detectors that edit the shared imageMatrix and scale.
 */
package com.prisavik.ucang;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.toumetis.plugin.ViewPlugin;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

import plugins.PluginHost;
import plugins.ViewPluginFactory;

public class ImageViewPlugin implements ViewPluginFactory
{
  @Override
  public ViewPlugin createView(Context context, int windowWidth, PluginHost callback, ViewPlugin view, JSONObject config)
  {
    ImageViewLayout screen;

    if (view instanceof ImageViewLayout)
    {
      screen = (ImageViewLayout) view;
    }
    else
    {
      screen = new ImageViewLayout(context);
    }

    screen.configure(callback, config);
    return screen;
  }
  
  private class ImageViewLayout extends RelativeLayout implements DownloadTask.Listener, Handler.Callback, ViewPlugin
  {
    private PluginHost host;
    private Canvas canvas;
    private DownloadTask downloader;
    private byte[] imageData;
    private Bitmap bitmap;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;
    private int touchSlop;
    private int minFlingVelocity;
    private final Context context;
    private final ImageView imageView;
    private final Handler handler;
    private final Matrix imageMatrix = new Matrix();
    /**
     * Running zoom level, kept in 1..5 by onScale and reset to 1 by a double tap. onFling and
     * onScroll use it to choose between swiping and panning.
     */
    private float scale = 1.0f;
    private int offsetX = 0;
    private int offsetY = 0;
    private wrapper activity;

    public ImageViewLayout(Context context)
    {
      super(context);
      this.context = context;
      final RelativeLayout.LayoutParams layout =
        new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
          RelativeLayout.LayoutParams.FILL_PARENT);
      layout.addRule(RelativeLayout.CENTER_IN_PARENT);
      imageView = new ImageView(context);
      imageView.setLayoutParams(layout);
      addView(imageView);
      setClickable(true);
      // The handler runs handleMessage on the looper of the thread that constructs this view, so
      // decoding and drawing happen there rather than on the download thread.
      handler = new Handler(this);
      setWillNotDraw(false); // Enable onDraw
    }

    private final ScaleGestureDetector.OnScaleGestureListener scaleListener =
      new ScaleGestureDetector.SimpleOnScaleGestureListener()
      {
        @Override
        public boolean onScale(ScaleGestureDetector detector)
        {
          float px = detector.getFocusX() , py = detector.getFocusY();
          
          float matrixValues[] = new float[9];
          // Each event's factor is limited to 0.1..5 before being applied.
          float scaleFactor = Math.max(0.1f, Math.min(detector.getScaleFactor(), 5.0f));
          Log.d("ImageViewPlugin", "Scale: " + scale);
          scale *= scaleFactor;
          // If the running scale leaves 1..5, it is clamped and the matrix is scaled only up to
          // the limit for this event. For example, scale 4.5 with factor 1.2 gives 5.4, which is
          // stored as 5 with a postScale of 5 / 4.5.
          if (scale < 1.0f || scale > 5.0f)
          {
            final float clamped = Math.max(1.0f, Math.min(scale, 5.0f));
            final float limitFactor = clamped * scaleFactor / scale;
            scale = clamped;
            imageMatrix.postScale(limitFactor, limitFactor, px, py);
          }
          else
          {
            imageMatrix.postScale(scaleFactor, scaleFactor, px, py);
          }

          // Then shifts the image back to the view's edges. If tx is 0 or less and the right edge
          // has pulled inside the view, the image moves right by the gap; if tx is positive, it
          // moves left by tx. For width 100, sx 2 and tx -150, the right edge sits at 50, so tx
          // becomes -50 and postTranslate(50) brings that edge to 100. The y axis works the same
          // way.
          imageMatrix.getValues(matrixValues);
          float tx = matrixValues[2] ;
          float ty = matrixValues[5] ;
          float sx = matrixValues[0] ;
          float sy = matrixValues[4] ;
          if (-tx >= 0)
          {
            if (-tx + getWidth() > sx * getWidth())
            {
              tx = tx - getWidth() + sx * getWidth() ;
            }
            else
            {
              tx = 0 ;
            }
          }
          if (-ty >= 0)
          {
            if (-ty + getHeight() > sy * getHeight())
            {
              ty = ty - getHeight() + sy * getHeight() ;
            }
            else
            {
              ty = 0 ;
            }
          }
          imageMatrix.postTranslate(-tx, -ty);
          imageView.setImageMatrix(imageMatrix);
          return true;
        }
      };

    private final GestureDetector.SimpleOnGestureListener gestureListener =
      new GestureDetector.SimpleOnGestureListener()
      {
        @Override
        public boolean onDoubleTap(MotionEvent e)
        {
        	// setScale replaces the whole matrix, so any pan offset is dropped as well.
        	scale = 1.f ;
        	imageMatrix.setScale(scale, scale) ;
        	imageView.setImageMatrix(imageMatrix);
        	return true ;
        }
        
        
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2,
          float velocityX, float velocityY)
        {
          // Only single-finger flings outside a scale gesture count, and any exception during the
          // checks yields false.
          if ((e1 == null) || (e2 == null))
          {
            return false;
          }
          if ((e1.getPointerCount() > 1) || (e2.getPointerCount() > 1))
          {
            return false;
          }
          try
          {
            if (scaleDetector.isInProgress())
            {
              return false;
            }

            // viewing zoomed image means we swipe in the pan
            if (scale > 1)
            {
              return false;
            }

            final float x = e2.getX() - e1.getX();
            final float y = e2.getY() - e1.getY();
            // A move counts as horizontal only if |y| is at most half of |x|, so x 100 with y 60
            // is rejected. Speed must then reach the system fling minimum and distance the touch
            // slop.
            if (Math.abs(y) > Math.abs(x) / 2f)
            {
              // it's not horizontal
              return false;
            }
            if (Math.abs(velocityX) < minFlingVelocity)
            {
              return false;
            }
            if (Math.abs(x) < touchSlop)
            {
              return false;
            }
            // Negative x, a leftward move, reports swipeleft.
            runGestureScript(x < 0 ? "swipeleft" : "swiperight");
            return true;
          }
          catch (Exception e)
          {
          }
          return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2,
          float distanceX, float distanceY)
        {
          if ((e1 == null) || (e2 == null))
          {
        	  return false;
          }
          if ((e1.getPointerCount() > 1) || (e2.getPointerCount() > 1))
          {
        	  return false;
          }
          if (scaleDetector.isInProgress())
          {
            return false;
          }
          // Pans only while zoomed. distanceX and distanceY are the scroll since the last event,
          // so translating by their negatives makes the image follow the finger.
          if (scale == 1.0f)
          {
            return false;
          }         
          float matrixValues[] = new float[9];
          imageMatrix.getValues(matrixValues);
          float tx = matrixValues[2];
          float ty = matrixValues[5];
          float sx = matrixValues[0];
          float sy = matrixValues[4];
                   
          // An axis is frozen when the move would pass the scaled image's edge. For width 100, sx
          // 2, tx -90 and distanceX 20, the sum 90 + 20 + 100 = 210 exceeds 200, so distanceX
          // becomes 0.
          if (-tx + distanceX < 0 || -tx + (distanceX) + getWidth() > sx * getWidth())
          {
            distanceX = 0 ;
          }
          
          if (-ty + distanceY < 0 || -ty + (distanceY) + getHeight() > sy * getHeight())
          {
            distanceY = 0 ;
          }
         
          imageMatrix.postTranslate(-distanceX , -distanceY);
          imageView.setImageMatrix(imageMatrix);
          return true;
        }
      };

    private void runGestureScript(String gesture)
    {
      // The script calls tmts.onNativeGesture only if the page defines it. activity is set in
      // configure, which must run first.
      final String script = "if (window.tmts && tmts.onNativeGesture) tmts.onNativeGesture('" + gesture + "');";
      activity.postScript(script);
    }

    // returns null on error
    private byte[] loadImageBytes(String image)
    {
      // Decodes the text after the 23-character prefix of an inline JPEG data URL. Anything else
      // is read from the www asset folder, so "logo.jpg" opens "www/logo.jpg".
      if (image.startsWith("data:image/jpeg;base64,"))
      {
        return DownloadTask.decodeBase64(image.substring(23));
      }

      try
      {
        AssetManager assets = context.getAssets();
        final String path = "www/" + image;
        final InputStream is = assets.open(path);
        try
        {
          // The buffer is sized from available() and filled until that many bytes are read or the
          // stream ends; finally closes the stream even when reading throws.
          final int avail = is.available();
          final byte[] bytes = new byte[avail];
          int off = 0;
          while (off < avail)
          {
            final int n = is.read(bytes, off, avail - off);
            if (n < 0)
            {
              break;
            }
            off += n;
          }
          return bytes;
        }
        finally
        {
          is.close();
        }
      }
      catch (IOException ioe)
      {
        return null;
      }
    }

    private void decodePendingImage()
    {
      final byte[] data;
      // Takes and clears the pending bytes under the lock, so each payload is decoded once, and
      // decodes outside the lock. Undecodable data leaves the current bitmap in place, and the old
      // one is recycled only after a replacement exists.
      synchronized (this)
      {
        data = imageData;
        imageData = null;
      }
      if (data != null)
      {
        final Bitmap newBitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(data));
        if (newBitmap != null)
        {
          if (bitmap != null)
          {
            bitmap.recycle();
          }
          bitmap = newBitmap;
          drawImage();
        }
      }
    }

    @Override
    public synchronized void onDataReceived(DownloadTask download, byte[] buffer, int offset, int count)
    {
      // Data from any task other than the current downloader is ignored; the lock waits for the
      // task's constructor to store it. Decoding is handed to the handler's thread through message
      // 1000.
      if (download == downloader)
      {
        // Keeps just count bytes from offset; a newer payload replaces one not yet decoded.
        final byte[] data = new byte[count];
        System.arraycopy(buffer, offset, data, 0, count);
        synchronized (this)
        {
          imageData = data;
        }
        handler.obtainMessage(1000).sendToTarget();
      }
    }

    @Override
    public synchronized void close()
    {
      // Once downloader is cleared, later callbacks from the cancelled task fail the check in
      // onDataReceived.
      if (downloader != null)
      {
        downloader.cancel();
        downloader = null;
      }
    }

    @Override
    public View getView()
    {
      return this;
    }

    @Override
    public boolean handleMessage(Message msg)
    {
      // Only message 1000 is consumed; returning false passes others on to the Handler itself.
      if (msg.what == 1000)
      {
        decodePendingImage();
        return true;
      }
      return false;
    }

    /**
     * Letterboxes the bitmap into a new view-sized bitmap on black. Nothing is drawn until the view
     * has a positive size, because Bitmap.createBitmap rejects zero dimensions.
     */
    public void drawImage()
    {
      if (bitmap != null && getWidth() > 0 && getHeight() > 0)
      { 
        Bitmap screenBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas screenCanvas = new Canvas(screenBitmap);
        
        Paint paint = new Paint();
        
        int nWidthOriginal = bitmap.getWidth() ;
        int nHeightOriginal = bitmap.getHeight() ;
        int nDisplayWidth = screenCanvas.getWidth() ;
        int nDisplayHeight = screenCanvas.getHeight() ;
        int nNewWidth = nDisplayWidth ;
        int nNewHeight = nDisplayHeight ;
        int nLeft = 0 ;
        int nTop = 0 ;
        
        // Compares aspect ratios by cross-multiplying. A 400x400 bitmap in an 800x480 view gives
        // 320000 > 192000, so the height fills, the width becomes 480 and left 160, and the target
        // is 160,0,640,480. Integer division truncates the scaled side.
        if(nDisplayWidth * nHeightOriginal > nDisplayHeight * nWidthOriginal)
        {
          nNewWidth =  nDisplayHeight * nWidthOriginal / nHeightOriginal ;
          nLeft = (nDisplayWidth - nNewWidth)/2 ;         
        }
        else
        {
          nNewHeight = nDisplayWidth * nHeightOriginal / nWidthOriginal ;
          nTop = (nDisplayHeight - nNewHeight)/2 ;
        }
        Rect rect = new Rect(nLeft, nTop, nLeft + nNewWidth, nTop + nNewHeight);
        
        screenCanvas.drawRGB(0, 0, 0);
        screenCanvas.drawBitmap(bitmap, null, rect, paint);

        // Each call allocates a new view-sized bitmap.
        imageView.setImageBitmap(screenBitmap);
      }
    }

    public void configure(PluginHost pluginHost, JSONObject config)
    {
      host = pluginHost;
      try
      {
        scaleDetector = new ScaleGestureDetector(context, scaleListener);
        gestureDetector = new GestureDetector(context, gestureListener);
        // A missing url, auth or firstImage key throws JSONException and ends at error code 2.
        // host is set before the try so that report can reach it.
        final String url = config.get("url").toString();
        final String auth = config.get("auth").toString();
        final String localImage = config.get("firstImage").toString();
        final int domainId = pluginHost.getId();
        activity = (wrapper)context;
        
        final ViewConfiguration vc =ViewConfiguration.get(activity);
        touchSlop = vc.getScaledTouchSlop();
        minFlingVelocity = vc.getScaledMinimumFlingVelocity();

        // Cancels any download left from an earlier configure of a reused view.
        close();
        imageData = loadImageBytes(localImage);

        if (imageData != null)
        {
          // decode on main thread so that the image becomes visible
          bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(imageData));
        }
        final DownloadTask.Listener listener = this;

        // start download on a separate thread
        new Thread(new Runnable()
          {
            @Override
            public void run()
            {
              // The values the thread needs are captured in final locals before it starts.
              synchronized (ImageViewLayout.this)
              {
                downloader = new DownloadTask((wrapper) getContext(), domainId, url, auth, listener);
              }
            }
          }).start();
        
        // With the MATRIX scale type, imageMatrix alone places the bitmap, which the zoom and pan
        // listeners rely on.
        imageView.setScaleType(ImageView.ScaleType.MATRIX);
        imageView.setImageMatrix(imageMatrix);
      }
      catch (JSONException ex)
      {
        host.report(false, 2, MSG_INVALID_PARAMETERS);
      }
      
    }

    private static final String MSG_INVALID_PARAMETERS = "Can't set parameters";

    @Override
    protected void onDraw(Canvas canvas)
    {
      // Every draw pass rebuilds the letterboxed bitmap, which is how the image decoded in
      // configure appears once the view has a size.
      this.canvas = canvas;
      drawImage();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
      imageView.layout(l, t, r, b);

      // offsetX and offsetY centre a 4:3 area and keep their old values when either size is zero.
      // An 800x480 layout gives 2400 > 1920, so offsetX is (800 - 640) / 2 = 80 and offsetY is 0.
      int w = r - l;
      int h = b - t;

      if (w > 0 && h > 0)
      {
        if (w * 3 > h * 4)
        {
          offsetX = (w - (h * 4)/3)/2;
          offsetY = 0;
        } else
        {
          offsetX = 0;
          offsetY = (h - (w * 3)/4)/2;
        }
      }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
      // Every event goes to both detectors and is consumed, so this view receives the whole
      // gesture; invalidate then schedules onDraw.
      scaleDetector.onTouchEvent(event);
      gestureDetector.onTouchEvent(event);
      invalidate();
      return true;
    }

    @Override
    public boolean wantGestures()
    {
      return false;
    }
  }
}
