package com.belrazo.binder.ui.annotation.model;

import android.content.res.Resources;
import android.graphics.Color;

import com.belrazo.binder.model.entity.UserObject;

import java.util.HashMap;
import java.util.Map;

/**
 * State of the annotation and signing screen shared with the drawing helpers: the screen's
 * resources and whether the file being signed was declined, the sign stage (0 none, 1 placing
 * fields, 2 signing, 3 viewing a file to sign, 4 signing one's own file at once), who signs and
 * who the fields being placed are for, the signature and initials images, and the labels and
 * images the fields are drawn with.
 */
public class AnnotationDataMgr {
    /** The annotation colours offered, in order. */
    public static final int[] COLORS = {Color.BLACK, Color.WHITE, Color.rgb(0x9E, 0x9E, 0x9E),
            Color.rgb(0xE5, 0x39, 0x35), Color.rgb(0xFB, 0x8C, 0x00), Color.rgb(0x43, 0xA0, 0x47),
            Color.rgb(0xFD, 0xD8, 0x35), Color.rgb(0x1E, 0x88, 0xE5), Color.rgb(0x8E, 0x24, 0xAA)};

    private static final AnnotationDataMgr sInstance = new AnnotationDataMgr();

    private Resources mResources;
    private boolean mDeclined;
    private int signStage;
    private boolean anonymousSign;
    private String anonymousTmpSvgPath;
    private UserObject currentSignee;
    private UserObject assignee;
    private String assigneeEmail;
    private String mySignaturePath;
    private String myInitialPath;
    private String initialsText;
    private int fieldColor;
    private final Map<String, UserObject> elementSignees = new HashMap<>();
    private String labelSignature, labelInitials, labelDate, labelText, labelCheckbox;
    private float labelFontSize;
    private float density = 1f;
    private String checkEmptyPath, checkCheckedPath, resizeHandlerPath;
    private float scale = 1f;
    private final Map<String, Boolean> localSignStatus = new HashMap<>();

    public static AnnotationDataMgr getInstance() {
        return sInstance;
    }

    public Resources getResources() {
        return mResources;
    }

    public void setResources(Resources resources) {
        mResources = resources;
    }

    public boolean isDeclined() {
        return mDeclined;
    }

    public void setDeclined(boolean declined) {
        mDeclined = declined;
    }

    public int getSignStage() {
        return signStage;
    }

    public void setSignStage(int signStage) {
        this.signStage = signStage;
    }

    public boolean isAnonymousSign() {
        return anonymousSign;
    }

    public void setAnonymousSign(boolean anonymousSign) {
        this.anonymousSign = anonymousSign;
    }

    /** Where an anonymous signer's fields are kept until submitted. */
    public String getAnonymousTmpSvgPath() {
        return anonymousTmpSvgPath;
    }

    public void setAnonymousTmpSvgPath(String path) {
        anonymousTmpSvgPath = path;
    }

    /** Who is signing now. */
    public UserObject getCurrentSignee() {
        return currentSignee;
    }

    public void setCurrentSignee(UserObject signee) {
        currentSignee = signee;
    }

    /** Who the fields being placed are for. */
    public UserObject getAssignee() {
        return assignee;
    }

    public void setAssignee(UserObject assignee) {
        this.assignee = assignee;
    }

    /** The e-mail of a signer without an account, while the fields are placed for them. */
    public String getAssigneeEmail() {
        return assigneeEmail;
    }

    public void setAssigneeEmail(String email) {
        assigneeEmail = email;
    }

    public String getMySignaturePath() {
        return mySignaturePath;
    }

    public void setMySignaturePath(String path) {
        mySignaturePath = path;
    }

    public String getMyInitialPath() {
        return myInitialPath;
    }

    public void setMyInitialPath(String path) {
        myInitialPath = path;
    }

    public String getInitialsText() {
        return initialsText;
    }

    public void setInitialsText(String text) {
        initialsText = text;
    }

    /** The colour of the fields being placed. */
    public int getFieldColor() {
        return fieldColor;
    }

    public void setFieldColor(int color) {
        fieldColor = color;
    }

    /** The signer of the sign field with that id, as read with the file's fields. */
    public UserObject getSignee(String elementId) {
        return elementSignees.get(elementId);
    }

    public void putSignee(String elementId, UserObject signee) {
        elementSignees.put(elementId, signee);
    }

    public void setLabelSignature(String label) {
        labelSignature = label;
    }

    public String getLabelSignature() {
        return labelSignature;
    }

    public void setLabelInitials(String label) {
        labelInitials = label;
    }

    public String getLabelInitials() {
        return labelInitials;
    }

    public void setLabelDate(String label) {
        labelDate = label;
    }

    public String getLabelDate() {
        return labelDate;
    }

    public void setLabelText(String label) {
        labelText = label;
    }

    public String getLabelText() {
        return labelText;
    }

    public void setLabelCheckbox(String label) {
        labelCheckbox = label;
    }

    public String getLabelCheckbox() {
        return labelCheckbox;
    }

    public void setLabelFontSize(float size) {
        labelFontSize = size;
    }

    public float getLabelFontSize() {
        return labelFontSize;
    }

    public void setDensity(float density) {
        this.density = density;
    }

    public float getDensity() {
        return density;
    }

    public void setCheckEmptyPath(String path) {
        checkEmptyPath = path;
    }

    public String getCheckEmptyPath() {
        return checkEmptyPath;
    }

    public void setCheckCheckedPath(String path) {
        checkCheckedPath = path;
    }

    public String getCheckCheckedPath() {
        return checkCheckedPath;
    }

    public void setResizeHandlerPath(String path) {
        resizeHandlerPath = path;
    }

    public String getResizeHandlerPath() {
        return resizeHandlerPath;
    }

    /** Forgets who signs which field; the file's fields are read again. */
    public void resetSignStatus() {
        elementSignees.clear();
    }

    /** The page's current zoom. */
    public void setScale(float scale) {
        this.scale = scale;
    }

    public float getScale() {
        return scale;
    }

    /** Whether this device has filled the sign field with that id. */
    public void setLocalSignStatus(String elementId, boolean signed) {
        localSignStatus.put(elementId, signed);
    }

    public boolean isLocalSigned(String elementId) {
        return Boolean.TRUE.equals(localSignStatus.get(elementId));
    }
}
