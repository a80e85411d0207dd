/*
 * Runs the bulk user lookup as a GET in the background and passes the text to the listener's
 * onMessage on the main thread. Results follow the conversation fetch rules: the body on 2xx,
 * "failed :: <code>" otherwise, or null on an exception.
 */
package app.cloudlink.push;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

// CloudLink bulk users request AsyncTask
class UserNameFetchTask extends AsyncTask<String, Void, String> {
    private final String tag = "CLPushNotification";
    private MessageCallback listener;

    UserNameFetchTask(MessageCallback listener) {
        this.listener = listener;
    }

    private String httpGet(String reqUrl) {
        String response = null;
        HttpURLConnection connection = null;

        try {
            // The listener must be the notifier, since it is cast here to read the access token.
            String accessTokenHeader = String.format("Bearer %s", ((CloudLinkChatNotifier) listener).getAccessToken());

            connection = (HttpURLConnection) new URL(reqUrl).openConnection();
            connection.setRequestMethod("GET");
            connection.setReadTimeout(5000);
            connection.setConnectTimeout(5000);
            connection.setRequestProperty("content-type", "application/json");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Authorization", accessTokenHeader);
            connection.connect();

            int statusCode = connection.getResponseCode();

            // A non-2xx status becomes text such as "failed :: 403", which onMessage answers with
            // a single token refresh.
            if (statusCode >= 200 && statusCode < 300) {
                InputStreamReader in = new InputStreamReader(connection.getInputStream());
                // this reader uses a buffer implementation to help reduce the number of calls to the IO subsystem
                BufferedReader stream = new BufferedReader(in);
                StringBuilder builder = new StringBuilder();
                String line;

                // looping as long as there are lines available to process
                while ((line = stream.readLine()) != null) {
                    builder.append(line);
                }

                stream.close();
                in.close();

                response = builder.toString();
            } else {
                response = "failed :: " + statusCode;

                Log.d(tag, "GuidToNameAsyncTask makeGetRequest fail result & code = " + response);
            }
        } catch (Exception ex) {
            // A connect or read timeout of 5000 ms lands here and leaves the result null, which
            // onMessage ignores.
            ex.printStackTrace();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        return response;
    }

    protected String doInBackground(String... params) {
        return httpGet(params[0]);
    }

    /**
     * Runs on the main thread, where onMessage may chain to the conversation lookup.
     */
    protected void onPostExecute(String result) {
        super.onPostExecute(result);

        listener.onMessage(result);
    }
}
