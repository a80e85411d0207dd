/*
 * Handles a geofencing broadcast. For each triggering geofence it reads transition, region and
 * status out of the request id through ucaPlugin, stores the transition under the region in
 * preferences, and builds a JSON body when a status and a server URL are present. The bodies are
 * posted in order on one background thread while goAsync keeps the broadcast open, and the pending
 * result is finished after the last post.
 */
package com.prisavik.ucaplugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import app.cloudlink.push.FileLogger;

/**
 * Gets the geofence transitions that ucaPlugin registered: saves each region's transition, which
 * the next registration starts from, and posts the request id's status to the server set with
 * setServerUriAndAuth, as {"status":..., "transition":..., "region":...}.
 */
public class GeofenceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        // A null or failed event, or one without geofences, is only logged.
        if (event == null || event.hasError() || event.getTriggeringGeofences() == null) {
            FileLogger.log3(4, "GeofenceReceiver", "onReceive() - no geofence event");
            return;
        }
        final List<String> bodies = new ArrayList<>();
        for (Geofence geofence : event.getTriggeringGeofences()) {
            String requestId = geofence.getRequestId();
            Integer transition = ucaPlugin.geofenceEventFromRequestId(requestId);
            String region = ucaPlugin.geofenceSaveIdFromRequestId(requestId);
            String status = ucaPlugin.geofenceStatusFromRequestId(requestId);
            // A request id that yields no transition or no region is skipped entirely: nothing is
            // saved or posted for it.
            if (transition == null || region == null) {
                continue;
            }
            // Saved even when no status or URL allows a post, stored as the integer's decimal
            // text.
            ucaPlugin.savePreference(context, region, transition.toString());
            if (status != null && ucaPlugin.geofenceUrl != null && !ucaPlugin.geofenceUrl.isEmpty()) {
                final String body;
                try {
                    body = new JSONObject().put("status", status).put("transition", transition)
                            .put("region", region).toString();
                } catch (Exception e) {
                    continue;
                }
                bodies.add(body);
            }
        }
        if (!bodies.isEmpty()) {
            // goAsync lets onReceive return while the thread posts; the pending result must be
            // finished once, which happens after every body has been tried.
            final PendingResult pending = goAsync();
            new Thread(() -> {
                for (String b : bodies) {
                    // The URL and auth are read when each post runs, not when the bodies were
                    // collected.
                    post(ucaPlugin.geofenceUrl, ucaPlugin.geofenceAuth, b);
                }
                pending.finish();
            }).start();
        }
    }

    /**
     * Failures are logged and dropped, so one failed post does not stop the later ones or the
     * finish call.
     */
    private static void post(String url, String auth, String body) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            if (auth != null && !auth.isEmpty()) {
                connection.setRequestProperty("Authorization", auth);
            }
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes("UTF-8"));
            }
            // The response code is only logged; no status leads to a retry.
            FileLogger.log3(2, "GeofenceReceiver", "post() - status " + connection.getResponseCode());
            connection.disconnect();
        } catch (Exception e) {
            FileLogger.logException2("GeofenceReceiver", "post() - Exception: ", e);
        }
    }
}
