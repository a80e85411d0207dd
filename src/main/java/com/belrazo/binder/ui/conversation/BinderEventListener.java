package com.belrazo.binder.ui.conversation;

import com.belrazo.binder.ui.eventbus.ActionEvent;
import com.belrazo.binder.ui.eventbus.BusProvider;
import com.squareup.otto.Subscribe;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands the bus events about binders to the conversation presenters that are started: each event
 * type to its handler, in every started presenter.
 */
public final class BinderEventListener {
    /** Source: the UserBinder; tag: the cover's object id. */
    public static final int BINDER_COVER_CHANGED = 130;
    /** Source: the UserBinder; tag: its new name. */
    public static final int BINDER_RENAMED = 131;
    public static final int BINDER_DELETED = 132;
    /** Source: Boolean, whether the voice button is held. */
    public static final int CHAT_VOICE_BUTTON_HOLD = 133;
    public static final int SCROLL_TO_FEED = 134;
    /** Source: the BinderTodo. */
    public static final int SWITCH_TO_TODO = 135;
    /** Source: the XeAgent; tag: the Entry. */
    public static final int IMPORT_AGENT_FILE = 136;
    /** Source: the BinderMember to call, or null for the binder's call. */
    public static final int INITIATE_AUDIO_CALL = 137;
    /** Source: the BinderFolder; tag: the list of local paths. */
    public static final int UPLOAD_RESOURCE = 138;

    private static final BinderEventListener sInstance = new BinderEventListener();
    private static final List<BinderPresenter> sPresenters = new CopyOnWriteArrayList<>();
    private static boolean sRegistered;

    private BinderEventListener() {
    }

    /** The presenter gets the events from now on. */
    public static synchronized void start(BinderPresenter presenter) {
        if (!sPresenters.contains(presenter)) {
            sPresenters.add(presenter);
        }
        if (!sRegistered) {
            BusProvider.getInstance().register(sInstance);
            sRegistered = true;
        }
    }

    public static synchronized void stop(BinderPresenter presenter) {
        sPresenters.remove(presenter);
        if (sPresenters.isEmpty() && sRegistered) {
            BusProvider.getInstance().unregister(sInstance);
            sRegistered = false;
        }
    }

    @Subscribe
    public void onActionEvent(ActionEvent event) {
        for (BinderPresenter presenter : sPresenters) {
            switch (event.getType()) {
                case BINDER_COVER_CHANGED:
                    presenter.onBinderCoverChangeSuccess(event);
                    break;
                case BINDER_RENAMED:
                    presenter.onRenameBinderSuccess(event);
                    break;
                case BINDER_DELETED:
                    presenter.onDeleteBinderSuccess(event);
                    break;
                case CHAT_VOICE_BUTTON_HOLD:
                    presenter.onChatVoiceButtonHold(event);
                    break;
                case SCROLL_TO_FEED:
                    presenter.onScrollToFeed(event);
                    break;
                case SWITCH_TO_TODO:
                    presenter.onSwitchToTodo(event);
                    break;
                case IMPORT_AGENT_FILE:
                    presenter.onImportAgentFile(event);
                    break;
                case INITIATE_AUDIO_CALL:
                    presenter.onBinderInitiateAudioCall(event);
                    break;
                case UPLOAD_RESOURCE:
                    presenter.onUploadResource(event);
                    break;
                default:
                    break;
            }
        }
    }
}
