package net.londatiga.android;

/**
 * One entry of an action menu: the id the menu reports when it is chosen, and its title (a string
 * resource).
 */
public class ActionItem {
    private final int actionId;
    private final int titleResId;

    public ActionItem(int actionId, int titleResId) {
        this.actionId = actionId;
        this.titleResId = titleResId;
    }

    public int getActionId() {
        return actionId;
    }

    public int getTitle() {
        return titleResId;
    }
}
