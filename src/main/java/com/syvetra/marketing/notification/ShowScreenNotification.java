package com.syvetra.marketing.notification;

import com.syvetra.pandaavapi.utils.Log;

import java.util.Map;

import org.json.JSONObject;

/**
 * Notification for Target.App with Action.ShowScreen. It names one ScreenInfo.Screen to open.
 */
public class ShowScreenNotification extends BaseNotification 
	                                implements ScreenInfo {
	
	private ScreenInfo.Screen screen = Screen.Unknown;
	
	
	/* (non-Javadoc)
	 * @see com.syvetra.marketing.notification.ScreenInfo#getScreen()
	 */
	@Override
	public Screen getScreen() {		
		return screen;
	}

	@Override
	public void setScreen(Screen screen) {
		this.screen = screen;
	}

	/* (non-Javadoc)
	 * @see com.syvetra.marketing.notification.Notification#parse(java.util.Map)
	 */
	@Override
	public boolean parse(Map<String, String> notification) {
		boolean ret = false;
		
		try {
			if (super.parse(notification)) {
				if (isAppTarget(target)
				    && isShowScreenAction(action)) {
		
					JSONObject jsonObj = new JSONObject(notification.get(NotificationKeys.PARAMS_KEY));
					if (jsonObj != null) {
		
						// Screen is required. getString throws when it is missing, and valueOf
						// throws on any name that is not an exact, case-sensitive Screen constant.
						// Both end in the catch, and parse returns false.
						String screenStr = jsonObj.getString(NotificationKeys.SCREEN_KEY);
						screen = Screen.valueOf(screenStr);
		
						ret = screen != null ? true : false;
					}
				}
			}
		}
		catch (Exception e) {
			Log.exception(e);
		}
		
		return ret;
	}
	
	/**
	 * Checks if the target is the App
	 *
	 * @param target Notification's target
	 * @return true if the target is the App, false otherwise
	 */
	private boolean isAppTarget(Target target) {
		return (target == Target.App);
	}
	
	/**
	 * Checks if the action is to show one of the app's screens
	 *
	 * @param action Notification's action
	 * @return true if the action is to show one of the app's screens, false otherwise
	 */
	private boolean isShowScreenAction(Action action) {
		return (action == Action.ShowScreen);		
	}	
}
