/*
 * Works out which file-import entries to offer and hands them to a FileImportView. With no binder
 * id it builds the list as soon as the view attaches; otherwise it loads the binder, fetches the
 * owner's capabilities into an OrgConfig, and builds the list after that fetch succeeds or fails.
 * Each build filters ids through the request, org, capability, type and, once a binder interactor
 * exists, binder checks, then splits them into all available entries and the user-enabled ones to
 * display. A preference change under "ids-v2" rebuilds the list between initialize and cleanup.
 */
package com.belrazo.binder.ui.importer;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.SparseBooleanArray;

import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.interactor.BinderInteractor;
import com.belrazo.binder.model.interactor.BinderInteractorImpl;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.ui.vo.FileImportEntry;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/*
** This is the main work flow:
*
* 1. get user config from shared preference.
* 2. compute the available file entry list and return it to view.
* 3. listen to shared preferences change callback to refresh file entry list.
 */
public class FileImportPresenterImpl implements FileImportPresenter,
        SharedPreferences.OnSharedPreferenceChangeListener, BinderInteractor.OnBinderCallback {
    private static final String TAG = FileImportPresenterImpl.class.getSimpleName();

    /**
     * displayEntries is what the view receives; availableEntries holds every looped id that passes
     * the checks, enabled or not, and is what the fragment encodes for entry 500. Each
     * refreshEntries clears and refills both.
     */
    private final List<FileImportEntry> displayEntries = new ArrayList<>();
    private final List<FileImportEntry> availableEntries = new ArrayList<>(20);

    private final String binderId;
    private final SharedPreferences preferences;
    private final AddFileManager.AddFileRequestFilter entryFilter;

    private FileImportView view;
    /**
     * Built with null tags until fetchOwnerCap succeeds with a "tags" map; isEntryAvailable
     * consults it on every refresh.
     */
    private AddFileManager.OrgConfig orgConfig = new AddFileManager.OrgConfig(null);
    private BinderInteractor binderInteractor;

    public FileImportPresenterImpl(Context context, String binderId, String requestFrom) {
        this.binderId = binderId;
        this.entryFilter = new AddFileManager.AddFileRequestFilter(requestFrom);
        // User choices are read from the private "apps" preferences, the same object whose
        // listener is registered in initialize.
        this.preferences = context.getSharedPreferences("apps", Context.MODE_PRIVATE);
    }

    private void fetchOwnerCap() {
        if (binderInteractor == null) {
            return;
        }
        binderInteractor.fetchOwnerCap(new Interactor.Callback<Map<String, Object>>() {
            @Override
            public void onCompleted(Map<String, Object> result) {
                // Without a "tags" key the previous orgConfig is kept, and the list is refreshed
                // in every outcome, errors included, so the view still gets entries.
                if (result.containsKey("tags")) {
                    Map<String, Object> map = (Map<String, Object>) result.get("tags");
                    orgConfig = new AddFileManager.OrgConfig(map);
                }
                refreshEntries();
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                refreshEntries();
            }
        });
    }

    @Override
    public void cleanup() {
        if (binderInteractor != null) {
            binderInteractor.cleanup();
            binderInteractor = null;
        }

        // Pairs with the registration in initialize; until this runs the preferences keep calling
        // this presenter.
        preferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public List<FileImportEntry> getAvailableEntries() {
        // Returns the live list, which the next refreshEntries clears and refills.
        return availableEntries;
    }

    @Override
    public void onBinderLoadSuccess(boolean isZombie) {
        // Only a successful load goes on to fetch owner capabilities; the other binder callbacks
        // here take no action.
        fetchOwnerCap();
    }

    @Override
    public void onBinderLoadFailed(int errorCode, String errorMessage) {

    }

    @Override
    public void onBinderUpToDate() {

    }

    @Override
    public void onBinderUpdated() {

    }

    @Override
    public void onBinderUpToDateFailed(int errorCode, String errorMessage) {

    }

    @Override
    public void onBinderDeleted() {

    }

    @Override
    public void onBinderLoadError(int errorCode, String errorMessage) {

    }

    @Override
    public void onUserEnterBinder(BinderInteractor.ReadStatus status) {

    }

    @Override
    public void onBinderMemberTyping(BinderMember binderMember, long time) {

    }

    @Override
    public void onBinderMembersCreated(List<BinderMember> binderMembers) {

    }

    @Override
    public void onBinderMembersDeleted(List<BinderMember> binderMembers) {

    }

    @Override
    public void onBinderMembersUpdated(List<BinderMember> binderMembers) {

    }

    @Override
    public void onBinderThumbnailUpdated() {

    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Log.d(TAG, "onSharedPreferenceChanged(), key={}", key);
        if ("ids-v2".equals(key)) {
            refreshEntries();
        }
    }

    @Override
    public void onViewDestroy() {
        view = null;
    }

    @Override
    public void initialize(String requestFrom) {
        preferences.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onViewCreate(FileImportView view) {
        this.view = view;
        // With a binder id, nothing is shown until the binder loads and the capability fetch
        // returns.
        this.displayEntries.clear();

        if (TextUtils.isEmpty(binderId)) {
            refreshEntries();
        } else {
            binderInteractor = new BinderInteractorImpl();
            binderInteractor.init(this);
            binderInteractor.load(binderId, null);
        }
    }

    /**
     * filter last list and send result to the view.
     */
    private void refreshEntries() {
        // Example: an id in SAVE_ID_MAP that passes every check but is disabled in userConfig goes
        // into availableEntries only, and if enabled it goes into both lists. Entry 0 is displayed
        // whenever available, with isEnabled false, and MORE is appended last when id 500 is
        // available.
        SparseBooleanArray userConfig = AddFileManager.UserConfig.read(preferences);
        displayEntries.clear();
        availableEntries.clear();
        if (isEntryAvailable(0)) {
            FileImportEntry recentEntry = new FileImportEntry(0, false);
            displayEntries.add(recentEntry);
        }
        for (int i = 0, size = AddFileManager.UserConfig.SAVE_ID_MAP.size(); i < size; ++i) {
            final int id = AddFileManager.UserConfig.SAVE_ID_MAP.keyAt(i);

            // find out available entries with org config, binder and other config.
            if (isEntryAvailable(id)) {
                final boolean isEnabled = AddFileManager.UserConfig.isUserEnabled(id, userConfig);
                FileImportEntry importEntry = new FileImportEntry(id, isEnabled);
                availableEntries.add(importEntry);

                if (isEnabled) {
                    // Cloud-storage entries have their color filter turned off, in line with the
                    // adapter's no-filter layout for those ids.
                    if (AddFileManager.isCloudStorageEntry(id)) {
                        importEntry.setColorFilter(false);
                    }
                    displayEntries.add(importEntry);
                }
            }
        }

        if (isEntryAvailable(500)) {
            displayEntries.add(FileImportEntry.MORE);
        }
        if (view != null) {
            // Passes displayEntries itself, which the fragment then sorts in place.
            view.setListItems(displayEntries);
        }
    }

    private boolean isEntryAvailable(int entryId) {
        boolean allowedByRequest = entryFilter.isAllowed(entryId);

        final boolean available =
                allowedByRequest && orgConfig.isAllowed(entryId)
                        && AddFileManager.AddFileCapabilityChecker.isAllowed(entryId)
                        && AddFileManager.AddFileTypeChecker.isAllowed(entryId);
        // The binder check applies only while an interactor exists; before it is created, or after
        // cleanup nulls it, the other checks alone decide.
        if (binderInteractor != null) {
            return available && AddFileManager.AddFileBinderChecker.isAllowed(binderInteractor.getBinder(), entryId);
        }

        return available;
    }
}
