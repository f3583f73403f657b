// Stand-in for Google Play services' AppInvite (not served). There is no invitation service here,
// so getInvitation always reports that no invitation is pending.
package com.google.android.gms.appinvite;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class AppInvite {
    public static final Api API = new Api("AppInvite.API");
    public static final AppInviteApi AppInviteApi = new AppInviteApi();

    private AppInvite() {
    }

    public static final class AppInviteApi {
        /** Status code of a lookup that found no invitation. */
        static final int NO_INVITATION = 16;

        public PendingResult<AppInviteInvitationResult> getInvitation(GoogleApiClient client, Activity activity,
                                                                       boolean autoLaunchDeepLink) {
            final Status status = new Status(NO_INVITATION, "No pending invitation");
            return new PendingResult<AppInviteInvitationResult>(new AppInviteInvitationResult() {
                @Override
                public Intent getInvitationIntent() {
                    return null;
                }

                @Override
                public Status getStatus() {
                    return status;
                }
            });
        }
    }
}
