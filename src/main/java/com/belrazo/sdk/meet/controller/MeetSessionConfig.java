/*
 * Holds the host's choices for the meet screen: five flags and an optional list of extra add-file
 * entries. Every flag starts true, so a fresh config shows everything. MeetSessionControllerImpl
 * starts with a new config, and MeetFragment reads the id, link, VoIP and minimize flags each time
 * it refreshes to show or hide those views.
 */
package com.belrazo.sdk.meet.controller;

import com.belrazo.sdk.chat.controller.ChatConfig;

import java.util.List;

/**
 * What the meet screen offers: the meet's id and link, VoIP, telephony and the minimize button.
 */
public class MeetSessionConfig {
    private boolean meetIDEnabled = true;
    private boolean meetLinkEnabled = true;
    private boolean voIPEnabled = true;
    private boolean telephonyEnabled = true;
    private boolean minimizeViewEnabled = true;
    /**
     * Null by default, meaning no extra entries. The setter stores the list reference as passed,
     * so later changes the host makes to that list show through here.
     */
    private List<ChatConfig.AddFileEntry> extraAddFileEntries;

    public boolean isMeetIDEnabled() {
        return meetIDEnabled;
    }

    /**
     * Changes to the flags reach the meet screen only at its next refresh in
     * MeetFragment.updateViews, which runs on resume and after each VoIP toggle.
     */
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

    /** The host's extra entries of the meet's "add file" list. */
    public List<ChatConfig.AddFileEntry> getExtraAddFileEntries() {
        return extraAddFileEntries;
    }

    public void setExtraAddFileEntries(List<ChatConfig.AddFileEntry> entries) {
        extraAddFileEntries = entries;
    }
}
