/*
 * Sends the list of installed products to the FeatureSendData method, with placeholders filled for
 * the SoftwareInventory feature and the Data report type. getBody wraps the list passed to
 * setSoftwareInventory with the device's server id, the current time and a result of 1. parseBody
 * decodes the reply so getResult can return the actions it carries.
 */
package com.syvetra.aether;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.syvetra.utils.CommonUtils;
import com.syvetra.utils.TimeUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

/**
 * Aether service request: SoftwareInventory
 */

public class SoftwareInventoryReport implements Request {
    private String json = null;
    Request.RequestType category = RequestType.SoftwareInventory;
    private SoftwareInventoryResponse response = null;
    /**
     * If never set, Gson's defaults leave the SoftwareInventory key out; an empty list is sent as
     * an empty array.
     */
    private List<InstalledProduct> softwareInventory = null;        // To be set before calling 'getBody'

    @Override
    public RequestType getType() {
        return this.category;
    }


    @Override
    public String getVerb() {
        return CommsManager.getInstance().getVerb(CommsManager.CommsMethod.FeatureSendData);
    }

    @Override
    public String getUrl(boolean refreshCache) {
        String url = CommsManager.getInstance().buildUrl(CommsManager.CommsMethod.FeatureSendData, refreshCache);

        // A null base URL is returned as null, without any placeholder filling.
        if (url != null) {
            url = CommsManager.getInstance().fillPlaceholders(url, AetherFeature.SoftwareInventory.name(), ReportType.Data.name(), null);
        }

        return url;
    }

    @Override
    public ArrayList<String> getQueryParams() {
        return null;
    }

    @Override
    public String getBody() {
        Gson gson = new Gson();
        SoftwareInventoryEnvelope request = new SoftwareInventoryEnvelope();

        request.deviceId = AetherUtils.getServerId();
        // Seconds times 1000L gives milliseconds for Date in long arithmetic, so 7 s becomes 7000
        // ms.
        request.snapshotTime = TimeUtils.formatIsoDate(new Date(CommonUtils.getCurrentTimeSeconds() * 1000L));
        // Always sent as 1.
        request.result = 1;
        request.softwareInventory = softwareInventory;

        return gson.toJson(request);
    }

    /**
     * Returns the list with the headers that must be added to the request call
     */
    @Override
    public ArrayList<NameValuePair> getHeaders() {
        return null;
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public boolean parseBody(String response) {
        boolean success = false;

        // Non-null text counts as success even if Gson decodes it to null; malformed JSON throws
        // instead of returning false.
        if (response != null) {
            this.json = response;

            Gson gson = new Gson();
            this.response = gson.fromJson(response, SoftwareInventoryResponse.class);

            success = true;
        }

        return success;
    }

    @Override
    public boolean validateHeaders(Map<String, String> headers) {
        return true;
    }

    @Override
    public ActionsPayload getResult() {
        ActionsPayload answer = null;

        if (null != this.response) {
            answer = response.getActions();

        }
        return answer;
    }

// ***************
// **************** START - Mapped JSON classes ***************
// **************************************************************

    private class SoftwareInventoryEnvelope {
        @SerializedName("DeviceId")
        String deviceId;

        @SerializedName("SnapshotTime")
        String snapshotTime;

        @SerializedName("Result")
        int result;

        @SerializedName("SoftwareInventory")
        List<InstalledProduct> softwareInventory;
    }

    public class SoftwareInventoryResponse extends ActionsHolder {
        /**
         * Reads as 0 when the reply lacks ReceivedLength.
         */
        @SerializedName("ReceivedLength")
        public long receivedLength;
    }

// **************
    public SoftwareInventoryResponse getResponse() {
        return this.response;
    }

    public void setSoftwareInventory(List<InstalledProduct> softwareInventory) {
        this.softwareInventory = softwareInventory;
    }
}
