/*
 * Sends page-scoped requests through the shared binder SDK and hands each reply to a callback.
 * Every request starts in request(), which stamps it with the page's object id and the page's own
 * id, so init must run before any other method. Signer creation from a user, an e-mail or a JSON
 * array all ends in one list-based CREATE_SIGNEES request, whose reply signeeResult turns into a
 * BinderSignee. Element calls are built by elementRequest and answered through stringResult or
 * Requests.toVoid. The page and the page callback are fields read again when each reply arrives.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderSignee;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The default implementation of {@link PageProfileInteractor}. Elements are made on the page;
 * signers are added to, and changed in, the file sent for signing that the page belongs to.
 */
public class PageProfileInteractorImpl implements PageProfileInteractor {
    /**
     * Taken once, when the object is made; every request of this interactor goes through it.
     */
    private final MxBinderSdk sdk = SdkFactory.getBinderSdk();
    /**
     * Set by init. Reply listeners read this field and the callback field when the reply comes, so
     * a later init changes what replies still in flight use.
     */
    private BinderPage page;
    private OnPageProfileCallback callback;

    @Override
    public void init(BinderPage page, OnPageProfileCallback callback) {
        this.page = page;
        this.callback = callback;
    }

    /**
     * Requests.create gives a fresh request id and the page's object id. The item id names the
     * page; elementRequest may replace it with an element's id.
     */
    private JsonRequest request(String type) {
        JsonRequest request = Requests.create(type, page.getObjectId());
        request.setItemId(page.getId());
        return request;
    }

    /**
     * Success tells the page callback and the caller; the caller gets the last signer created.
     */
    private MxBinderSdk.OnResponseListener signeeResult(final Callback<BinderSignee> signeeCallback) {
        return new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                // On failure only the caller is told; the page callback is not.
                if (!response.isRequestSuccess()) {
                    if (signeeCallback != null) {
                        signeeCallback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                    return;
                }
                // The page callback runs before the caller's callback, on every success, even when
                // the reply lists no ids.
                if (callback != null) {
                    callback.onSigneesUpdated();
                }
                JsonResponseData data = response.getDatas();
                // No data, or no "signee_ids" key, leaves ids null, and the caller then gets a
                // null signer.
                List<String> ids = data == null ? null : data.stringArrayValueWithKey("signee_ids");
                BinderSignee signee = null;
                if (ids != null && !ids.isEmpty()) {
                    signee = new BinderSignee();
                    signee.setObjectId(page.getObjectId());
                    // The last id is taken: ids ["a", "b"] give a signer with id "b" and the
                    // page's object id, and nothing else filled in.
                    signee.setId(ids.get(ids.size() - 1));
                }
                if (signeeCallback != null) {
                    signeeCallback.onCompleted(signee);
                }
            }
        };
    }

    /**
     * All signers go in one request as a list of JSON objects; the reply is read by signeeResult.
     */
    private void createSignees(List<Object> signees, Callback<BinderSignee> signeeCallback) {
        JsonRequest request = request("CREATE_SIGNEES");
        request.addDataItem("signees", signees);
        sdk.sendRequest(request, signeeResult(signeeCallback));
    }

    /**
     * A user with an id is added by id; one without (an anonymous signer) by e-mail.
     */
    @Override
    public void createSignee(UserObject user, Callback<BinderSignee> signeeCallback) {
        List<Object> signees = new ArrayList<>();
        try {
            String userId = user.getUserId();
            // An empty user id counts as none. Without one, the anonymous e-mail is preferred,
            // then the user's e-mail.
            if (userId != null && !userId.isEmpty()) {
                signees.add(new JSONObject().put("user_id", userId));
            } else {
                String email = user.getAnonymousEmail();
                signees.add(new JSONObject().put("email", email != null ? email : user.getEmail()));
            }
        } catch (org.json.JSONException e) {
            // JSONObject.put declares a checked JSONException, so it is rethrown unchecked.
            throw new IllegalArgumentException(e);
        }
        createSignees(signees, signeeCallback);
    }

    @Override
    public void createSignee(String email, Callback<BinderSignee> signeeCallback) {
        List<Object> signees = new ArrayList<>();
        try {
            signees.add(new JSONObject().put("email", email));
        } catch (org.json.JSONException e) {
            throw new IllegalArgumentException(e);
        }
        createSignees(signees, signeeCallback);
    }

    @Override
    public void createSignees(JSONArray signees, Callback<BinderSignee> signeeCallback) {
        List<Object> list = new ArrayList<>();
        // The array's items are copied as they are. An empty array still sends a request with an
        // empty list, and a null array throws a NullPointerException here.
        for (int i = 0; i < signees.length(); i++) {
            list.add(signees.opt(i));
        }
        createSignees(list, signeeCallback);
    }

    @Override
    public void updateSigneeInitials(BinderSignee signee, String initials, boolean saveToProfile, Callback<Void> updateCallback) {
        // The item id still names the page, so the signer is named only by the "signee_id" data
        // item.
        JsonRequest request = request("UPDATE_SIGNEE");
        request.addDataItem("signee_id", signee.getId());
        request.addDataItem("initials_text", initials);
        request.addDataItem("save_to_profile", saveToProfile);
        sdk.sendRequest(request, Requests.toVoid(updateCallback));
    }

    @Override
    public void updateSigneeSignature(BinderSignee signee, String signaturePath, String imagePath, Callback<Void> updateCallback) {
        // Both paths go as given, null included, under the signer's id.
        JsonRequest request = request("UPDATE_SIGNEE");
        request.addDataItem("signee_id", signee.getId());
        request.addDataItem("signature", signaturePath);
        request.addDataItem("signature_image", imagePath);
        sdk.sendRequest(request, Requests.toVoid(updateCallback));
    }

    /** An element request: the page's, or with elementId the element's own. */
    private JsonRequest elementRequest(String type, String elementId, String svgTag, int elementType, String resourcePath) {
        JsonRequest request = request(type);
        // With no element id the item id stays the page's, as for a new element.
        if (elementId != null) {
            request.setItemId(elementId);
        }
        // The type goes only with an SVG tag, so delete and download, which pass a null tag, send
        // no type, and neither does an update without a tag.
        if (svgTag != null) {
            request.addDataItem("svg_tag", svgTag);
            request.addDataItem("type", elementType);
        }
        if (resourcePath != null) {
            request.addDataItem("resource_path", resourcePath);
        }
        return request;
    }

    /** The reply's value under the key, for the callback. */
    private static MxBinderSdk.OnResponseListener stringResult(final String key, final Callback<String> callback) {
        return new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                // Failure passes the reply's code and description; success passes the string
                // stored under the key in the reply's data.
                if (!response.isRequestSuccess()) {
                    callback.onError(response.getErrorCode(), response.getErrorDescription());
                } else {
                    callback.onCompleted(response.getDatas().stringValueWithKey(key));
                }
            }
        };
    }

    @Override
    public void createElement(String svgTag, int type, String assigneeId, String resourcePath, Callback<String> elementCallback) {
        JsonRequest request = elementRequest("CREATE_PAGE_ELEMENT", null, svgTag, type, resourcePath);
        // Only sign fields carry a signer; the key is left out when assigneeId is null.
        if (assigneeId != null) {
            request.addDataItem("assignee_id", assigneeId);
        }
        // The reply's "element_id" is the new element's id.
        sdk.sendRequest(request, stringResult("element_id", elementCallback));
    }

    @Override
    public void updateElement(String elementId, String svgTag, int type, String resourcePath, Callback<Void> updateCallback) {
        // The element's id becomes the item id; the tag, type and resource path are sent only when
        // given.
        sdk.sendRequest(elementRequest("UPDATE_PAGE_ELEMENT", elementId, svgTag, type, resourcePath),
                Requests.toVoid(updateCallback));
    }

    @Override
    public void deleteElement(String elementId, Callback<Void> deleteCallback) {
        // A delete carries only the element's id as item id.
        sdk.sendRequest(elementRequest("DELETE_PAGE_ELEMENT", elementId, null, 0, null), Requests.toVoid(deleteCallback));
    }

    @Override
    public void downloadElementResource(String elementId, String resourceName, Callback<String> resourceCallback) {
        JsonRequest request = elementRequest("DOWNLOAD_PAGE_ELEMENT_RESOURCE", elementId, null, 0, null);
        request.addDataItem("resource_name", resourceName);
        // The reply's "path" is the local file of the resource.
        sdk.sendRequest(request, stringResult("path", resourceCallback));
    }
}
