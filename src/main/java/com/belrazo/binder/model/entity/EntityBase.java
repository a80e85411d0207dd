package com.belrazo.binder.model.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * An object of the core, named by the object it belongs to (mObjectId: a binder, a user, ...)
 * and its own id inside it (mId; empty for the top-level object itself). Every property is read
 * from the core by these two and the property's name when it is asked for. While the cache is
 * enabled, each property is read once and kept until the cache is disabled again.
 */
public class EntityBase implements Parcelable {
    protected String mId;
    protected String mObjectId;
    protected MxBinderSdk mBinderSdk;
    private Map<String, Object> mCache;

    /**
     * Events of a download: progress, then either the local path or an error. Each names the
     * request it belongs to.
     */
    public interface OnDownloadListener {
        void onProgressUpdate(String requestId, long downloadedBytes, long totalBytes);

        void onComplete(String requestId, String localPath);

        void onError(String requestId, int errorCode, String message);
    }

    public EntityBase() {
        mBinderSdk = SdkFactory.getBinderSdk();
    }

    public EntityBase(String objectId, String id) {
        this();
        mObjectId = objectId;
        mId = id;
    }

    protected EntityBase(Parcel in) {
        this(in.readString(), in.readString());
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getObjectId() {
        return mObjectId;
    }

    public void setObjectId(String objectId) {
        mObjectId = objectId;
    }

    /**
     * Enabling starts an empty cache; disabling drops it, so later reads go to the core again.
     */
    public void setCacheEnabled(boolean enabled) {
        mCache = enabled ? new HashMap<String, Object>() : null;
    }

    private Object cached(String key) {
        return mCache == null ? null : mCache.get(key);
    }

    private <T> T cache(String key, T value) {
        if (mCache != null) {
            mCache.put(key, value);
        }
        return value;
    }

    protected String getProperty(String name) {
        Object value = cached("s:" + name);
        return value != null ? (String) value : cache("s:" + name, mBinderSdk.getPropertyStringValue(mObjectId, mId, name));
    }

    protected int getPropertyIntValue(String name) {
        Object value = cached("i:" + name);
        return value != null ? (Integer) value : cache("i:" + name, mBinderSdk.getPropertyIntValue(mObjectId, mId, name));
    }

    protected long getPropertyLongValue(String name) {
        Object value = cached("l:" + name);
        return value != null ? (Long) value : cache("l:" + name, mBinderSdk.getPropertyLongValue(mObjectId, mId, name));
    }

    protected boolean getPropertyBoolValue(String name) {
        Object value = cached("b:" + name);
        return value != null ? (Boolean) value : cache("b:" + name, mBinderSdk.getPropertyBoolValue(mObjectId, mId, name));
    }

    @SuppressWarnings("unchecked")
    protected ArrayList<String> getPropertyStringArrayValue(String name) {
        Object value = cached("a:" + name);
        return value != null ? (ArrayList<String>) value
                : cache("a:" + name, mBinderSdk.getPropertyStringArrayValue(mObjectId, mId, name));
    }

    /**
     * Asks the core for a property whose value takes time to get, such as a file that must be
     * downloaded first. The listener receives progress and then the final reply; requestId ties
     * the replies to this call.
     */
    protected void getPropertyValueAsync(String property, String requestId, MxBinderSdk.OnResponseListener listener) {
        JsonRequest request = new JsonRequest("RETRIEVE_PROPERTY");
        request.setRequestId(requestId);
        request.setObjectId(mObjectId);
        request.setItemId(mId);
        request.setReportProgress(true);
        request.addDataItem("property", property);
        mBinderSdk.sendRequest(request, listener);
    }

    /**
     * Two entities are equal when they name the same object: same object id and id.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof EntityBase)) {
            return false;
        }
        EntityBase other = (EntityBase) obj;
        return TextUtils.equals(mObjectId, other.mObjectId) && TextUtils.equals(mId, other.mId);
    }

    @Override
    public int hashCode() {
        return 31 * (mObjectId == null ? 0 : mObjectId.hashCode()) + (mId == null ? 0 : mId.hashCode());
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{objectId=" + mObjectId + ", id=" + mId + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mObjectId);
        dest.writeString(mId);
    }
}
