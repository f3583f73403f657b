/*
 * Collects a hardware snapshot of the device, turns it into JSON and sends it to the server only
 * when it differs from the last snapshot that was accepted. getInstance lazily creates the single
 * instance. Its sync gathers each hardware section from HardwareInfoManager, hashes the JSON with
 * MD5 and compares that hash with the one kept in settings. The stored hash is the only state
 * carried between calls: it is written after a 200 reply, so later identical snapshots give
 * UPTODATE.
 */
package com.syvetra.aether;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.syvetra.corporatecommons.ModulesBase;
import com.syvetra.corporatecommons.SyncHandler;
import com.syvetra.pandaav.PreferenceKeys;
import com.syvetra.pandaavapi.utils.Crypto;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.pandaavapi.utils.SettingsManager;
import com.syvetra.utils.App;
import com.syvetra.utils.HardwareInfoManager;
import com.syvetra.utils.HardwareInfoManager.BatteryInfo;
import com.syvetra.utils.HardwareInfoManager.BoardInfo;
import com.syvetra.utils.HardwareInfoManager.CpuInfo;
import com.syvetra.utils.HardwareInfoManager.DeviceInfo;
import com.syvetra.utils.HardwareInfoManager.DisplayInfo;
import com.syvetra.utils.HardwareInfoManager.MemoryInfo;
import com.syvetra.whitemark.IdsWhiteMark;

import java.util.ArrayList;

public class HardwareInventoryManager extends ModulesBase implements SyncHandler {
    private static final String LOG_TAG = "AetherHardwareInventoryManager";

    /**
     * Created lazily by getInstance; the private constructor makes that the only way to get an
     * object.
     */
    private static HardwareInventoryManager instance = null;

    enum InventoryStatus {
        InventoryStatus_New,
        InventoryStatus_Updated,
        InventoryStatus_Deleted
    }

    /**
     * Gson writes these fields under the capitalized names given in SerializedName, so renaming
     * the Java fields leaves the JSON keys unchanged.
     */
    private class HardwareInventoryRequest {

        @SerializedName("DeviceId")
        public String deviceId;

        @SerializedName("HardwareInventory")
        public HardwareReport hardwareInventory;

        @SerializedName("SnapshotTime")
        public String snapshotTime;

        @SerializedName("Result")
        public int result;

    }

    private HardwareInventoryManager() {
        super(IdsWhiteMark.HAS_HARDWARE_INVENTORY,
                PreferenceKeys.hardwareInventoryActive,
                PreferenceKeys.licenseModulesInventoryHardware,
                "com.syvetra.hardwareinventory.MESSAGE_HARDWARE_INVENTORY_CHANGED");
    }

    /**
     * Synchronized on the class so two threads calling at once cannot both see null and build two
     * instances.
     */
    public static synchronized HardwareInventoryManager getInstance() {
        if (instance == null) {
            instance = new HardwareInventoryManager();
        }

        return instance;
    }

    /**
     * Synchronized so overlapping calls cannot both read the old hash and send the same report
     * twice.
     */
    @Override
    public synchronized SyncResult sync() {
        // Stays ERROR unless the server answers 200 or the snapshot is unchanged.
        SyncResult result = SyncResult.ERROR;

        Log.i(LOG_TAG, "sendHardwareInventory");
        int sendResult = 0;
        SettingsManager sManager = new SettingsManager(App.getAppContext());

        HardwareInfoManager hInfo = new HardwareInfoManager();

        HardwareReport report = new HardwareReport();

        // Single-item sections are wrapped in one-element lists, while disk, cameras and sensors
        // are assigned exactly as HardwareInfoManager returns them.
        ArrayList<DeviceInfo> deviceList = new ArrayList<>();
        deviceList.add(hInfo.getDeviceInfo());
        report.system = deviceList;

        ArrayList<BoardInfo> boardList = new ArrayList<>();
        boardList.add(hInfo.getBoardInfo());
        report.baseBoard = boardList;

        ArrayList<CpuInfo> cpuList = new ArrayList<>();
        cpuList.add(hInfo.getCpuInfo());
        report.cpu = cpuList;

        ArrayList<MemoryInfo> memoryList = new ArrayList<>();
        memoryList.add(hInfo.getMemoryInfo());
        report.memory = memoryList;

        report.disk = hInfo.getStorageInfo();
        report.cameras = hInfo.getCameras();

        ArrayList<DisplayInfo> displayList = new ArrayList<>();
        displayList.add(hInfo.getDisplayInfo());
        report.display = displayList;

        report.sensors = hInfo.getSensors();

        ArrayList<BatteryInfo> batteryList = new ArrayList<>();
        batteryList.add(hInfo.getBatteryInfo());
        report.battery = batteryList;

        // The hash is taken over this exact JSON text, so any change in HardwareReport's fields or
        // their serialized order changes the hash and causes one resend.
        String data = new Gson().toJson(report);
        Log.i(LOG_TAG, data);

        String inventoryHash = Crypto.CreateMD5String(data);
        Log.i(LOG_TAG, "inventoryHash " + inventoryHash);

        // With no stored hash yet, the empty default cannot match a computed MD5 hex string, so
        // the first sync sends.
        String lastHash = sManager.getConfigString(PreferenceKeys.aetherHardwareInventoryLastHash,"");
        Log.i(LOG_TAG, "lastHash " + lastHash);
        if (!inventoryHash.equals(lastHash)) {
            HardwareInventoryReport hInvReport = new HardwareInventoryReport();
            hInvReport.setHardwareInventory(report);
            sendResult = ServiceBroker.getInstance(App.getAppContext()).send(hInvReport);

            // Any send result other than 200 is treated as a failed send and leaves result at
            // ERROR.
            if (sendResult == 200) {
                // update saved inventory information to prevent duplicated sendings if not changed
                Log.i(LOG_TAG, "inventory sent OK");
                // The hash is saved only here, so a failed send keeps the previous hash and the
                // next sync retries with a fresh snapshot.
                sManager.setConfigString(PreferenceKeys.aetherHardwareInventoryLastHash, inventoryHash);
                Log.i(LOG_TAG, "saved inventory hash " + inventoryHash);
                result = SyncResult.OK;
            }
            else {
                // failed to send report
                Log.i(LOG_TAG, "Error sending report");
            }
        } else {
            Log.i(LOG_TAG, "Hardware inventory has not changed");
            result = SyncResult.UPTODATE;
        }

        return result;
    }

}
