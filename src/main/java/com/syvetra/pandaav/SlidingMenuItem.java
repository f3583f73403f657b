/*
 * Holds one side menu entry, read directly by the adapter through package-private fields: id, icon
 * resource, title, selection, enablement and a notification badge with its count. The constructor
 * makes an enabled, unselected entry with no badge, no id and an OK global state, and leaves the
 * icon and title for the caller to set.
 */
package com.syvetra.pandaav;

public class SlidingMenuItem
{
 GlobalItemState globalState;
 int iconRes;
 String title;
 public SlidingMenuItemId itemId;
 boolean selected;
 boolean enabled;
 boolean hasNotification;
 int notificationCount;
 
 public SlidingMenuItem()
 {
	 itemId = SlidingMenuItemId.SLIDING_MENU_NONE;
	 selected = false;
	 enabled = true;
	 hasNotification = false;
	 notificationCount = 0;
	 globalState = GlobalItemState.SLIDING_MENU_GLOBAL_ITEM_OK;
	 
	 
 }
 
    public enum GlobalItemState {
        SLIDING_MENU_GLOBAL_ITEM_OK,
        SLIDING_MENU_GLOBAL_ITEM_THREATS,
        SLIDING_MENU_GLOBAL_ITEM_EXPIRED
    }
 
	public enum SlidingMenuItemId 
	{
		SLIDING_MENU_NONE,
		SLIDING_MENU_ITEM_STATUS,
		SLIDING_MENU_ITEM_HOME,
		SLIDING_MENU_ITEM_PRIVACY_AUDITOR,
		SLIDING_MENU_ITEM_TASK_KILLER,
		SLIDING_MENU_ITEM_ANTITHEFT,
		SLIDING_MENU_ITEM_SETTINGS,
		SLIDING_MENU_ITEM_EXCLUSIONS,
		SLIDING_MENU_ITEM_EVENTHISTORY,
		SLIDING_MENU_ITEM_LICENSE,
		SLIDING_MENU_ITEM_ACCOUNT,
		SLIDING_MENU_ITEM_PURCHASE,
		SLIDING_MENU_ITEM_SUPPORT,
		SLIDING_MENU_ITEM_ABOUT,
		SLIDING_MENU_ITEM_MY_WATCH,
		SLIDING_MENU_ITEM_ANTIVIRUS,
                SLIDING_MENU_ITEM_RSSNEWS,
                SLIDING_MENU_ITEM_APPLOCK,
		SLIDING_MENU_ITEM_PHONECALLCONTROL
	}
}
