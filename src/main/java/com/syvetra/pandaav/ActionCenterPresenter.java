package com.syvetra.pandaav;

/**
 * Presenter side of the action center: navigates to features and reports the status to display.
 */
public interface ActionCenterPresenter {

    /**
     * Possible Navigation targets
     */
    public enum NavigationTarget {
        RUN_PENDING_THREATS,
        RUN_PRIVACY_AUDITOR_TRACKLOCATION,
        RUN_EVENT_HISTORY,
        RUN_ANTITHEFT,
        RUN_UPGRADE,
        RUN_SHOP,

    }

    /**
     * Overall status the view shows for the listed items.
     */
    public enum ItemStatus {

        SAFE,       // Item shown is safe
        UNSAFE,     // Item shows a security concern
        EXPIRED,     // Item shows a license issue
    }


    /**
     * Navigate to the component
     * @param component
     */
    public void navigate(NavigationTarget component);

    /**
     * Updates the view indicating a status
     */
    void showStatus(ItemStatus s);

}
