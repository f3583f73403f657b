// Stand-in for Google Play services' AppInviteReferral (not served): reads an invitation intent,
// whose data is the deep link and whose extras carry the invitation id and the Play Store flag.
package com.google.android.gms.appinvite;

import android.content.Intent;

public final class AppInviteReferral {
    static final String EXTRA_INVITATION_ID = "invitation_id";
    static final String EXTRA_OPENED_FROM_PLAY_STORE = "opened_from_play_store";

    private AppInviteReferral() {
    }

    public static String getDeepLink(Intent intent) {
        return intent == null ? null : intent.getDataString();
    }

    public static String getInvitationId(Intent intent) {
        return intent == null ? null : intent.getStringExtra(EXTRA_INVITATION_ID);
    }

    public static boolean isOpenedFromPlayStore(Intent intent) {
        return intent != null && intent.getBooleanExtra(EXTRA_OPENED_FROM_PLAY_STORE, false);
    }
}
