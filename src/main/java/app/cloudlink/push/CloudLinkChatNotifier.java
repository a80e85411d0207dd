/*
 * Turns a chat push message into a system notification while the app is in the background.
 * onPushReceived filters by foreground state and a saved token. parsePushMessage then picks a
 * title and body from the push content and starts either a bulk user-name lookup or a conversation
 * lookup. Their answers come back through onMessage and onResult, which replace user ids with
 * names and either chain to the conversation lookup or post the notification. A first response
 * containing "failed" triggers one token refresh, after which onComplete repeats the failed
 * lookup. The fields carry one push's state across these asynchronous callbacks, and parsing a new
 * push overwrites them.
 */
package app.cloudlink.push;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.prisavik.ucang.R;
import com.prisavik.ucang.wrapper;
import com.prisavik.ucaplugin.MiPushReceiver;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the callback for all three background tasks: CompletionCallback after a token refresh,
 * MessageCallback for the user lookup and ResultCallback for the conversation lookup.
 */
public class CloudLinkChatNotifier implements CompletionCallback, MessageCallback, ResultCallback {
    private static final String TAG = "CLPushNotification";

    private final Context context;
    private final String tag = "CloudLinkChat";
    private String title = null;
    private String body = null;
    private String token = null;
    private String cloud = null;
    private String refreshToken = null;
    private String accessToken = null;
    /**
     * When true, the user-name step is followed by a conversation lookup before notifying. It is
     * set for mentions and for action cards that hold a meeting join link.
     */
    private Boolean mentioned = false;
    /**
     * Chooses where the sender's name goes. True prefixes it to the body as "name: ", which
     * onResult later splits back into the title. False makes the name the title.
     */
    private Boolean prependName = false;
    /**
     * Records that the lookup which failed was the conversation one, so onComplete knows which
     * request to repeat after a refresh.
     */
    private Boolean streamFetchPending = false;

    /**
     * Counts finished token refreshes. A failure triggers a refresh only while this is 0, and it
     * is never reset, so an instance refreshes at most once.
     */
    private int retryCount = 0;
    private CloudLinkChatNotifier self;
    /**
     * The ids sent to the bulk user lookup, kept so onComplete can resend the same request after a
     * refresh.
     */
    private List pendingUserIds = null;

    private String senderId = null;
    /**
     * The whole push JSON, passed along with the notification through toPayloadJson.
     */
    private JSONObject payload = null;
    private String conversationId = null;

    public CloudLinkChatNotifier(final Context context) {
        this.context = context;
        self = this;
    }

    /**
     * Returns true only if a running process named after this package has foreground importance. A
     * null process list or a null wrapper.getInstance() counts as background.
     */
    private boolean isAppInForeground(final Context context) {
        final ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        final List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();

        if (processes == null || wrapper.getInstance() == null) {
            return false;
        }

        final String packageName = context.getPackageName();

        for (final ActivityManager.RunningAppProcessInfo process : processes) {
            if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && process.processName.equals(packageName)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Joins the items' string forms with the separator between them and none at the end, e.g.
     * ["a","b"] with "," gives "a,b". A null or empty list gives "".
     */
    private String join(final String separator, final List items) {
        final String joinedItems;

        if (items != null && items.size() > 0) {
            final StringBuilder itemsBuilder = new StringBuilder();

            for (int index = 0; index < items.size(); index++) {
                itemsBuilder.append(items.get(index));

                if (index != items.size() - 1) {
                    itemsBuilder.append(separator);
                }
            }

            joinedItems = itemsBuilder.toString();
        } else {
            joinedItems = "";
        }

        return joinedItems;
    }

    /**
     * Handles the conversation lookup. A first "failed" answer sets streamFetchPending and
     * refreshes the token. Any other answer clears the flag, and only an answer containing
     * "_embedded" is parsed.
     */
    @Override
    public void onResult(String resp) {
        if (resp != null && resp.contains("failed") && retryCount == 0) {
            streamFetchPending = true;
            Log.d(TAG, "onStreamFetched() => refreshTokenCall() ");

            startTokenRefresh();
        } else {
            streamFetchPending = false;

            if (resp != null && resp.contains("_embedded")) {
                Log.d(TAG, "onStreamFetched() => success processing message ");

                try {
                    JSONObject topJson = new JSONObject(resp);
                    String hidden = topJson.getString("hidden");

                    // A hidden conversation ends the flow without a notification.
                    if (hidden.equals("true")) { return; }

                    String streamContentType = topJson.getString("stream");

                    if (streamContentType.equals("true")) {
                        // for a stream, the stream name is shown in the title
                        title = topJson.getString("name");
                    } else {
                        // sender should be the first part of the message,
                        // it is expected that the sender match has been performed in the onUsernameFetched
                        int colonIndex = body.indexOf(':');

                        // Splits at the first colon and skips the ": " that onMessage inserted,
                        // e.g. body "Ana: hi" gives title "Ana" and body "hi". A body with no
                        // colon keeps the current title.
                        if (colonIndex >= 0) {
                            title = body.substring(0, colonIndex);
                            body = body.substring(colonIndex + 2);
                        }
                    }

                    MiPushReceiver.showNotification(context, title, body, toPayloadJson(), "com.prisavik.ucang.messages_channel_1");
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Runs after each refresh attempt, whether or not it saved a token. Incrementing retryCount
     * first means the repeated lookup cannot refresh again. The flag set in onResult chooses
     * between repeating the conversation lookup and the user lookup.
     */
    @Override
    public void onComplete() {
        retryCount += 1;

        if (streamFetchPending) {
            fetchStream(conversationId);
        } else {
            fetchUserNames(pendingUserIds);
        }
    }

    /**
     * Handles the bulk user lookup. A null answer, a failure after the one refresh, or an answer
     * without "_embedded" ends the flow silently.
     */
    @Override
    public void onMessage(String resp) {
        if (resp != null) {
            if (resp.contains("failed") && retryCount == 0) {
                Log.d(TAG, "onUserNameFetched() => refreshTokenCall() ");

                startTokenRefresh();
            } else {
                if (resp.contains("_embedded")) {
                    Log.d(TAG, "onUserNameFetched() => success processing message ");

                    try {
                        JSONObject topJson = new JSONObject(resp);
                        JSONObject embedded = topJson.getJSONObject("_embedded");
                        JSONArray users = embedded.getJSONArray("items");

                        // For each returned user, senderId.contains(guid) is a substring test, so
                        // the sender matches when its id includes that user's id.
                        for (int idx = 0, count = users.length(); idx < count; idx++) {
                            JSONObject user = users.getJSONObject(idx);
                            String guid = user.getString("userId");
                            String name = user.getString("name");

                            // the sender's name goes in front of the body or into the title
                            if (senderId.contains(guid)) {
                                if (prependName) {
                                    body = name + ": " + body;
                                } else {
                                    title = name;
                                }
                            }

                            // Replaces every occurrence of the id, covering @mentions and the id
                            // formatted into location and attachment texts. For example, "hi
                            // @ab-1" with user ab-1 named Ana becomes "hi @Ana"; the @ stays
                            // because only the id is replaced.
                            body = body.replace(guid, name);
                        }

                        // mentions and meeting invites need the stream details before notifying
                        if (mentioned) {
                            fetchStream(conversationId);
                        } else {
                            MiPushReceiver.showNotification(context, title, body, toPayloadJson(), "com.prisavik.ucang.messages_channel_1");
                        }
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
    }

    public void onPushReceived(JSONObject push) {
        // only notify while the app is not in the foreground, and with a saved CloudLink token:
        // without one there is nothing to fetch
        if (!isAppInForeground(context) && context.getSharedPreferences("com.prisavik.ucang.clchat", Context.MODE_PRIVATE)
                .getString("CloudLinkToken", null) != null) {
            parsePushMessage(push);
        }
    }

    public ArrayList extractMentionedIds(String str) {
        // collects the distinct user ids mentioned in the text,
        // the @ character indicates an upcoming user id
        Pattern pattern = Pattern.compile("@[a-f0-9\\-]+");
        ArrayList users = new ArrayList();
        Matcher matcher = pattern.matcher(str);

        while (matcher.find()) {
            String userId = matcher.group().substring(1);

            if (!users.contains(userId)) {
                users.add(userId);
            }
        }

        return users;
    }

    public String getAccessToken() {
        return this.accessToken;
    }

    public String getCloud() {
        return this.cloud;
    }

    /**
     * Wraps the stored push under the key "payload", as {"payload":{...}}. A JSONException is only
     * printed, and the result is then "{}".
     */
    public String toPayloadJson() {
        JSONObject simplePayloadJson = new JSONObject();

        try {
            simplePayloadJson.put("payload", this.payload);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        return simplePayloadJson.toString();
    }

    public String getRefreshToken() {
        return this.refreshToken;
    }

    /**
     * A cloud value of "dev" selects the development chat host and any other value the public one;
     * serverOr may replace either. The conversation id is appended to the fixed path. cloud must
     * already be set by loadCredentials.
     */
    public String buildStreamUrl(String guid) {
        String baseUrl;

        if (cloud.equals("dev")) {
            Log.d(TAG, "retrieveCloudLinkUser() CloudLink cloud evaluated as 'dev'");

            baseUrl = "chat.dev.api.cloud.example";
        } else {
            Log.d(TAG, "retrieveCloudLinkUser() CloudLink cloud evaluated as 'public'");

            baseUrl = "chat.api.cloud.example";
        }

        return serverOr("https://" + baseUrl) + "/2017-09-01/conversations/" + guid;
    }

    /**
     * Uses the same host choice on the admin service. The ids become one comma-separated items
     * parameter, e.g. ids a and b end the URL with "users?items=a,b".
     */
    public String buildUsersUrl(List ids) {
        String baseUrl;

        if (cloud.equals("dev")) {
            Log.d(TAG, "retrieveCloudLinkUser() CloudLink cloud evaluated as 'dev'");

            baseUrl = "admin.dev.api.cloud.example";
        } else {
            Log.d(TAG, "retrieveCloudLinkUser() CloudLink cloud evaluated as 'public'");

            baseUrl = "admin.api.cloud.example";
        }

        return serverOr("https://" + baseUrl) + "/2017-09-01/users?items=" + join(",", ids);
    }

    /**
     * The setting CloudLinkServer in the same preferences, a scheme and host such as
     * "http://127.0.0.1:8080", replaces the cloud's host in every CloudLink request when it is set.
     */
    String serverOr(String cloudHost) {
        return context.getSharedPreferences("com.prisavik.ucang.clchat", Context.MODE_PRIVATE).getString("CloudLinkServer", cloudHost);
    }

    /**
     * Handles two push shapes. A push with content.mentionedIn notifies only for text/plain
     * mentions, with the sender's name prefixed to the body. Any other push starts from the
     * default title and body strings and refines them by contentType. A missing key anywhere
     * throws JSONException, which is logged and ends the flow.
     */
    public void parsePushMessage(JSONObject json) {
        // Reset first, so a content type that extracts no mentions still starts from an empty
        // list.
        pendingUserIds = new ArrayList();

        try {
            payload = json;

            JSONObject content = json.getJSONObject("content");

            if (content.has("mentionedIn")) {
                mentioned = true;

                JSONObject mentionedIn = content.getJSONObject("mentionedIn");

                senderId = mentionedIn.getString("createdBy");
                conversationId = mentionedIn.getString("conversationId");

                String contentType = mentionedIn.getString("contentType");

                // Mentions with any other content type fall through without a request, so they
                // show no notification.
                if (contentType.equals("text/plain")) {
                    prependName = true;
                    body = mentionedIn.getString("body");
                    pendingUserIds = extractMentionedIds(body);

                    if (!pendingUserIds.contains(senderId)) {
                        // the sender's name is needed for the notification
                        pendingUserIds.add(senderId);
                    }

                    // the user names are fetched by a bulk user API call
                    fetchUserNames(pendingUserIds);
                }
            } else {
                senderId = content.getString("createdBy");
                conversationId = content.getString("conversationId");
                // These defaults stay when the push has no usable body or has an unlisted content
                // type.
                title = context.getString(R.string.new_cloud_chat_message);
                body = context.getString(R.string.new_cloud_chat_click_to_view);

                if (content.has("body")) {
                    String contentBody = content.getString("body");
                    String contentType = content.getString("contentType");
                    List supportedContentTypes = new ArrayList();

                    supportedContentTypes.add("text/plain");
                    supportedContentTypes.add("application/vnd.prisavik.quoted-message");

                    if (supportedContentTypes.contains(contentType)) {
                        // A quoted message carries JSON whose content.body holds the new text.
                        if (contentType.equals("application/vnd.prisavik.quoted-message")) {
                            JSONObject contentBodyJson = new JSONObject(contentBody);

                            contentBody = contentBodyJson.getJSONObject("content").getString("body");
                        }

                        pendingUserIds = extractMentionedIds(contentBody);
                        body = contentBody;
                    } else if (contentType.equals("application/vnd.prisavik.location")) {
                        // The sender id is formatted into the text so that the later name lookup
                        // replaces it with the sender's name.
                        body = String.format(context.getString(R.string.new_cloud_chat_shared_location), senderId);
                    } else if (contentType.equals("application/vnd.prisavik.attachment")) {
                        body = String.format(context.getString(R.string.new_cloud_chat_upload_file), senderId);
                    } else if (contentType.equals("application/vnd.prisavik.action-card")) {
                        JSONObject contentBodyJson = new JSONObject(contentBody);

                        body = contentBodyJson.getString("body");

                        Log.d(TAG, "application/vnd.prisavik.action-card notifBody " + body);

                        // A meeting join link in the raw card JSON marks the card as an invite.
                        // The name is then prefixed and the conversation fetched, as for a
                        // mention.
                        Pattern pattern = Pattern.compile("https://meet(?:.dev)?.cloud.example/join/\\d+", Pattern.CASE_INSENSITIVE);
                        Matcher matcher = pattern.matcher(contentBody);

                        if (matcher.find()) {
                            mentioned = prependName = true;
                        }
                    }

                    if (!pendingUserIds.contains(senderId)) {
                        // the sender's name is needed for the notification
                        pendingUserIds.add(senderId);
                    }

                    if (pendingUserIds.size() == 0) {
                        Log.d(TAG, "NotificationService no users to fetch");
                    } else {
                       // the user names are fetched by a bulk user API call
                        fetchUserNames(pendingUserIds);
                    }
                } else {
                    // Without a body, only being added to a conversation notifies: a POST whose
                    // subject mentions participants. A missing subject or method throws and ends
                    // the flow.
                    if (payload.getString("subject").contains("participants") && payload.getString("method").equals("POST")) {
                        // added to a stream: fetch the stream to build the notification
                        body = context.getString(R.string.added_to_cloud_stream);
                        fetchStream(conversationId);
                    }
                }
            }
        } catch(JSONException ex) {
            Log.d(TAG, "Exception in the Push message parsing ");

            ex.printStackTrace();
        }
    }

    /**
     * Re-reads the saved token on every call, so the repeated request uses a token just saved by
     * RefreshTokenTask. The token is stored as JSON text holding refresh_token and access_token.
     * On a JSONException the previous values stay.
     */
    public void loadCredentials() {
        SharedPreferences preferences = context.getSharedPreferences("com.prisavik.ucang.clchat", Context.MODE_PRIVATE);

        token = preferences.getString("CloudLinkToken", null);
        cloud = preferences.getString("CloudLinkCloud", null);

        try {
            JSONObject tok = new JSONObject(token);

            refreshToken = tok.getString("refresh_token");
            accessToken = tok.getString("access_token");
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * When done, the task calls onComplete, which repeats the pending lookup.
     */
    public void startTokenRefresh() {
        new RefreshTokenTask(self).execute();
    }

    /**
     * The response arrives in onMessage.
     */
    public void fetchUserNames(List ids) {
        loadCredentials();

        String users_reqUrl = buildUsersUrl(ids);

        Log.d(TAG, "retrieveCloudLinkUsers reqUrl = " + users_reqUrl);

        new UserNameFetchTask(self).execute(users_reqUrl);
    }

    /**
     * The response arrives in onResult.
     */
    public void fetchStream(String guid) {
        loadCredentials();

        String stream_reqUrl = buildStreamUrl(guid);

        Log.d(TAG, "retrieveStream reqUrl = " + stream_reqUrl);

        new StreamFetchTask(self).execute(stream_reqUrl);
    }

    /**
     * Stores the raw refresh response as the token, so it must be the JSON that loadCredentials
     * parses. apply() updates the in-memory preferences at once, so the loadCredentials in the
     * following request already sees the new value.
     */
    public void saveToken(String token) {
        SharedPreferences.Editor editor = context.getSharedPreferences("com.prisavik.ucang.clchat", Context.MODE_PRIVATE).edit();

        editor.putString("CloudLinkToken", token);
        editor.apply();
    }
}
