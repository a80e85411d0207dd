package com.belrazo.binder.model.entity;

import android.text.TextUtils;

import com.belrazo.binder.model.DownloadAdapter;

import java.util.UUID;

/**
 * A user, named by the object it is seen in (a binder, a group, the user itself) and the user's
 * id. An anonymous user (a signer known only by e-mail) has no id and keeps its details here.
 */
public class UserObject extends EntityBase {
    private String anonymousEmail;
    private boolean anonymousUser;
    private String initials;
    private int signFieldColor;
    private int signFieldHandlerColor;

    public UserObject() {
    }

    public UserObject(String objectId, String id) {
        super(objectId, id);
    }

    /**
     * A number property; one that is unset or not a number gives defaultValue.
     */
    protected float getPropertyFloatValue(String name, float defaultValue) {
        String value = getProperty(name);
        if (TextUtils.isEmpty(value)) {
            return defaultValue;
        }
        try {
            return Float.parseFloat(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public String getUserId() {
        return mId;
    }

    /**
     * Whether this is the signed-in user.
     */
    public boolean isMyself() {
        return !TextUtils.isEmpty(getUserId()) && TextUtils.equals(getUserId(), mBinderSdk.getUserId());
    }

    public String getName() {
        return getProperty("name");
    }

    public String getFirstName() {
        return getProperty("first_name");
    }

    public String getLastName() {
        return getProperty("last_name");
    }

    public String getEmail() {
        return getProperty("email");
    }

    public String getOrgId() {
        return getProperty("org_id");
    }

    /**
     * How the user signs in; 100 is a bot.
     */
    public int getLoginType() {
        return getPropertyIntValue("login_type");
    }

    public String getPicture2x() {
        return getProperty("picture2x");
    }

    public String getPicture4x() {
        return getProperty("picture4x");
    }

    public long getPictureSequence() {
        return getPropertyLongValue("picture_sequence");
    }

    /**
     * Downloads the user's picture and hands over its local path.
     */
    public void downloadPicture2x(OnDownloadListener listener) {
        getPropertyValueAsync("picture2x", UUID.randomUUID().toString(), new DownloadAdapter("picture2x", listener));
    }

    /**
     * Initials set here win over the user's own.
     */
    public String getInitials() {
        return initials != null ? initials : getProperty("initials");
    }

    public void setInitials(String initials) {
        this.initials = initials;
    }

    public String getAnonymousEmail() {
        return anonymousEmail;
    }

    public void setAnonymousEmail(String anonymousEmail) {
        this.anonymousEmail = anonymousEmail;
    }

    public boolean isAnonymousUser() {
        return anonymousUser;
    }

    public void setAnonymousUser(boolean anonymousUser) {
        this.anonymousUser = anonymousUser;
    }

    public int getSignFieldColor() {
        return signFieldColor;
    }

    public void setSignFieldColor(int signFieldColor) {
        this.signFieldColor = signFieldColor;
    }

    public int getSignFieldHandlerColor() {
        return signFieldHandlerColor;
    }

    public void setSignFieldHandlerColor(int signFieldHandlerColor) {
        this.signFieldHandlerColor = signFieldHandlerColor;
    }
}
