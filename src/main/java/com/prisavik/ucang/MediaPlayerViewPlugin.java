/*
 * Supplies a view plugin that plays the video at the config's url in a VideoView. setup only sets
 * the path. Playback starts in startPlaybackIfReady once the surface exists, and at most once per
 * view, attaching a MediaController at that point. Completion and errors are reported to the
 * PluginHost with codes 0 and 1 and the player is reset. Touches show the controller, and close
 * stops playback and hides it.
 */
package com.prisavik.ucang;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

import com.toumetis.plugin.ViewPlugin;

import org.json.JSONException;
import org.json.JSONObject;

import plugins.PluginHost;
import plugins.ViewPluginFactory;

public class MediaPlayerViewPlugin implements ViewPluginFactory
   {
   @Override
   public ViewPlugin createView(Context context, int windowWidth, PluginHost host, ViewPlugin view, JSONObject config)
      {
      VideoPluginView media;
      if (view instanceof VideoPluginView)
      {
        media = (VideoPluginView)view;
      }
      else
      {
        media = new VideoPluginView(context);
      }
      media.setup(host, config);
      return media;
   }

   private class VideoPluginView extends VideoView implements
      MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, SurfaceHolder.Callback, ViewPlugin
      {
      private PluginHost callback;
      private MediaController controller;
      private boolean started;
      private boolean surfaceReady;
      private final SurfaceHolder holder;

      public VideoPluginView(Context context)
         {
         super(context);
         setOnCompletionListener(this);
         setOnErrorListener(this);
         setClickable(true);
         holder = getHolder();
         holder.addCallback(this);
      }

      @Override
      public void surfaceChanged(SurfaceHolder holder, int format, int width,
                                 int height)
         {
         // nothing to do
      }

      @Override
      public void surfaceCreated(SurfaceHolder holder)
         {
         surfaceReady = true;
         startPlaybackIfReady();
      }

      @Override
      public void surfaceDestroyed(SurfaceHolder holder)
         {
         surfaceReady = false;
      }

      private void startPlaybackIfReady()
         {
         // Runs from surfaceCreated; the started flag keeps a recreated surface from starting
         // playback a second time.
         if (!started && surfaceReady)
            {
            controller = new MediaController(getContext());
            controller.setMediaPlayer(this);
            controller.setAnchorView(this);
            setMediaController(controller);
            start();
            started = true;
         }
      }

      public void setup(PluginHost callback, JSONObject data)
         {
         this.callback = callback;
         // A config without url throws JSONException and is reported with code 1 instead of
         // setting a path.
         try
            {
            final String url = data.get("url").toString();
            setVideoPath(url);
         }
         catch (JSONException ex)
            {
            this.callback.report(false, 1, "Can't set url");
         }
      }

      @Override
      public void close()
         {
         // Exceptions from stopPlayback are ignored so the controller is still hidden. Dropping it
         // stops later touches from showing it.
         try
            {
            stopPlayback();
         }
         catch (Exception ex)
            {
         }
         if (controller != null)
            {
            controller.hide();
            controller = null;
         }
      }

      @Override
      public View getView()
         {
         return this;
      }

      @Override
      public void onCompletion(MediaPlayer mp)
         {
         callback.report(false, 0);
         mp.reset();
      }

      @Override
      public boolean onError(MediaPlayer mp, int what, int extra)
         {
         // Returning true tells MediaPlayer the error is handled, so onCompletion is not called
         // for it as well.
         callback.report(false, 1, what, extra);
         mp.reset();
         return true;
      }

      @Override
      public boolean wantGestures()
         {
         return false;
      }
      
      @Override
        public boolean onTouchEvent(MotionEvent event)
         {
         // Touches are always consumed; before playback starts there is no controller to show.
         if (controller!=null)
            controller.show();
        return true;
      }
   }
}
