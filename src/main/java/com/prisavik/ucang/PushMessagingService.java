/*
 * Receives Firebase Cloud Messaging callbacks. Each message is passed to the running wrapper
 * instance, if any, and then to MiPushReceiver.handlePush2 whether or not such an instance exists.
 */
package com.prisavik.ucang;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.prisavik.ucaplugin.MiPushReceiver;

import app.cloudlink.push.FileLogger;

public class PushMessagingService extends FirebaseMessagingService
{
  @Override
  public void onMessageReceived(RemoteMessage remoteMessage)
  {
    FileLogger.initialize(this);
    if (wrapper.getInstance() != null)
    {
      wrapper.getInstance().onPushMessage(remoteMessage);
    }
    // Runs even with no wrapper instance, so the data payload is still handled.
    MiPushReceiver.handlePush2(this, remoteMessage.getData());
  }

  @Override
  public void onNewToken(String token)
  {
    FileLogger.debug("PushMessagingService", "onNewToken : " + token);
    // The new token is passed to the running wrapper instance, else kept for the next page.
    if (wrapper.getInstance() != null)
    {
      wrapper.getInstance().setPushToken(token);
    }
    else
    {
      wrapper.pushToken = token;
    }
  }
}
