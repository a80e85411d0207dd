package sdk.core.user.local.directory;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.sdk.common.impl.UserImpl;
import com.belrazo.sdk.common.model.User;

import java.util.UUID;

/**
 * The users the signed-in user's core knows: contacts, members of the user's binders and org.
 */
public class UserDirectory {
    private static final UserDirectory sInstance = new UserDirectory();

    public static UserDirectory getInstance() {
        return sInstance;
    }

    /**
     * The known user with this id, or null.
     */
    public User getUserById(String userId) {
        return lookup("user_id", userId);
    }

    /**
     * The known user with this user name (the user part of a SIP address), or null.
     */
    public User getUserByName(String name) {
        return lookup("name", name);
    }

    private User lookup(String key, String value) {
        if (value == null || value.isEmpty()) {
            return null;
        }
        MxBinderSdk sdk = SdkFactory.getBinderSdk();
        JsonRequest request = new JsonRequest("FIND_LOCAL_USER");
        request.setRequestId(UUID.randomUUID().toString());
        request.addDataItem(key, value);
        final String[] found = new String[1];
        sdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                JsonResponseData data = response.getDatas();
                if (response.isRequestSuccess() && data != null) {
                    found[0] = data.stringValueWithKey("user_id");
                }
            }
        });
        return found[0] == null || found[0].isEmpty() ? null : new UserImpl(new UserObject(found[0], found[0]));
    }
}
