/*
 * Contract for components that accept integration links from intent parameters, dynamic links or
 * Android for Work, reporting which kinds they support and whether a given link was handled.
 */
package com.syvetra.corporatecommons;

import android.net.Uri;

import com.syvetra.pcop.IntegrationFileCallback;

import java.util.EnumSet;

public interface LinkHandler {
    enum LinkType {
        INTENT_PARAM,
        DYNAMIC_LINK,
        ANDROID_FOR_WORK,
    }

    EnumSet<LinkType> getSupportedTypes();

    boolean handleUri(Uri referer,IntegrationFileCallback callback);

    boolean isAllowed(String selectedintent);

    boolean handleLink(String selectedintent,IntegrationFileCallback callback);

    String resolveLink(String appLink);
}
