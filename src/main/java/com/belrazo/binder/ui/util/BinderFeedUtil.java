/*
 * Turns a BinderFeed activity record into strings and simple checks for display: actor and
 * affected-user names, file names, the comment a feed carries, a localized one-line summary, reply
 * counts, and flags for links, signatures and supported flow activities. getFullFeedContent is the
 * central dispatcher. It switches on the numeric feed type and builds a message from localized
 * resources through ApplicationDelegate, calling the name helpers, getComment and
 * getSubmittedFeedMsg along the way. getLastFeedContent and the UserBinder overload of
 * getActorFirstName both reach the binder's last feed first. The class keeps no state: every
 * method is static and the constructor is private.
 */
package com.belrazo.binder.ui.util;

import android.text.TextUtils;

import com.belrazo.binder.model.entity.AbsTodo;
import com.belrazo.binder.model.entity.BinderComment;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderReference;
import com.belrazo.binder.model.entity.BinderResource;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.FlowReference;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.page.sign.SignUtils;
import com.belrazo.sdk.R;

import lib.common.text.util.StringHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BinderFeedUtil {
    /**
     * Private so the class is used only through its static helpers.
     */
    private BinderFeedUtil() {
    }

    /**
     * Returns a link page's display name only when the feed's own type or its pinned content type
     * is 200 or 260; in every other case it returns "". getFileName calls this after it has
     * already seen a type 60 first page, so a link page on a feed of any other type still yields
     * "" there.
     */
    private static String getFeedPageName(BinderFeed feed) {
        if (200 == feed.getType() ||
                200 == feed.getPinnedFeedContentType() ||
                260 == feed.getType() ||
                260 == feed.getPinnedFeedContentType()) {
            BinderPage page = feed.getFirstPage();
            // page type 60 is a web link
            if (page != null && page.getType() == 60) {
                String name = BinderPageUtil.getPageName(page);
                // A link page with an empty name falls back to the default file name computed for
                // that page, so the result is non-empty whenever that default is.
                return TextUtils.isEmpty(name) ? BinderPageUtil.getDefaultFileName(page) : name;
            }
        }
        return "";
    }

    /**
     * A null feed gives "" here; otherwise the actor's first name comes from UserNameUtil.
     */
    public static String getActorFirstName(BinderFeed feed) {
        if (feed == null) {
            return "";
        }
        return UserNameUtil.getActorFirstName(feed.getActor());
    }

    /**
     * The feed must be non-null, because it is dereferenced without a check; getActorName and
     * getFullFeedContent call this only after their own checks.
     */
    public static String getActorFullName(BinderFeed feed) {
        return UserNameUtil.getActorFullName(feed.getActor());
    }

    /**
     * Picks the name shown as the subject of a feed row, based on the feed type. For example, a
     * type 500 feed whose actor and effected user share a user id, with effected users "A One" and
     * "B Two", gives "A One, B Two". Types outside the listed ones use the actor's full name.
     */
    public static String getActorName(BinderFeed feed) {
        if (feed == null) {
            return "";
        }
        int type = feed.getType();
        String actorName = null;
        // Type 500 uses the actor's name only when both actor and effected user are present and
        // their user ids differ. If either one is null, or the ids match, the joined full names of
        // all effected users are used instead.
        if (500 == type) {
            UserObject actor = feed.getActor();
            UserObject effectedUser = feed.getEffectedUser();
            if (actor != null && effectedUser != null
                    && !StringHelper.areEqual(actor.getUserId(), effectedUser.getUserId())) {
                actorName = getActorFullName(feed);
            } else {
                List<String> firstNames = getEffectedUsersWithFullName(feed);
                actorName = StringHelper.join(firstNames, ", ");
            }
        } else if (501 == type) {
            // For type 501 the single effected member takes priority over the actor. An org or
            // team member contributes its team name, and only a missing effected member falls back
            // to the actor.
            BinderMember effectedUser = feed.getEffectedUser();
            if (effectedUser != null) {
                if (effectedUser.isOrg() || effectedUser.isTeam()) {
                    actorName = effectedUser.getTeamName();
                } else {
                    actorName = UserNameUtil.getActorFullName(effectedUser);
                }
            } else {
                actorName = getActorFullName(feed);
            }
        } else if (502 == type
                || 503 == type
                || 504 == type
                || 505 == type
                || 506 == type) {
            // Types 502 through 506 show the actor's team name when the actor is an org or team,
            // and the actor's full name otherwise.
            BinderMember actor = feed.getActor();
            if (actor != null && (actor.isOrg() || actor.isTeam())) {
                actorName = actor.getTeamName();
            } else {
                actorName = getActorFullName(feed);
            }
        } else if (610 == type) {
            String title = "";
            AbsTodo todo = feed.getTodo();
            if (todo != null) {
                title = todo.getName();
            }
            actorName = String.format("\"%s\"", title);
        } else {
            actorName = getActorFullName(feed);
        }
        // A null or empty name from any branch is normalised to "", so callers never receive null.
        return TextUtils.isEmpty(actorName) ? "" : actorName;
    }

    public static BinderComment getComment(BinderFeed feed) {
        BinderComment comment = null;
        switch (feed.getType()) {
            case 102:
                comment = feed.getBinderComment();
                break;
            case 630:
            case 632:
            case 635:
            case 636:
            case 637:
                comment = feed.getFlowComment();
                break;
            case 260:
                comment = feed.getPageComment();
                break;
            case 605:
                comment = feed.getTodoComment();
                break;
            default:
                break;
        }
        return comment;
    }

    /**
     * Prefers the single effected member over the actor. Only isOrg selects the team name here, so
     * a member that is a team but not an org goes through the full-name path. A null or empty
     * result becomes "".
     */
    public static String getEffectUserName(BinderFeed feed) {
        if (feed == null) {
            return "";
        }
        String name = null;
        BinderMember effectedUser = feed.getEffectedUser();
        if (effectedUser != null) {
            if (effectedUser.isOrg()) {
                name = effectedUser.getTeamName();
            } else {
                name = UserNameUtil.getActorFullName(effectedUser);
            }
        } else {
            name = getActorFullName(feed);
        }
        return TextUtils.isEmpty(name) ? "" : name;
    }

    /**
     * Builds one first name per effected member, using the team name for orgs. Null members and
     * empty names are skipped, so the list can be shorter than the member list. A null feed or a
     * null member list gives a new empty list, never null.
     */
    public static List<String> getEffectedUsersWithFirstName(BinderFeed feed) {
        if (feed == null) {
            return new ArrayList<>();
        }
        List<String> list = new ArrayList<>();
        List<BinderMember> members = feed.getEffectedUsers();
        if (members != null) {
            for (BinderMember member : members) {
                if (member == null)
                    continue;

                String name = null;
                if (member.isOrg()) {
                    name = member.getTeamName();
                } else {
                    name = UserNameUtil.getActorFirstName(member);
                }
                if (!TextUtils.isEmpty(name)) {
                    list.add(name);
                }
            }
        }
        return list;
    }

    /**
     * Same as the first-name variant, except that both org and team members contribute their team
     * name and everyone else their full name. getActorName and getFullFeedContent join this list
     * with ", ".
     */
    public static List<String> getEffectedUsersWithFullName(BinderFeed feed) {
        if (feed == null) {
            return new ArrayList<>();
        }
        List<String> list = new ArrayList<>();
        List<BinderMember> members = feed.getEffectedUsers();
        if (members != null) {
            for (BinderMember member : members) {
                if (member == null)
                    continue;

                String name = null;
                if (member.isOrg() || member.isTeam()) {
                    name = member.getTeamName();
                } else {
                    name = UserNameUtil.getActorFullName(member);
                }
                if (!TextUtils.isEmpty(name)) {
                    list.add(name);
                }
            }
        }
        return list;
    }

    /**
     * @param feed
     * @return the page-create subtype of a file feed (type 200), derived from the
     * resource's file kind, conversion status and page count
     */
    public static int getFeedPageCreateSubType(BinderFeed feed) {
        // Checks run in order and the first match wins. A null feed, any type other than 200, or a
        // first page without a resource gives 0. For a supported page-resource file with status
        // 30, page count 3 and three loaded pages, the result is 5; with only two loaded pages it
        // falls through to 4.
        if (feed == null) {
            return 0;
        }
        if (feed.getType() != 200) {
            return 0;
        }
        // Neither a resource nor a first page gives 1. That check must come before the plain
        // resource check below, which would otherwise return 0 for this case.
        if (feed.getResource() == null && feed.getFirstPage() == null) {
            return 1;
        }
        if (feed.getResource() == null) {
            return 0;
        }
        BinderResource resource = feed.getResource();
        int status = resource.getStatus();
        String ext = MimeUtil.getExtension(resource.getName());
        // Image files are classified by page presence rather than by conversion status. No first
        // page and a page count of 0 gives 1. A first page or status 40 gives 6. Anything else
        // gives 2.
        if (MimeUtil.isImageFile(ext)) {
            if (feed.getFirstPage() == null
                    && feed.getPageCount() == 0) {
                return 1;
            }
            if (feed.getFirstPage() != null
                    || 40 == status) {
                return 6;
            }
            return 2;
        }
        // Files whose type is supported as page resources: status 40 gives 6; any other status
        // gives 4, unless the count condition below produces 5.
        if (MimeUtil.isSupportFiletypeInBelrazoPageResource(resource.getName())) {
            if (40 != status) {
                if (30 == status
                        || 20 == status) {
                    int pageCount = feed.getPageCount();
                    // Gives 5 only when the reported page count is positive and equals the number
                    // of pages actually loaded on the feed, so a partially loaded list stays at 4.
                    if (pageCount > 0 && pageCount == feed.getPages().size()) {
                        return 5;
                    }
                }
                return 4;
            } else {
                return 6;
            }
        } else if (resource.getSequence() == 0L) {
            return 4;
        } else {
            return 5;
        }
    }

    /**
     * Resolves the name in this order: a link first page goes through getFeedPageName; otherwise
     * the file is taken from the feed, then from the resource, then from the first page. The first
     * non-null file wins, even if its name turns out to be empty.
     */
    public static String getFileName(BinderFeed feed) {
        if (feed == null) {
            return "";
        }

        BinderPage page = feed.getFirstPage();
        if (page != null && page.getType() == 60) {
            return getFeedPageName(feed);
        }

        BinderFile file = feed.getFile();
        BinderResource res = feed.getResource();
        if (file == null && res != null) {
            file = res.getFile();
        }

        if (file == null && page != null) {
            file = page.getFile();
        }

        if (file == null) {
            return "";
        } else {
            String name = file.getName();
            if (!TextUtils.isEmpty(name)) {
                return name;
            } else {
                page = feed.getFirstPage();
                // When the chosen file has no name, a first page of type 0 yields the localized
                // Whiteboard label. Any other page type, or no page, gives "".
                if (page != null && page.getType() == 0) {
                    return ApplicationDelegate.getString(R.string.Whiteboard);
                }
            }
        }
        return "";
    }

    /**
     * Uses only the first effected member: an org gives its team name and everyone else their full
     * name. A null or empty member list gives "". Several role and removal messages in
     * getFullFeedContent fill their second argument from this.
     */
    public static String getFirstEffectedUserWithFullName(BinderFeed feed) {
        if (feed == null) {
            return "";
        }
        String name = "";
        List<BinderMember> members = feed.getEffectedUsers();
        if (members != null && !members.isEmpty()) {
            BinderMember member = members.get(0);
            if (member.isOrg()) {
                name = member.getTeamName();
            } else {
                name = UserNameUtil.getActorFullName(member);
            }
        }
        return name;
    }

    /**
     * The feed and its binder object must be non-null, since both are dereferenced before the type
     * check. The binder is used only for the titles in types 1100 and 1110. Type 0 gives "". Most
     * cases assign msg and break, while the comment group and type 500 return directly. Unlisted
     * types get the update-app message.
     */
    public static String getFullFeedContent(BinderFeed feed) {
        UserBinder binder = feed.getBinderObject().getUserBinder();
        int type = feed.getType();
        if (type == 0) {
            return "";
        }
        // Computed once and passed as the first format argument to most messages. Types 610, 623,
        // 804, 900 and 1227 do not use it.
        String actorFullName = BinderFeedUtil.getActorFullName(feed);
        String msg = "";
        switch (type) {
            case 100:
                msg = ApplicationDelegate.getString(R.string.user_started_this_conversation, actorFullName);
                break;
            case 101:
                msg = ApplicationDelegate.getString(R.string.x_renamed_this_binder_to,
                        actorFullName, feed.getBinderName());
                break;
            case 102: {
                BinderComment comment = feed.getBinderComment();
                if (comment != null) {
                    // A comment counts as text only when it has no media and a duration of 0 or
                    // less. An empty plain text falls back to the rich text. Media comments use
                    // the BAM string with just the actor. A null comment leaves msg as "".
                    if (!comment.hasMedia() && comment.getMediaDuration() <= 0) {
                        String text = comment.getText();
                        if (TextUtils.isEmpty(text)) {
                            text = comment.getRichText();
                        }
                        msg = ApplicationDelegate.getString(R.string.xxx_said, actorFullName, text);
                    } else {
                        msg = ApplicationDelegate.getString(R.string.BAM, actorFullName);
                    }
                }
                break;
            }
            case 260:
            case 605:
            case 630:
            case 632:
            case 635:
            case 636:
            case 637: {
                // getComment picks the accessor for this type. A deleted comment wins over
                // everything else. Text comments are formatted by BinderCommentUtil. Media
                // comments put the voice-message label into the same "commented" string. A null
                // comment breaks out with msg still "".
                BinderComment comment = getComment(feed);
                if (comment != null) {
                    if (comment.isDeleted()) {
                        return ApplicationDelegate.getString(R.string.deleted_a_message_, actorFullName);
                    }
                    if (!comment.hasMedia() && comment.getMediaDuration() <= 0) {
                        String commentText = BinderCommentUtil.getComment(comment);
                        return ApplicationDelegate.getString(R.string.commented, actorFullName, commentText);
                    }
                    return ApplicationDelegate.getString(R.string.commented, actorFullName,
                            ApplicationDelegate.getString(R.string.feed_board_comment_voice_message));
                }
                break;
            }
            case 200:
            case 201: {
                feed.getFileName();
                // The wording follows the first page type; a missing page or an unlisted page type
                // gives the generic "added a file" message.
                BinderPage page = feed.getFirstPage();
                if (page != null) {
                    int pageType = page.getType();
                    if (pageType == 0) {
                        msg = ApplicationDelegate.getString(R.string.added_a_whiteboard, actorFullName);
                    } else if (pageType == 10) {
                        msg = ApplicationDelegate.getString(R.string.added_a_photo, actorFullName);
                    } else if (pageType == 20) {
                        msg = ApplicationDelegate.getString(R.string.added_a_note, actorFullName);
                    } else if (pageType == 30) {
                        msg = ApplicationDelegate.getString(R.string.added_a_video, actorFullName);
                    } else if (pageType == 40) {
                        msg = ApplicationDelegate.getString(R.string.added_an_audio, actorFullName);
                    } else if (pageType == 60) {
                        msg = ApplicationDelegate.getString(R.string.added_a_link, actorFullName);
                    } else if (pageType == 70) {
                        msg = ApplicationDelegate.getString(R.string.recorded_a_video_clip, actorFullName);
                    } else if (pageType == 90) {
                        msg = ApplicationDelegate.getString(R.string.shared_you_a_location, actorFullName);
                    } else {
                        msg = ApplicationDelegate.getString(R.string.added_a_file, actorFullName);
                    }
                } else {
                    msg = ApplicationDelegate.getString(R.string.added_a_file, actorFullName);
                }
                break;
            }
            case 270:
            case 1202: {
                // Types 270 and 1202 read the feed file name. An empty name selects the variant
                // that leaves the name out, so no blank placeholder appears.
                String fileName = feed.getFeedFileName();
                if (StringHelper.isEmpty(fileName)) {
                    msg = ApplicationDelegate.getString(R.string.x_renamed_a_file, actorFullName);
                } else {
                    msg = ApplicationDelegate.getString(R.string.x_renamed_a_file_, actorFullName,
                            fileName);
                }
                break;
            }
            case 104:
                msg = ApplicationDelegate.getString(R.string.deleted_a_message_, actorFullName);
                break;
            case 230:
                msg = ApplicationDelegate.getString(R.string.Msg_Annotate_File, actorFullName);
                break;
            case 250: {
                // A count above 1 uses the plural string with the count; 0 or 1 uses the singular
                // string.
                int count = feed.getFileCount();
                if (count > 1) {
                    msg = ApplicationDelegate.getString(R.string.deleted_n_files, actorFullName,
                            count);
                } else {
                    msg = ApplicationDelegate.getString(R.string.deleted_a_file, actorFullName);
                }
                break;
            }
            case 600:
            case 627:
            case 740: {
                msg = ApplicationDelegate.getString(R.string.added_a_to_do, actorFullName);
                break;
            }
            case 650:
            case 651:
            case 652:
            case 656:
            case 657: {
                msg = ApplicationDelegate.getString(R.string.x_added_a_checklist, actorFullName);
                break;
            }
            case 300: {
                msg = ApplicationDelegate.getString(R.string.x_sent_an_email, actorFullName);
                break;
            }
            case 606:
            case 640:
            case 641:
            case 642:
            case 645:
            case 646:
            case 647: {
                EntityBase baseObject = null;
                if (feed.getType() == 606)
                    baseObject = feed.getTodoReference();
                else
                    baseObject = feed.getFlowReference();
                String name = null;
                if (null != baseObject) {
                    if (baseObject instanceof FlowReference)
                        name = FlowReferenceUtil.getFileName((FlowReference) baseObject);
                    else if (baseObject instanceof BinderReference)
                        name = BinderReferenceUtil.getFileName((BinderReference) baseObject);
                }
                // Either deleted flag selects the removal message, whatever the type. Otherwise
                // 606 uses TATM with only the actor, and the flow types name the added file.
                if (feed.isFlowAttachmentDeleted() || feed.isTodoAttachmentDeleted())
                    msg = ApplicationDelegate.getString(R.string.x_removed_an_attachment_file_name,
                            actorFullName, name);
                else if (feed.getType() == 606)
                    msg = ApplicationDelegate.getString(R.string.TATM, actorFullName);
                else
                    msg = ApplicationDelegate.getString(R.string.Msg_Add_File, actorFullName, name);
                break;
            }
            case 607:
            case 622: {
                msg = ApplicationDelegate.getString(R.string.set_due_date_to_a_to_do, actorFullName);
                break;
            }
            case 608:
            case 625: {
                msg = ApplicationDelegate.getString(R.string.completed_a_to_do,
                        actorFullName);
                break;
            }
            case 609:
            case 626: {
                msg = ApplicationDelegate.getString(R.string.reopened_a_to_do,
                        actorFullName);
                break;
            }
            case 604:
            case 624: {
                // The assignee comes from the activity flow when there is one, and from the
                // effected user otherwise. A missing assignee or an empty assignee name gives the
                // "removed the assignee" message. The current user gets the "to you" form, and
                // anyone else is named by full name.
                AbsTodo absTodo = feed.getActivityFlow();
                BinderMember absTodoAssignee = null;
                if (absTodo != null) {
                    absTodoAssignee = absTodo.getAssignee();
                } else {
                    absTodoAssignee = feed.getEffectedUser();
                }
                if (absTodoAssignee == null || TextUtils.isEmpty(absTodoAssignee.getName())) {
                    msg = ApplicationDelegate.getString(R.string.removed_the_assignee_from_a_todo,
                            actorFullName);
                } else {
                    if (absTodoAssignee.isMyself()) {
                        msg = ApplicationDelegate.getString(R.string.assigned_a_to_do_to_you,
                                actorFullName);
                    } else {
                        String assignedToName = UserNameUtil.getActorFullName(absTodoAssignee);
                        msg = ApplicationDelegate.getString(R.string.assigned_a_to_do_to,
                                actorFullName, assignedToName);
                    }
                }
                break;
            }
            case 603:
            case 628:
            case 742: {
                msg = ApplicationDelegate.getString(R.string.deleted_a_to_do, actorFullName);
                break;
            }
            case 610:
            case 623: {
                AbsTodo todo = feed.getTodo();
                if (todo != null) {
                    msg = ApplicationDelegate.getString(R.string.To_do_due_today,
                            todo.getName());
                } else {
                    msg = ApplicationDelegate.getString(R.string.To_do_due_today,
                            "");
                }
                break;
            }
            case 240: {
                msg = ApplicationDelegate.getString(R.string.updated_a_Note, actorFullName);
                break;
            }
            case 502: {
                // Every effected user is named, joined with ", ", unlike 504 and 505, which name
                // only the first.
                List<String> fullNames = getEffectedUsersWithFullName(feed);
                msg = ApplicationDelegate.getString(R.string.x_invite_binder_member,
                        actorFullName, StringHelper.join(fullNames, ", "));
                break;
            }
            case 500: {
                // Uses the same id comparison as getActorName. Differing ids mean the actor added
                // someone else, and a login type of 100 on the effected user selects the bot
                // message. Matching ids, or a missing actor or effected user, mean the actor
                // joined.
                UserObject actor = feed.getActor();
                UserObject effectedUser = feed.getEffectedUser();
                if (actor != null && effectedUser != null
                        && !StringHelper.areEqual(actor.getUserId(), effectedUser.getUserId())) {
                    // invite bot
                    if (effectedUser.getLoginType() == 100) {
                        return ApplicationDelegate.getString(R.string.Msg_Add_Bot, actorFullName,
                                getEffectUserName(feed));
                    }
                    List<String> fullNames = getEffectedUsersWithFullName(feed);
                    return ApplicationDelegate.getString(R.string.Msg_Invite_Binder_Member,
                            actorFullName, StringHelper.join(fullNames, ", "));
                } else {
                    // joined by the actor
                    return ApplicationDelegate.getString(R.string.x_joined, actorFullName);
                }
            }
            case 501: {
                msg = ApplicationDelegate.getString(R.string.x_left, actorFullName);
                break;
            }
            case 602: {
                msg = ApplicationDelegate.getString(R.string.updated_a_to_do, actorFullName);
                break;
            }
            case 504: {
                msg = ApplicationDelegate.getString(R.string.Msg_cancle_invitation,
                        actorFullName, getFirstEffectedUserWithFullName(feed));
                break;
            }
            case 503: {
                msg = ApplicationDelegate.getString(R.string.x_declined_to_join, actorFullName);
                break;
            }
            case 505: {
                msg = ApplicationDelegate.getString(R.string.x_remove_binder_member, actorFullName,
                        getFirstEffectedUserWithFullName(feed));
                break;
            }
            case 506: {
                // The role wording comes from the single effected user: viewer; editor that is
                // also a delegate; editor; or the generic string. The person named is always the
                // first entry of the effected-users list, not this effected user.
                BinderMember effectedUser = feed.getEffectedUser();
                if (effectedUser == null) {
                    msg = ApplicationDelegate.getString(R.string.x_changed_role,
                            actorFullName, getFirstEffectedUserWithFullName(feed));
                } else {
                    if (effectedUser.isViewer()) {
                        msg = ApplicationDelegate.getString(R.string.x_changed_role_to_viewer,
                                actorFullName, getFirstEffectedUserWithFullName(feed));
                    } else if (effectedUser.isEditor()) {
                        if (effectedUser.isDelegate()) {
                            msg = ApplicationDelegate.getString(R.string.x_changed_role_to_delegate,
                                    actorFullName, getFirstEffectedUserWithFullName(feed));
                        } else {
                            msg = ApplicationDelegate.getString(R.string.x_changed_role_to_editor,
                                    actorFullName, getFirstEffectedUserWithFullName(feed));
                        }
                    } else {
                        msg = ApplicationDelegate.getString(R.string.x_changed_role,
                                actorFullName, getFirstEffectedUserWithFullName(feed));
                    }
                }
                break;
            }
            case 1200: {
                // The signature file must be non-null. Status 0 produces text only once the signee
                // has completed, and otherwise leaves "". Status 30 distinguishes self-signing
                // from completion by others. Unlisted statuses leave msg as "".
                SignatureFile file = feed.getSignatureFile();
                String title = SignUtils.getSignatureFileName(feed);
                int status = file.getSignStatus();
                switch (status) {
                    case 0:
                        if (feed.getSignee().isCompleted()) {
                            msg = ApplicationDelegate.getString(R.string.signed_a_document_file_name,
                                    actorFullName, title);
                        }
                        break;
                    case 20:
                        msg = ApplicationDelegate.getString(R.string.SFM, actorFullName, title);
                        break;
                    case 30:
                        if (feed.isSelfSigned()) {
                            msg = ApplicationDelegate.getString(R.string.Msg_Sign_Now, actorFullName);
                        } else {
                            msg = ApplicationDelegate.getString(R.string.Msg_Sign_Completed, title);
                        }
                        break;
                    case 40:
                        msg = ApplicationDelegate.getString(R.string.declined_to_sign_a_document_file_name,
                                actorFullName);
                        break;
                    default:
                        break;
                }
                break;
            }
            case 1201: {
                String title = SignUtils.getSignatureFileName(feed);
                msg = ApplicationDelegate.getString(R.string.deleted, actorFullName, title);
                break;
            }
            case 900: {
                // A pinned content type of 102 gives the pinned-message text. Otherwise a first
                // page of type 60 gives the link wording, and everything else gives the file
                // wording.
                if (feed.getPinnedFeedContentType() == 102) {
                    msg = ApplicationDelegate.getString(R.string.Pinned_a_message);
                } else {
                    if (BinderFeedUtil.isWebUrlLFeed(feed)) {
                        msg = ApplicationDelegate.getString(R.string.Pinned_a_link);
                    } else {
                        msg = ApplicationDelegate.getString(R.string.Pinned_a_file);
                    }
                }
                break;
            }
            case 1100: {
                // Invitees are listed by first name, joined with ", ". A missing delegate, or one
                // with an empty first name, contributes "". Status 10 omits the delegate, 20 and
                // 30 include it, and any other status leaves msg as "".
                List<String> firstNames = getEffectedUsersWithFirstName(feed);
                String firstNamesString = StringHelper.join(firstNames, ", ");
                BinderMember delegator = feed.getDelegate();
                String delegatorName = null;
                if (delegator != null)
                    delegatorName = UserNameUtil.getActorFirstName(delegator);
                if (StringHelper.isEmpty(delegatorName))
                    delegatorName = "";
                int status = feed.getStatus();
                switch (status) {
                    case 10:
                        msg = ApplicationDelegate.getString(R.string.FR_invite_waiting_approval, actorFullName,
                                firstNamesString, BinderUtil.getDisplayTitle(binder));
                        break;
                    case 20:
                        msg = ApplicationDelegate.getString(R.string.FR_invite_approved,
                                actorFullName, firstNamesString,
                                BinderUtil.getDisplayTitle(binder), delegatorName);
                        break;
                    case 30:
                        msg = ApplicationDelegate.getString(R.string.FR_invite_rejected,
                                actorFullName, firstNamesString,
                                BinderUtil.getDisplayTitle(binder), delegatorName);
                        break;
                    default:
                        break;
                }
                break;
            }
            case 1110: {
                msg = ApplicationDelegate.getString(R.string.FR_Msg_remove_approval,
                        actorFullName, getFirstEffectedUserWithFullName(feed),
                        BinderUtil.getDisplayTitle(binder));
                break;
            }
            case 1220:
                msg = ApplicationDelegate.getString(R.string.Added_Transaction, actorFullName);
                break;
            case 1221:
                msg = ApplicationDelegate.getString(R.string.Last_Feed_Deleted_Transaction, actorFullName);
                break;
            case 1222: {
                // A message is produced only when a transaction is present and either the status
                // is not marked updated or there are no steps. It uses the "text" field of the
                // display status JSON, and optString returns "" when that key is absent.
                if (feed.getTransaction() != null) {
                    List<BinderTransaction.Step> steps = feed.getSteps();
                    if (!feed.isTransactionStatusUpdated() || steps == null) {
                        JSONObject statusObj = feed.getTransactionDisplayStatus();
                        if (statusObj != null) {
                            String displayStatus = statusObj.optString("text");
                            msg = ApplicationDelegate.getString(R.string.Transaction_Updated, displayStatus);
                        }
                    }
                }
            }
            break;
            case 1225:
                // The text shown after the actor comes from the step action the user clicked;
                // getSubmittedFeedMsg gives "" when no action matches.
                String feedMsg = getSubmittedFeedMsg(feed);
                msg = ApplicationDelegate.getString(R.string.xxx_said, actorFullName, feedMsg);
                break;
            case 271:
            case 1000:
            case 1010:
                // No message
                break;
            case 272: {
                // Uses the feed's getFileName, and an empty name selects the variant without it.
                String fileName = feed.getFileName();
                if (!StringHelper.isEmpty(fileName))
                    msg = ApplicationDelegate.getString(R.string.x_moved_a_file_, actorFullName, fileName);
                else
                    msg = ApplicationDelegate.getString(R.string.x_moved_a_file, actorFullName);
                break;
            }
            case 1227: {
                msg = ApplicationDelegate.getString(R.string.Transaction_expired);
                break;
            }
            case 700: {
                String folderName = feed.getFolderName();
                msg = ApplicationDelegate.getString(R.string.x_created_a_folder_, actorFullName, folderName);
                break;
            }
            case 701: {
                String folderName = feed.getFolderName();
                msg = ApplicationDelegate.getString(R.string.x_renamed_a_folder_to, actorFullName, folderName);
                break;
            }
            case 702:
            case 703: {
                String folderName = feed.getFolderName();
                msg = ApplicationDelegate.getString(R.string.x_deleted_a_folder_, actorFullName, folderName);
                break;
            }
            case 720:
            case 721:
            case 722:
            case 724:
            case 726:
                msg = ApplicationDelegate.getString(R.string.x_created_a_clip, actorFullName);
                break;
            case 800: {
                // All meeting cases put the meeting topic in the message. Type 804 uses only the
                // topic, with no actor.
                String meetTopic = feed.getMeetTopic();
                msg = ApplicationDelegate.getString(R.string.Msg_Schedule_to_Invite, actorFullName, meetTopic);
            }
            break;
            case 801: {
                String meetTopic = feed.getMeetTopic();
                msg = ApplicationDelegate.getString(R.string.Msg_Reschedule, actorFullName, meetTopic);
            }
            break;
            case 802: {
                String meetTopic = feed.getMeetTopic();
                msg = ApplicationDelegate.getString(R.string.Msg_Meet_Now_to_Started, actorFullName, meetTopic);
            }
            break;
            case 803: {
                String meetTopic = feed.getMeetTopic();
                msg = ApplicationDelegate.getString(R.string.Msg_Meet_Now_to_Ended, actorFullName, meetTopic);
            }
            break;
            case 804: {
                String meetTopic = feed.getMeetTopic();
                msg = ApplicationDelegate.getString(R.string.Msg_Recording_Ready, meetTopic);
            }
            break;
            case 805: {
                String meetTopic = feed.getMeetTopic();
                msg = ApplicationDelegate.getString(R.string.canceled_Meet, actorFullName, meetTopic);
            }
            break;
            case 806: {
                String meetTopic = feed.getMeetTopic();
                msg = ApplicationDelegate.getString(R.string.updated_Meet_name, actorFullName, meetTopic);
            }
            break;
            default:
                // Any type not listed above, apart from 0, gets a prompt to update the app.
                msg = ApplicationDelegate.getString(R.string.Update_app_to_view_this_message);
                break;
        }
        return msg;
    }

    /**
     * The binder must be non-null. A missing inner binder or a missing last feed gives "";
     * otherwise the result is the full content of the last feed.
     */
    public static String getLastFeedContent(UserBinder binder) {

        BinderObject binderObj = binder.getInnerBinder();
        if (binderObj == null)
            return "";
        BinderFeed feed = binderObj.getLastFeed();
        if (feed == null)
            return "";
        String feedContent = getFullFeedContent(feed);
        return feedContent;
    }

    public static int getRepliesCommentCount(BinderFeed feed) {
        if (feed == null) {
            return 0;
        }
        int count = 0;
        BinderFlow flow = feed.getFlow();
        BinderTodo todo = feed.getTodo();
        if (flow != null) {
            if (flow.getBaseObject() instanceof BinderPage) {
                BinderPage page = feed.getFirstPage();
                if (page != null) {
                    count = page.getCommentCount();
                }
            } else {
                count = flow.getTotalCommentCount();
            }
        } else if (todo != null) {
            count = todo.getCommentCount();
        }
        return count;
    }

    /**
     * Looks among the first step's actions for the one whose "id" equals the clicked button id in
     * the first action log. It returns that action's "feed_msg", or a default built from the
     * actor's first name and the action's "text" label. A missing step, log or action list, or no
     * matching id, gives "".
     */
    public static String getSubmittedFeedMsg(BinderFeed feed) {
        // Message for the action clicked in the first submitted step
        String feedMsg = "";
        if (feed == null)
            return feedMsg;
        List<BinderTransaction.Step> steps = feed.getSteps();
        if (steps != null && steps.size() > 0) {
            BinderTransaction.Step step = steps.get(0);
            if (step != null) {
                List<BinderTransaction.ActionLog> actionLogs = feed.getStepLogs();
                if (actionLogs != null && actionLogs.size() > 0) {
                    BinderTransaction.ActionLog actionLog = actionLogs.get(0);
                    JSONArray actions = step.getActions();
                    if (actions != null && actionLog != null) {
                        try {
                            for (int i = 0; i < actions.length(); i++) {
                                JSONObject actionObj = actions.getJSONObject(i);
                                if (actionObj == null)
                                    continue;
                                String action = actionObj.optString("id");
                                // A JSONException from a non-object element is caught below.
                                // Because msg is assigned only on a match, and the loop breaks
                                // right after, the result is then still "".
                                if (StringHelper.areEqual(actionLog.getClickBtnId(), action)) {
                                    feedMsg = actionObj.optString("feed_msg");
                                    if (StringHelper.isEmpty(feedMsg)) {
                                        String actorName = BinderFeedUtil.getActorFirstName(feed);
                                        String btnLabel = actionObj.optString("text", "");
                                        feedMsg = ApplicationDelegate.getString(R.string.Default_Transaction_Button_Clicked, actorName, btnLabel);
                                    }
                                    // The first matching action wins, so later actions with the
                                    // same id are ignored.
                                    break;
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        return feedMsg;
    }

    /**
     * Uses the same type gate as getFeedPageName (200 or 260, own or pinned) and returns the URL
     * of a type 60 first page. The feed must be non-null.
     */
    public static String getWebPageURLWithFeedObject(BinderFeed feed) {
        BinderPage page = null;

        if (200 == feed.getType() ||
                200 == feed.getPinnedFeedContentType() ||
                260 == feed.getType() ||
                260 == feed.getPinnedFeedContentType()) {
            page = feed.getFirstPage();
            if (page != null && page.getType() == 60) {
                return page.getUrl();
            }
        }
        return "";
    }

    /**
     * True only when createdFeed has type 1200, equals feed according to BinderFeed.equals, and
     * carries a signature file with status 20. A null createdFeed, or a null signature file, gives
     * false.
     */
    public static boolean isCreatedSignatureActivity(BinderFeed feed, BinderFeed createdFeed) {
        if (createdFeed != null && createdFeed.getType() == 1200) {
            if (createdFeed.equals(feed)) {
                SignatureFile file = createdFeed.getSignatureFile();
                if (file != null) {
                    int status = file.getSignStatus();
                    if (status == 20) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Whitelist of feed types that count as supported flow activity. Type 1222 is supported unless
     * only its transaction status changed. A null feed or any other type gives false.
     */
    public static boolean isSupportedFlowActivity(BinderFeed feed) {
        boolean ret = false;
        if (feed == null) {
            return ret;
        }
        int type = feed.getType();
        switch (type) {
            case 102:
            case 104:
            case 230:
            case 240:
            case 260:
            case 262:
            case 270:
            case 602:
            case 604:
            case 605:
            case 606:
            case 607:
            case 608:
            case 609:
            case 610:
            case 622:
            case 623:
            case 624:
            case 625:
            case 626:
            case 627:
            case 628:
            case 630:
            case 632:
            case 635:
            case 636:
            case 637:
            case 638:
            case 640:
            case 641:
            case 642:
            case 645:
            case 646:
            case 647:
            case 650:
            case 651:
            case 652:
            case 656:
            case 657:
            case 660:
            case 661:
            case 662:
            case 666:
            case 667:
            case 670:
            case 671:
            case 672:
            case 676:
            case 677:
            case 720:
            case 721:
            case 722:
            case 724:
            case 726:
            case 780:
            case 781:
            case 801:
            case 802:
            case 803:
            case 804:
            case 805:
            case 806:
            case 1200:
            case 1202:
            case 1225:
            case 1227: {
                ret = true;
                break;
            }
            case 1222: {
                ret = !feed.isOnlyTransactionStatusUpdated();
                break;
            }
        }

        return ret;
    }

    /**
     * The feed must be non-null; the check itself is done by BinderFileUtil on the feed's
     * resource.
     */
    public static boolean isVCFFeed(BinderFeed feed) {
        BinderResource resource = feed.getResource();
        return BinderFileUtil.isVCFFile(resource);
    }

    /**
     * Narrower than getWebPageURLWithFeedObject: only type 200, own or pinned, is considered, so a
     * 260 feed with a link page gives false here.
     */
    public static boolean isWebURLFeedWithFeedObject(BinderFeed feed) {
        if (feed == null) {
            return false;
        }
        BinderPage page = null;
        if (200 == feed.getType() ||
                200 == feed.getPinnedFeedContentType()) {
            page = feed.getFirstPage();
        }

        if (page != null && page.getType() == 60) {
            return true;
        }
        return false;
    }

    /**
     * Ignores the feed type entirely: any feed whose first page has type 60 counts.
     * getFullFeedContent uses this for pinned feeds.
     */
    public static boolean isWebUrlLFeed(BinderFeed feed) {
        if (feed == null) {
            return false;
        }
        BinderPage page = feed.getFirstPage();
        if (page != null && page.getType() == 60) {
            return true;
        }
        return false;
    }

    /**
     * Follows the same path as getLastFeedContent and returns getActorFullName of the last feed.
     * The binder must be non-null; a missing inner binder or last feed gives "".
     */
    public static String getActorFirstName(UserBinder binder) {

        BinderObject binderObj = binder.getInnerBinder();
        if (binderObj == null)
            return "";
        BinderFeed feed = binderObj.getLastFeed();
        if (feed == null)
            return "";
        String feedContent = getActorFullName(feed);
        return feedContent;
    }
}
