package com.belrazo.binder.model.entity;

import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;

import lib.common.util.text.TextUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BinderTodo extends AbsTodo {

    @Override
    public boolean equals(Object obj) {
        if (super.equals(obj)) {
            return true;
        }
        if (obj instanceof BinderTodo) {
            if (this.getSequence() == ((BinderTodo) obj).getSequence()) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    public int getActivityCount() {
        // The long property is narrowed with a cast, which keeps only its low 32 bits;
        // getCommentCount does the same.
        return (int) super.getPropertyLongValue("activity_count");
    }

    @Override
    public String getBinderId() {
        return super.getProperty("binder_id");
    }

    @Override
    public int getCommentCount() {
        return (int) super.getPropertyLongValue("comment_count");
    }

    public List<BinderComment> getComments() {
        final List<BinderComment> comments = new ArrayList<>();
        String requestId = UUID.randomUUID().toString();
        JsonRequest jsonRequest = new JsonRequest("RETRIEVE_LIST");
        jsonRequest.setRequestId(requestId);
        jsonRequest.setObjectId(mObjectId);
        jsonRequest.setItemId(mId);
        jsonRequest.addDataItem("property", "todo_comments");
        mBinderSdk.sendRequest(jsonRequest, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String errorMessage) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    JsonResponseData datas = response.getDatas();
                    if (datas != null) {
                        List<JsonResponseData> list = datas.datasWithKey("todo_comments");
                        if (list != null) {
                            for (JsonResponseData data : list) {
                                String id = data.stringValueWithKey("id");
                                BinderComment comment = new BinderComment();
                                comment.setId(id);
                                comment.setObjectId(mObjectId);
                                comments.add(comment);
                            }
                        }
                    }
                }
            }
        });
        return comments;
    }

    @Override
    public long getCreatedTime() {
        return super.getPropertyLongValue("created_time");
    }

    @Override
    public long getDueDate() {
        return super.getPropertyLongValue("due_date");
    }

    public BinderFeed getOriginalFeed() {
        String feedId = super.getProperty("base_object_feed");
        if (!TextUtil.isEmpty(feedId)) {
            // mOriginalFeed is reused while base_object_feed keeps the same id, replaced on a new
            // id, and set to null when the property is empty.
            if (mOriginalFeed == null || !TextUtil.equals(feedId, mOriginalFeed.getId())) {
                mOriginalFeed = new BinderFeed();
                mOriginalFeed.setId(feedId);
                mOriginalFeed.setObjectId(mObjectId);
            }
        } else {
            mOriginalFeed = null;
        }
        return mOriginalFeed;
    }

    @Override
    public List<BinderReference> getReferences() {
        List<BinderReference> references = new ArrayList<>();
        ArrayList<String> refList = super.getPropertyStringArrayValue("todo_references");
        if (refList != null) {
            for (String id : refList) {
                BinderReference reference = new BinderReference();
                reference.setId(id);
                reference.setObjectId(mObjectId);
                List<EntityBase> fileList = reference.getFiles();
                if (!reference.isOriginalFileDeleted() && fileList != null && !fileList.isEmpty()) {
                    references.add(reference);
                }
            }
        }

        return references;
    }

    @Override
    public boolean hasReferences() {
        return super.getPropertyBoolValue("has_references");
    }

    @Override
    public boolean isDeleted() {
        return super.getPropertyBoolValue("is_deleted");
    }

    public boolean isServerTodo() {
        return super.getPropertyBoolValue("is_server_todo");
    }
}
