package com.syvetra.aether;

import com.google.gson.annotations.SerializedName;
import com.syvetra.utils.HardwareInfo;

import java.util.ArrayList;

/**
 * Gson shape of the hardware inventory. Each section is a list under its JSON name, and Gson
 * leaves a null list out of the output by default.
 */
public class HardwareReport {

    @SerializedName("System")
    ArrayList<HardwareInfo.DeviceInfo> system;

    @SerializedName("BaseBoard")
    ArrayList<HardwareInfo.BoardInfo> baseBoard;

    @SerializedName("CPU")
    ArrayList<HardwareInfo.CpuInfo> cpu;

    @SerializedName("Memory")
    ArrayList<HardwareInfo.MemoryInfo> memory;

    @SerializedName("Disk")
    ArrayList<HardwareInfo.StorageInfo> disk;

    @SerializedName("Display")
    ArrayList<HardwareInfo.DisplayInfo> display;

    @SerializedName("Cameras")
    ArrayList<HardwareInfo.CameraData> cameras;

    @SerializedName("Sensors")
    ArrayList<HardwareInfo.SensorInfo> sensors;

    @SerializedName("Battery")
    ArrayList<HardwareInfo.BatteryInfo> battery;

}
