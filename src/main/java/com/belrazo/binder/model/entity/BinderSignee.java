/*
 * Models one signee of a signature file. Scalar fields come from cached properties, while the two
 * element lists are fetched with RETRIEVE_LIST requests whose listeners append
 * BinderSignatureElement entities. getStatus combines this signee's submitted state with the
 * current signature file from getSignFile to produce a single code. From that file it uses the
 * ordered signee list, the sign status and whether signing is ordered.
 */
package com.belrazo.binder.model.entity;

import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.isdk.util.TextUtils;

import lib.common.util.text.TextUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BinderSignee extends EntityBase {
    public UserObject mActor;

    public UserObject getActor() {
        // The cached actor is kept while the actor id stays the same, rebuilt on a new id, and
        // dropped when the property is empty.
        String userId = (String) super.getProperty("actor");
        if (!TextUtil.isEmpty(userId)) {
            if (mActor == null || !TextUtil.equals(mActor.getId(), userId)) {
                mActor = new UserObject(mObjectId, userId);
            }

        } else {
            mActor = null;
        }

        return mActor;
    }

    public long getCreatedTime() {
        return super.getPropertyLongValue("created_time");
    }

    public String getDeclineReason() {
        return getProperty("msg");
    }

    public int getElementCount() {
        return super.getPropertyIntValue("elements_count");
    }

    public List<BinderSignatureElement> getElements() {
        // The returned list is the one the listener appends to. It stays empty unless the response
        // code is SUCCESS and an elements list is present.
        final List<BinderSignatureElement> elements = new ArrayList<>();
        JsonRequest jsonRequest = new JsonRequest("RETRIEVE_LIST");
        jsonRequest.setRequestId(UUID.randomUUID().toString());
        jsonRequest.setItemId(mId);
        jsonRequest.setObjectId(mObjectId);
        jsonRequest.addDataItem("property", "elements");
        mBinderSdk.sendRequest(jsonRequest, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String errorMessage) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    JsonResponseData datas = response.getDatas();
                    List<JsonResponseData> list = datas.datasWithKey("elements");
                    if (list != null) {
                        for (JsonResponseData data : list) {
                            final String id = data.stringValueWithKey("id");
                            EntityBase entity = new BinderSignatureElement();
                            entity.setId(id);
                            entity.setObjectId(mObjectId);
                            elements.add((BinderSignatureElement) entity);
                        }
                    }
                }
            }
        });

        return elements;

    }

    /**
     * A new SignatureFile is built on every call, unlike the cached getters, and null is returned
     * when there is no current_signature id.
     */
    public SignatureFile getSignFile() {
        String id = getProperty("current_signature");
        if (!TextUtils.isEmpty(id)) {
            SignatureFile mSignatureFile = new SignatureFile();
            mSignatureFile.setId(id);
            mSignatureFile.setObjectId(mObjectId);
            return mSignatureFile;
        }
        return null;
    }

    // Status codes: 0 not in the signing list, 1 waiting, 2 signing,
    // 3 submitted without elements, 4 submitted with elements, 5 file sign status 40
    public int getStatus() {
        SignatureFile mSignFile = getSignFile();
        if (mSignFile == null) {
            return 0;
        }
        List<BinderSignee> orderedSignees = mSignFile.getOrderedSigneesToSign();

        // contains relies on BinderSignee equality to find this signee in the file's ordered list.
        if (!orderedSignees.contains(this)) {
            return 0;
        } else if (isSubmitted()) {
            int submittedCount = getSubmittedElementCount();
            if (submittedCount == 0) {
                return 3;
            } else {
                return 4;
            }
        } else if (mSignFile.getSignStatus() == 40) {
            return 5;
        } else {
            // Without ordered signing, every listed signee that has not submitted is signing (2).
            // With ordered signing, only the signee equal to getCurrentSignee gets 2, and the
            // others wait (1).
            boolean order = mSignFile.isOrderSign();
            if (!order) {
                return 2;
            } else {
                BinderSignee next = mSignFile.getCurrentSignee();
                if (next.equals(this)) {
                    return 2;
                } else {
                    return 1;
                }
            }
        }
    }

    public int getSubmittedElementCount() {
        return super.getPropertyIntValue("submitted_elements_count");
    }

    public List<BinderSignatureElement> getSubmittedElements() {
        // Follows the same request and listener pattern as getElements but reads the
        // submitted_elements property.
        final List<BinderSignatureElement> elements = new ArrayList<>();
        JsonRequest jsonRequest = new JsonRequest("RETRIEVE_LIST");
        jsonRequest.setRequestId(UUID.randomUUID().toString());
        jsonRequest.setItemId(mId);
        jsonRequest.setObjectId(mObjectId);
        jsonRequest.addDataItem("property", "submitted_elements");
        mBinderSdk.sendRequest(jsonRequest, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String errorMessage) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    JsonResponseData datas = response.getDatas();
                    List<JsonResponseData> list = datas.datasWithKey("submitted_elements");
                    if (list != null) {
                        for (JsonResponseData data : list) {
                            String id = data.stringValueWithKey("id");
                            EntityBase elelement = new BinderSignatureElement();
                            elelement.setId(id);
                            elelement.setObjectId(mObjectId);
                            elements.add((BinderSignatureElement) elelement);
                        }
                    }
                }
            }
        });

        return elements;
    }

    public long getUpdatedTime() {
        return super.getPropertyLongValue("updated_time");
    }

    public boolean isAnonymousSignee() {
        return super.getPropertyBoolValue("is_anonymous");
    }

    public boolean isCompleted() {
        // A signee that submitted with zero submitted elements does not count as completed, which
        // matches status 3 rather than 4 in getStatus.
        return isSubmitted() && getSubmittedElementCount() > 0;
    }

    public boolean isDeleted() {
        return super.getPropertyBoolValue("is_deleted");
    }

    public boolean isSubmitted() {
        return super.getPropertyBoolValue("is_submitted");
    }
}
