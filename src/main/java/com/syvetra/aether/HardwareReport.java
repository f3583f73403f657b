/*
 * Gson shape of a hardware inventory. Each key, such as "System", "CPU" or "Battery", maps to a
 * list of the matching HardwareInfoManager record type. The fields are package-private and have no
 * accessors, so only code in this package can fill them.
 */
package com.syvetra.aether;

import com.google.gson.annotations.SerializedName;
import com.syvetra.utils.HardwareInfoManager;

import java.util.ArrayList;

public class HardwareReport {

    @SerializedName("System")
    ArrayList<HardwareInfoManager.DeviceInfo> system;

    @SerializedName("BaseBoard")
    ArrayList<HardwareInfoManager.BoardInfo> baseBoard;

    @SerializedName("CPU")
    ArrayList<HardwareInfoManager.CpuInfo> cpu;

    @SerializedName("Memory")
    ArrayList<HardwareInfoManager.MemoryInfo> memory;

    @SerializedName("Disk")
    ArrayList<HardwareInfoManager.StorageInfo> disk;

    @SerializedName("Display")
    ArrayList<HardwareInfoManager.DisplayInfo> display;

    @SerializedName("Cameras")
    ArrayList<HardwareInfoManager.CameraData> cameras;

    @SerializedName("Sensors")
    ArrayList<HardwareInfoManager.SensorInfo> sensors;

    @SerializedName("Battery")
    ArrayList<HardwareInfoManager.BatteryInfo> battery;

}
