/*
 * Drives the signer-selection screen. initialize stores the binder, and onViewCreate subscribes to
 * binder events and loads the binder. Every load success and every member change rebuilds the
 * candidate user list and hands it to the view. Chosen users become signees on the signature
 * file's first page, and the sign-by-order flag is saved on the signature file; both report back
 * to the view through callbacks. setSignatureFile must come before createSignee, createSignees or
 * setSignByOrder, which dereference it, and initialize must come before onViewCreate, which uses
 * the interactor it creates.
 */
package com.belrazo.binder.ui.pageview.sign;

import android.text.TextUtils;

import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderSignee;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.TeamMember;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.entity.UserTeam;
import com.belrazo.binder.model.interactor.BinderInteractor;
import com.belrazo.binder.model.interactor.BinderInteractorImpl;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.PageProfileInteractor;
import com.belrazo.binder.model.interactor.PageProfileInteractorImpl;
import com.belrazo.binder.model.util.FilterBotUtil;
import com.belrazo.binder.ui.base.MvpPresenterBase;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SelectSignerPresenterImpl extends MvpPresenterBase<SelectSignerView, BinderObject> implements
        SelectSignerPresenter, BinderInteractor.OnBinderCallback {
    private BinderObject binder;
    private BinderInteractorImpl binderInteractor;
    /**
     * Target of signee creation and order updates; null until setSignatureFile.
     */
    private SignatureFile signatureFile;

    /**
     * Creates one signee for a known user through a fresh page-profile interactor bound to the
     * file's first page.
     */
    public void createSignee(UserObject user, final Interactor.Callback<BinderSignee> callback) {
        PageProfileInteractor pageProfileInteractor = new PageProfileInteractorImpl();
        pageProfileInteractor.init(signatureFile.getFirstPage(), null);
        pageProfileInteractor.createSignee(user, callback);
    }

    @Override
    public void createSignees(List<UserObject> users) {
        if (mView != null) {
            mView.showProgress();
        }
        if (users != null) {
            JSONArray signees = new JSONArray();
            for (UserObject user : users) {
                try {
                    if (StringUtils.isEmpty(user.getAnonymousEmail())) {
                        if (TextUtils.isEmpty(user.getUserId())) {
                            signees.put(new JSONObject().put("email", user.getEmail()));
                        } else {
                            signees.put(new JSONObject().put("user_id", user.getUserId()));
                        }
                    } else {
                        signees.put(new JSONObject().put("email", user.getAnonymousEmail()));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            PageProfileInteractor pageProfileInteractor = new PageProfileInteractorImpl();
            pageProfileInteractor.init(signatureFile.getFirstPage(), null);
            // One request covers the whole batch, and the view hides progress on success or
            // failure.
            pageProfileInteractor.createSignees(signees, new Interactor.Callback<BinderSignee>() {
                @Override
                public void onCompleted(BinderSignee binderSignee) {
                    if (mView != null) {
                        mView.hideProgress();
                        mView.createSignerSuccess();
                    }
                }

                @Override
                public void onError(int i, String s) {
                    if (mView != null) {
                        mView.hideProgress();
                        mView.createSignerError();
                    }
                }
            });
        }
    }

    @Override
    public void initialize(BinderObject binder) {
        this.binder = binder;
        binderInteractor = new BinderInteractorImpl();
    }

    @Override
    public void onViewCreate(SelectSignerView selectSignerView) {
        super.onViewCreate(selectSignerView);
        // The presenter is registered as the callback before load, so the load result reaches
        // onBinderLoadSuccess.
        binderInteractor.init(this);
        binderInteractor.load(binder.getObjectId(), null);
    }

    @Override
    public void onBinderDeleted() {

    }

    @Override
    public void onBinderUpdated() {

    }

    @Override
    public void onBinderThumbnailUpdated() {

    }

    /**
     * Each member change rebuilds the whole list from binder.getMembers() instead of applying the
     * delta.
     */
    @Override
    public void onBinderMembersCreated(List<BinderMember> binderMembers) {
        loadUsers();
    }

    @Override
    public void onBinderMembersUpdated(List<BinderMember> binderMembers) {
        loadUsers();
    }

    @Override
    public void onBinderMembersDeleted(List<BinderMember> binderMembers) {
        loadUsers();
    }

    @Override
    public void onBinderMemberTyping(BinderMember member, long timestamp) {

    }

    @Override
    public void onBinderUpToDate() {

    }

    @Override
    public void onBinderUpToDateFailed(int code, String reason) {

    }

    @Override
    public void onUserEnterBinder(BinderInteractor.ReadStatus readStatus) {

    }

    @Override
    public void onBinderLoadSuccess(boolean needDownload) {
        loadUsers();
    }

    @Override
    public void onBinderLoadFailed(int code, String reason) {
    }

    @Override
    public void onBinderLoadError(int code, String reason) {
    }

    /**
     * Same as the UserObject variant, but creates the signee from an email address.
     */
    public void createSignee(String email, final Interactor.Callback<BinderSignee> callback) {
        PageProfileInteractor pageProfileInteractor = new PageProfileInteractorImpl();
        pageProfileInteractor.init(signatureFile.getFirstPage(), null);
        pageProfileInteractor.createSignee(email, callback);
    }

    @Override
    public void setSignByOrder(boolean signByOrder) {
        // Does nothing until initialize has created the interactor. It passes the file's current
        // name and order number back along with the new flag.
        if (binderInteractor != null) {
            binderInteractor.updateSignatureFile(signatureFile, signatureFile.getName(), signatureFile.getOrderNumber(), signByOrder, new Interactor.Callback<Void>() {
                @Override
                public void onCompleted(Void result) {
                    if (mView != null) {
                        mView.setOrderResult(true);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    if (mView != null) {
                        mView.setOrderResult(false);
                    }
                }
            });
        }
    }

    @Override
    public void setSignatureFile(SignatureFile signatureFile) {
        this.signatureFile = signatureFile;
    }

    /**
     * Flattens the binder's members, after FilterBotUtil.filterBotMembers, into one user list.
     * Teams are expanded into their members, null and disabled entries are skipped, and duplicates
     * are dropped by contains, which relies on equals.
     */
    private void loadUsers() {
        List<UserObject> users = new ArrayList<UserObject>();

        List<BinderMember> members = FilterBotUtil.filterBotMembers(binder.getMembers());
        if (members != null) {
            Iterator<BinderMember> it = members.iterator();
            while (it.hasNext()) {
                BinderMember member = it.next();
                if (member == null) {
                    it.remove();
                } else if (users.contains(member)) {
                    it.remove();
                } else if (member.isDisabled()) {
                    it.remove();
                } else if (member.isTeam()) {
                    UserTeam team = member.getTeam();
                    if (team != null) {
                        List<TeamMember> teamMembers = team.getMembers();
                        if (teamMembers != null) {
                            // Team members are added one by one; null ones are skipped, and
                            // disabled or duplicate ones are removed from the team's own list.
                            Iterator<TeamMember> teamMemberIterator = teamMembers.iterator();
                            while (teamMemberIterator.hasNext()) {
                                TeamMember teamMember = teamMemberIterator.next();
                                if (teamMember == null) {
                                    continue;
                                }
                                if (users.contains(teamMember)) {
                                    teamMemberIterator.remove();
                                } else if (teamMember.isDisabled()) {
                                    teamMemberIterator.remove();
                                } else {
                                    users.add(teamMember);
                                }
                            }
                        }
                    }
                } else {
                    users.add(member);
                }
            }
        }

        // The list is built even with no view attached, but it is delivered only when one is.
        if (mView != null) {
            mView.setUsers(users);
        }
    }
}
