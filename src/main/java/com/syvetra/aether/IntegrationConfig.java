/*
 * Gson data holder for an imported integration file; it maps the upper-case JSON keys onto fields
 * that IntegrationFileManager.importAetherConfig copies into settings.
 */
package com.syvetra.aether;

import com.google.gson.annotations.SerializedName;

public class IntegrationConfig {
    @SerializedName("SITEID")
    public String siteId;
    @SerializedName("AUTHORIZATIONID")
    public String authorizationId;
    @SerializedName("SECRET")
    public String secret;

    @SerializedName("SCHEME")
    public String scheme;

    @SerializedName("HOSTNAMECOMMUNICATIONS")
    public String communicationsHost;

    @SerializedName("PATHPREFIX")
    public String pathPrefix;

    @SerializedName("GROUPID")
    public String groupId;
}
