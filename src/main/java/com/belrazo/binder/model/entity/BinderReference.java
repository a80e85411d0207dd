/*
 * Represents a reference whose contained files are fetched from the binder SDK with a
 * RETRIEVE_LIST request for the reference_files property. Each returned entry becomes a BinderFile
 * or a BinderPage that shares this entity's object id. The deleted flags are read from cached
 * properties through the EntityBase helpers.
 */
package com.belrazo.binder.model.entity;

import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BinderReference extends EntityBase {
    /**
     * One list instance is reused by every getFiles call, and it is created lazily on first use.
     */
    private List<EntityBase> fileList;

    public List<EntityBase> getFiles() {
        if (fileList == null) {
            fileList = new ArrayList<>();
        }
        // Clearing the list rather than replacing it means that a list returned by an earlier call
        // is emptied and refilled as well.
        fileList.clear();
        JsonRequest jsonRequest = new JsonRequest("RETRIEVE_LIST");
        jsonRequest.setRequestId(UUID.randomUUID().toString());
        jsonRequest.setObjectId(mObjectId);
        jsonRequest.setItemId(mId);
        jsonRequest.addDataItem("property", "reference_files");
        // The listener adds to fileList, and getFiles returns that same instance, so the entries a
        // caller sees depend on when sendRequest invokes the listener. A failed response or
        // missing data leaves the list empty.
        mBinderSdk.sendRequest(jsonRequest, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String errorMessage) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    JsonResponseData datas = response.getDatas();
                    if (datas != null) {
                        List<JsonResponseData> list = datas.datasWithKey("reference_files");
                        if (list != null) {
                            for (JsonResponseData data : list) {
                                String id = data.stringValueWithKey("id");
                                String fileType = data.stringValueWithKey("type");
                                // Only the FILE and PAGE types become entities and any other type
                                // is skipped, so three entries typed FILE, PAGE and OTHER yield
                                // two list items.
                                if ("FILE".equals(fileType)) {
                                    EntityBase entity = new BinderFile();
                                    entity.setId(id);
                                    entity.setObjectId(mObjectId);
                                    fileList.add(entity);
                                } else if ("PAGE".equals(fileType)) {
                                    EntityBase entity = new BinderPage();
                                    entity.setId(id);
                                    entity.setObjectId(mObjectId);
                                    fileList.add(entity);
                                }
                            }
                        }
                    }
                }
            }
        });

        return fileList;
    }

    public boolean isDeleted() {
        return super.getPropertyBoolValue("is_deleted");
    }

    public boolean isOriginalFileDeleted() {
        return super.getPropertyBoolValue("is_original_file_deleted");
    }
}
