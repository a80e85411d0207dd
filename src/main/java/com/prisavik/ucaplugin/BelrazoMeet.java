/*
 * Hosts a meeting screen and keeps the meeting's session, controller, config, banner view and call
 * timer in static fields, so that the static methods called from elsewhere (timer, VoIP, banner
 * text) act on whichever instance is current. onCreate builds the session config and banner, then
 * either joins the meet named in the intent through the repository ("join") or wraps the existing
 * session ("show"). Both paths end in setUpMeetView, which attaches the meet fragment and its
 * listeners on the main thread. onDestroy stops the timer and cleans up and clears the shared
 * session and controller.
 */
package com.prisavik.ucaplugin;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.prisavik.ucang.R;
import com.prisavik.ucang.wrapper;
import com.belrazo.sdk.ChatClient;
import com.belrazo.sdk.client.ChatClientDelegate;
import com.belrazo.sdk.common.ActionListener;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.EventListener;
import com.belrazo.sdk.meet.controller.MeetSessionConfig;
import com.belrazo.sdk.meet.controller.MeetSessionController;
import com.belrazo.sdk.meet.model.Meet;
import com.belrazo.sdk.meet.model.MeetSession;
import com.belrazo.sdk.meet.repo.MeetRepo;

public class BelrazoMeet extends AppCompatActivity
{
  private ChatClientDelegate chatClientDelegate;
  private MeetRepo meetRepo;
  /**
   * Created again on each startCallTimer call and kept static so stopCallTimer can remove the same
   * runnable from the same handler.
   */
  private static Handler timerHandler;
  private static Runnable timerRunnable;
  private static Handler mainHandler = new Handler(Looper.getMainLooper());
  /**
   * Static so setBannerText can reach it from static callers; onDestroy clears it only when it
   * still belongs to the dying instance.
   */
  private static TextView bannerView;

  private static MeetSessionController sessionController;
  private static MeetSession meetSession;
  private static MeetSessionConfig sessionConfig;

  /**
   * Called only from the main-thread runnable in setUpMeetView, once the fragment and listeners
   * are in place.
   */
  private void hideProgressSpinner()
  {
    ProgressBar progressBar = findViewById(R.id.belrazo_meet_progress_spinner);
    progressBar.setVisibility(View.GONE);
  }

  private void joinMeet(Intent intent)
  {
    String meetId = intent.getStringExtra("meetId");
    // Without a meet ID there is nothing to join, so the screen closes.
    if (meetId == null) {
      finishOnMainThread();
    } else {
      meetRepo.joinMeet(meetId, new ApiCallback<MeetSession>() {
        @Override
        public void onCompleted(final MeetSession session) {
          ucaPlugin.belrazoReportResult("\"{\\\"messageId\\\":25, \\\"data\\\":{\\\"meetID\\\":\\\"" + meetId + "\\\"}}\"");
          BelrazoMeet.meetSession = session;
          BelrazoMeet.sessionController = chatClientDelegate.createMeetSessionController(meetSession);
          setUpMeetView();
        }

        @Override
        public void onError(final int errorCode, final String errorMessage)
        {
          // The report is a quoted string that itself holds JSON, so the message is escaped once
          // for the inner JSON and again for the outer string: a"b becomes a\"b, then a\\\"b.
          ucaPlugin.belrazoReportResult("\"{\\\"messageId\\\":26, \\\"data\\\":{\\\"belrazoErrorCode\\\":" + errorCode + ", \\\"belrazoErrorMessage\\\":\\\"" + escapeJson(escapeJson(String.valueOf(errorMessage))) + "\\\"}}\"");
          finishOnMainThread();
        }
      });
    }
  }

  /**
   * Backslashes are doubled first so the backslashes added in front of quotes are not doubled
   * again.
   */
  private static String escapeJson(String text) {
    return text.replace("\\", "\\\\").replace("\"", "\\\"");
  }

  /**
   * Repaints the banner with the elapsed time since startTime, rescheduling itself every 500 so
   * the shown second never lags by more than half a tick.
   */
  public static void startCallTimer(long startTime) {
      timerHandler = new Handler(Looper.getMainLooper());
      final long startTimeInstance = startTime;

    timerRunnable = new Runnable() {
      public void run() {
        String string1;
        String string2;
        String string3;
        long now = System.currentTimeMillis() - startTimeInstance;
        // Trace for 3,725,000 elapsed: 3725 seconds gives hours 1, minutes 62 % 60 = 2, seconds 5,
        // shown as 01:02:05; under an hour, 125 seconds shows as 02:05.
        int seconds = (int) now / 1000;
        int minutes = seconds / 60 % 60;
        int hours = seconds / 3600;
        seconds = seconds % 60;
        boolean isHour = hours > 0;

        string1 = (hours < 10) ? "0" + Integer.toString(hours) : Integer.toString(hours);
        string2 = (minutes < 10) ? "0" + Integer.toString(minutes) : Integer.toString(minutes);
        string3 = (seconds < 10) ? "0" + Integer.toString(seconds) : Integer.toString(seconds);
        if (isHour) {
            setBannerText(ucaPlugin.returnToCallLocaleString + " " + string1 + ":" + string2 + ":" + string3);
          } else {
            setBannerText(ucaPlugin.returnToCallLocaleString + " " + string2 + ":" + string3);
        }
        timerHandler.postDelayed(this, 500);
      }
    };
    timerHandler.postDelayed(timerRunnable, 0);
  }

  /**
   * Does nothing when no session is held. Joining reports message 36 only from the success
   * callback, and join errors are ignored. Leaving reports 37 straight away.
   */
  public static void setVoIPConnected(boolean voipConnected) {
      if (BelrazoMeet.meetSession != null) {
      if (voipConnected) {
        BelrazoMeet.meetSession.joinVoIP(false, new ApiCallback<Void>() {
          @Override
          public void onCompleted(Void result)
          {
            ucaPlugin.belrazoReportResult("\"{\\\"messageId\\\":36}\"");
          }
          @Override
          public void onError(int errorCode, String errorMessage) {
          }
          });
      } else {
        BelrazoMeet.meetSession.leaveVoIP();
        ucaPlugin.belrazoReportResult("\"{\\\"messageId\\\":37}\"");
      }
    }
  }

  /**
   * Starts this activity with action "show", which onCreate handles by wrapping the existing
   * session rather than joining again.
   */
  public static void showMeet(Context context) {
    Intent intent = new Intent(context, BelrazoMeet.class);
    intent.putExtra("action","show");
    context.startActivity(intent);
  }

  private void setUpMeetView()
  {
    MeetSession session = meetSession;
    if (session != null) {
      final Meet meet = session.getMeet();
      if (meet != null) {
        // Fragment transactions and view changes must run on the main thread, and joinMeet calls
        // this from the repository callback.
        mainHandler.post(new Runnable() {
          @Override
          public void run()
          {
            final String id = meet.getID();
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.meet_frame);
            // Reuses a fragment already in the frame so that a re-run does not stack a second
            // fragment.
            if (fragment == null) {
              fragment = sessionController.createMeetFragment();
              getSupportFragmentManager().beginTransaction().add(R.id.meet_frame, fragment).commit();
            }
            sessionController.setMeetSessionConfig(sessionConfig);
            //Set switch to normal view action listener
            sessionController.setSwitchToNormalViewActionListener(new ActionListener<Void>() {
              @Override
              public void onAction(View view, Void param)
              {
                showMeet(BelrazoMeet.this);
                }
            });

            // Leaving floating view simply closes this activity.
            sessionController.setSwitchToFloatingViewActionListener(new ActionListener<Void>() {
              @Override
              public void onAction(View view, Void param)
              {
                finish();
                }
            });

            //Set invite member action listener
            sessionController.setInviteMemberActionListener(new ActionListener<Void>()
            {
              @Override
              public void onAction(View view, Void param)
              {
                // Started from the application context, which is not an activity, so
                // FLAG_ACTIVITY_NEW_TASK is required; message 32 then reports the invite with the
                // meet ID.
                Context context = getApplicationContext();
                Intent intent = new Intent(context, wrapper.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                ucaPlugin.belrazoReportResult("\"{\\\"messageId\\\":32, \\\"data\\\":{\\\"meetID\\\":\\\"" + id + "\\\"}}\"");
              }
            });

            meetSession.setOnMeetEndedEventListener(new EventListener<Void>() {
              @Override
              public void onEvent(Void param)
              {
                // Reports the meet as ended (29) and VoIP as left (37) before closing the screen.
                ucaPlugin.belrazoReportResult("\"{\\\"messageId\\\":29, \\\"data\\\":{\\\"meetID\\\":\\\"" + id + "\\\"}}\"");
                ucaPlugin.belrazoReportResult("\"{\\\"messageId\\\":37}\"");
                finish();
              }
            });

          meetSession.setOnVoIPStateEventListener(new EventListener<MeetSession.VoIPState>() {
            @Override
            public void onEvent(MeetSession.VoIPState voIPState) {
              if (voIPState == MeetSession.VoIPState.VoIP_JOINED) {
                ucaPlugin.belrazoReportResult("\"{\\\"messageId\\\":36}\"");
              } else if (voIPState == MeetSession.VoIPState.VoIP_LEFT) {
                ucaPlugin.belrazoReportResult("\"{\\\"messageId\\\":37}\"");
              }
            }
          });
            hideProgressSpinner();
            // Tapping the banner closes the screen, like the floating-view action.
            bannerView.setOnClickListener(new View.OnClickListener()
            {
              @Override
              public void onClick(View v) {
                finish();
              }
            });
          }
        });
      }
    }
  }

  /**
   * Resets the banner to the minimise-sharing text whether or not a timer was running.
   */
  public static void stopCallTimer() {
    if (timerHandler != null) {
      timerHandler.removeCallbacks(timerRunnable);
    }
      setBannerText(ucaPlugin.minimiseSharingLocaleString);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_belrazo_meet);
    Intent intent = getIntent();
    // finishOnMainThread only posts finish, so the early return is still needed to skip the rest
    // of setup.
    if (intent == null) {
      finishOnMainThread();
      return;
    }
    ucaPlugin.getActiveCallStartedTime();
    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
    getWindow().setStatusBarColor(getResources().getColor(R.color.micollab_statusbar_color));

    // Static config that setUpMeetView applies to the controller: meet ID, link and minimize view
    // hidden; VoIP and telephony enabled.
    sessionConfig = new MeetSessionConfig();
    sessionConfig.setMeetIDEnabled(false);
    sessionConfig.setMeetLinkEnabled(false);
    sessionConfig.setVoIPEnabled(true);
    sessionConfig.setTelephonyEnabled(true);
    sessionConfig.setMinimizeViewEnabled(false);
    bannerView = findViewById(R.id.belrazo_meet_banner);
    // A missing or unreadable font asset only logs, leaving the default typeface.
    try {
      Typeface type = Typeface.createFromAsset(getAssets(), "www/resources/MuseoSans/MuseoSans_500.otf");
      bannerView.setTypeface(type);
    } catch (Exception e) {
      e.printStackTrace();
    }
    setBannerText(ucaPlugin.minimiseSharingLocaleString);

    ChatClientDelegate clientDelegate = ChatClient.getClientDelegate();
    chatClientDelegate = clientDelegate;
    if (clientDelegate == null) {
      finishOnMainThread();
      return;
    }
    meetRepo = clientDelegate.createMeetRepo();
    String action = intent.getStringExtra("action");

    if (action.equals("join")) {
      joinMeet(intent);
    } else if (action.equals("show")) {
      // With "show", a controller is created from null and the session is taken from it instead of
      // joining.
      BelrazoMeet.sessionController = clientDelegate.createMeetSessionController(null);
      meetSession = sessionController.getMeetSession();
      setUpMeetView();
    } else {
      finishOnMainThread();
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    stopCallTimer();
    // Another instance may already have replaced the static banner; only this instance's own view
    // is cleared, so setBannerText skips it.
    if (bannerView != null && bannerView == findViewById(R.id.belrazo_meet_banner)) {
      bannerView = null;
    }
    if (meetSession != null) {
      meetSession.cleanup();
      meetSession = null;
    }

    if (sessionController != null) {
      sessionController.cleanup();
      sessionController = null;
    }
  }

  /**
   * Posts finish so it runs on the main thread even when called from repository callbacks, and
   * after onCreate returns.
   */
  private void finishOnMainThread() {
    mainHandler.post(new Runnable() {
      @Override
      public void run()
      {
        finish();
      }
    });
  }

  public static void setBannerText(String text) {
    final String textToDisplay = text;

    mainHandler.post(new Runnable() {
      @Override
      public void run()
      {
        // Skips the update when no banner exists, for example after onDestroy cleared it.
        if (bannerView != null) {
          bannerView.setText(textToDisplay);
        }
      }
    });
  }
}
