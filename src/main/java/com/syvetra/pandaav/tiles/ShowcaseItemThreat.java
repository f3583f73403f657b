/*
 * Showcase tile for a detected threat, with one or two buttons. Both callbacks forward the stored
 * ThreatEventInfo to ActionExecutor. The icon is chosen from severity: severity 1 takes a package
 * icon from DrawableProvider, and any other severity uses a fixed drawable resource that getIcon
 * loads lazily. Both constructors set the title to the medium-threat color.
 */
package com.syvetra.pandaav.tiles;

import com.syvetra.pandaav.ActionExecutor;
import com.syvetra.pandaav.DrawableProvider;
import com.syvetra.pandaav.eventstore.ThreatEventInfo;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.pcop.R;
import com.syvetra.utils.App;

/**
 * Showcase item for threat that has been detected page
 */
public class ShowcaseItemThreat extends ShowcaseItem implements  TileCallbacks.SingleButtonCallback, TileCallbacks.TwoButtonCallback {
    /**
     * The first button runs executeThreatAction, and the second runs executeAction.
     */
    private static final String TAG = "ShowcaseItemThreat";

    private String threatName = null;
    private ThreatEventInfo threat = null;

    public ShowcaseItemThreat(String title, String description, ThreatEventInfo threatInfo,
                              int buttonOneResId) {
        // Passing -1 as the icon id stops getIcon from loading any resource until the severity
        // branch below sets a real id.
        super(title, description, -1, buttonOneResId);
        threat = threatInfo;

        // For severity 1 the drawable is set directly, so getIcon returns it without consulting
        // iconResId. If that drawable is null, the id stays -1 and getIcon returns null.
        if(threat.getSeverity() == 1) {
            setIcon(DrawableProvider.getPackageIcon(threat.getThreatName(), App.getAppContext()));
        }else {
            setIconResId(R.drawable.sdfile_threat);
        }
        setTitleColor(App.getAppContext().getResources().getColor(R.color.threats_medium));
        // Only this constructor changes priority; the two-button one keeps the 0 set by
        // ShowcaseItem.
        setPriority(R.drawable.button_critical_selector);
    }

    public ShowcaseItemThreat(String title, String description, ThreatEventInfo threatInfo,
                              int buttonOneResId, int buttonTwoResId) {

        // threatInfo is dereferenced right away, so a null argument throws NullPointerException in
        // either constructor.
        super(title, description, -1, buttonOneResId,buttonTwoResId);
        threat = threatInfo;
        if(threat.getSeverity() == 1) {
            setIcon(DrawableProvider.getPackageIcon(threat.getThreatName(), App.getAppContext()));
        }else {
            setIconResId(R.drawable.sdfile_threat);
        }
        setTitleColor(App.getAppContext().getResources().getColor(R.color.threats_medium));
    }

    public String getThreatName() {
        // The name is always read live from the stored ThreatEventInfo.
        return threat.getThreatName();
    }


    @Override
    public void onAction() {
        Log.i(TAG, "onButtonOneClick");
        ActionExecutor.executeThreatAction(threat, App.getAppContext());
    }

    @Override
    public void onSecondClick() {
        Log.i(TAG, "onButtonTwoClick");
        ActionExecutor.executeAction(threat, App.getAppContext());
    }
}
