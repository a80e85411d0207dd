/*
 * Refreshes the saved access token in the background. It posts the stored refresh token as a form
 * to the token endpoint of the notifier's cloud, or of the configured server override. A 200 or
 * 201 response body is saved as the new token. Afterwards onComplete is always called on the main
 * thread so the notifier can repeat its lookup, and failures are only logged.
 */
package app.cloudlink.push;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import java.net.HttpURLConnection;

// CloudLink authentication token refresh
class RefreshTokenTask extends AsyncTask<Void, Void, Void> {
    private final String tag = "CLPushNotification";
    /**
     * Must be the notifier class, because doInBackground casts it to read the refresh token and
     * cloud and to save the result.
     */
    private final CompletionCallback listener;

    RefreshTokenTask(CompletionCallback listener) {
        this.listener = listener;
    }

    protected Void doInBackground(Void... params) {
        HttpURLConnection connection = null;

        try {
            String refreshToken = "grant_type=refresh_token&token=" + ((CloudLinkChatNotifier) listener).getRefreshToken();
            URL url = new URL("https://authentication.api.cloud.example/2017-09-01/token");

            if (((CloudLinkChatNotifier) listener).getCloud().equals("dev")) {
                url = new URL("https://authentication.dev.api.cloud.example/2017-09-01/token");
            }
            // Keeps only the path of the chosen URL and puts it behind the override host when
            // CloudLinkServer is set. Otherwise the URL is rebuilt from its own scheme and host.
            url = new URL(((CloudLinkChatNotifier) listener).serverOr("https://" + url.getHost()) + url.getPath());

            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("charset", "US-ASCII");
            connection.setDoOutput(true);
            connection.setDoInput(true);

            // send request to CloudLink back end to refresh authentication token
            byte[] outputInBytes = refreshToken.getBytes(StandardCharsets.UTF_8);
            OutputStream os = connection.getOutputStream();
            os.write( outputInBytes );
            os.close();

            // Sends the request and waits for the status.
            int responseCode = connection.getResponseCode();

            Log.d(tag, "refreshToken response status code " + responseCode);

            // Codes 200 to 300 inclusive enter here. Codes other than 200 or 201 are read from the
            // response stream and only logged.
            if (responseCode >= 200 && responseCode <= 300) {
                Log.d("", " refreshToken request success");

                InputStreamReader isr = null;
                Boolean isError = true;

                if (responseCode == 200 || responseCode == 201) {
                    isr = new InputStreamReader(connection.getInputStream());
                    isError = false;
                    Log.d(tag, " refreshToken  resp message= " + connection.getResponseMessage());
                } else {
                    // read error
                    isr = new InputStreamReader(connection.getInputStream());
                }

                BufferedReader br = new BufferedReader(isr);
                StringBuilder sb = new StringBuilder();
                String output;

                // Each line is kept with a trailing newline, so the saved token text ends in one.
                while ((output = br.readLine()) != null) {
                    sb.append(output + "\n");
                }

                String tokenResp = sb.toString();

                if (!isError) {
                    ((CloudLinkChatNotifier) listener).saveToken(tokenResp);    // save new token, this will be loaded in the UserNameFetchTask and StreamFetchTask
                } else {
                    Log.d(tag, "Error while refreshing the Token " + tokenResp);
                }
            } else {
                Log.d(tag, "Could not get refreshToken from CL server");
            }
        } catch (Exception ex) {
            // Any exception, including a failed cast, is printed, and the task still finishes and
            // reaches onPostExecute.
            ex.printStackTrace();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        return null;
    }

    /**
     * Runs on the main thread and calls onComplete whether or not a token was saved.
     */
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);

        listener.onComplete();
    }
}
