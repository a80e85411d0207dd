package com.belrazo.sdk.meet.controller;

/**
 * What the meet screen offers: the meet's id and link, VoIP, telephony and the minimize button.
 */
public class MeetSessionConfig {
    private boolean meetIDEnabled = true;
    private boolean meetLinkEnabled = true;
    private boolean voIPEnabled = true;
    private boolean telephonyEnabled = true;
    private boolean minimizeViewEnabled = true;

    public boolean isMeetIDEnabled() {
        return meetIDEnabled;
    }

    public void setMeetIDEnabled(boolean enabled) {
        meetIDEnabled = enabled;
    }

    public boolean isMeetLinkEnabled() {
        return meetLinkEnabled;
    }

    public void setMeetLinkEnabled(boolean enabled) {
        meetLinkEnabled = enabled;
    }

    public boolean isVoIPEnabled() {
        return voIPEnabled;
    }

    public void setVoIPEnabled(boolean enabled) {
        voIPEnabled = enabled;
    }

    public boolean isTelephonyEnabled() {
        return telephonyEnabled;
    }

    public void setTelephonyEnabled(boolean enabled) {
        telephonyEnabled = enabled;
    }

    public boolean isMinimizeViewEnabled() {
        return minimizeViewEnabled;
    }

    public void setMinimizeViewEnabled(boolean enabled) {
        minimizeViewEnabled = enabled;
    }
}
