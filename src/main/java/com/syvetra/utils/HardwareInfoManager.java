/*
 * Collects hardware facts about the running device (battery, sensors, cameras, display, storage,
 * memory, CPU, model and board) and returns each group as a small object whose fields carry Gson
 * @SerializedName keys for JSON output. The public getters share no state apart from the
 * application context from App.getAppContext(), so they can be called in any order. Data comes
 * from Android system services, the Camera API, reflection on the internal PowerProfile class, and
 * text files under /proc and /sys. Most getters log failures and return null, 0 or a partly filled
 * object instead of throwing.
 */
package com.syvetra.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.google.gson.annotations.SerializedName;
import com.syvetra.pandaavapi.utils.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Harware data manager implementation
 */
public class HardwareInfoManager {

    private static final String logTag = "HardwareInfoManager";


    /**
     * Battery technology
     */
    private enum BatteryTechnology
    {
        /**
         * The first argument is the code that getBatteryTechnology reports, and the remaining
         * strings are the exact EXTRA_TECHNOLOGY texts that select this constant.
         */
        Other (1, "Other"), // Unknown other
        Unknown (2, "Unknown"), // Unknown
        /**
         * Only empty strings are given here, and the constructor drops them, so LeadAcid and
         * ZincAir end up with empty synonym lists and can never be matched.
         */
        LeadAcid(3, ""), // Ordinary car
        NickelCadmium (4, "NiCd", "NiCad"), // A type of battery
        NickelMetalHydride (5, "NiMH", "Ni–MH"),
        LithiumIon(6, "Li-ion", "LIB"),
        ZincAir(7, ""),
        /**
         * Reported as 0 even though it is declared last, so the codes do not follow declaration
         * order.
         */
        LithiumPolymer(0, "Li-Po", "LiPo");

        private int value;
        private ArrayList<String> synonyms;

        BatteryTechnology(int value, String...synonyms) {
            this.value = value;
            // Every constant passes at least one string, so the list is always created; empty
            // strings are skipped, e.g. NickelCadmium keeps "NiCd" and "NiCad".
            if (synonyms.length > 0)
            {
                this.synonyms = new ArrayList<>();
                for (String value2:synonyms)
                    if (!value2.isEmpty())
                        this.synonyms.add(value2);
            }
        }

        public ArrayList<String> getSynonyms() {
            return synonyms;
        }

        public boolean matchesName(String name)
        {
            // Exact, case-sensitive lookup: "Li-ion" matches LithiumIon but "li-ion" does not, and
            // a null name matches nothing because no null is ever stored.
            return synonyms.contains(name);
        }

        public int getValue() {
            return value;
        }
    }

    public BatteryInfo getBatteryInfo ()
    {
        BatteryInfo data = null;
        try
        {
            // Registering a null receiver for the sticky ACTION_BATTERY_CHANGED broadcast returns
            // the last battery intent without subscribing; if that intent is null the next line
            // throws, the catch logs it and the method returns null.
            Intent intent = App.getAppContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            int health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_UNKNOWN);
            String technology = intent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);


            data = new BatteryInfo();
            data.health = health;
            // Missing or unrecognised technology text becomes the Unknown code 2.
            data.chemistry = getBatteryTechnology(technology);
            // This is 0 when PowerProfile cannot be read, so 0 means "not known" rather than an
            // empty battery.
            data.designCapacity = getBatteryCapacity();

        }
        catch (Exception e)
        {
            Log.exception(e);
        }

        return data;
    }


    private String healthName (int health)
    {
        String value = "Unknown";
        switch (health)
        {
            case BatteryManager.BATTERY_HEALTH_COLD:
                value = "Cold";
                break;

            case BatteryManager.BATTERY_HEALTH_DEAD:
                value = "Dead";
                break;

            case BatteryManager.BATTERY_HEALTH_GOOD:
                value = "Good";
                break;

            case BatteryManager.BATTERY_HEALTH_OVERHEAT:
                value = "Overheat";
                break;

            case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
                value = "Over Voltage";
                break;

            case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
                value = "Unspecified Failure";
                break;
        }

        return value;
    }


    private double getBatteryCapacity ()
    {
        Object powerProfile = null;
        double batteryCapacity = 0;

        try
        {
            // PowerProfile is an internal Android class reached by reflection; if it cannot be
            // loaded or constructed, powerProfile stays null.
            powerProfile = Class.forName("com.android.internal.os.PowerProfile").getConstructor(Context.class).newInstance(App.getAppContext());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        try
        {
            // With a null powerProfile the invoke throws, the catch prints the trace, and
            // batteryCapacity keeps its initial 0, so callers receive 0 instead of an exception.
            batteryCapacity = (double) Class.forName("com.android.internal.os.PowerProfile").getMethod("getAveragePower", java.lang.String.class).invoke(powerProfile, "battery.capacity");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return batteryCapacity;
    }

    /**
     * Scans the constants in declaration order and returns the value of the first whose synonyms
     * contain the text, e.g. "LiPo" gives 0 and "Li-ion" gives 6; anything else, including null,
     * yields 2.
     */
    private int getBatteryTechnology(String techonology)
    {
        int value = BatteryTechnology.Unknown.getValue();
        for (BatteryTechnology item:BatteryTechnology.values())
        {
            if (item.matchesName(techonology))
            {
                value = item.getValue();
                break;
            }
        }

        return value;
    }


    /**
     * The annotations set the JSON keys Gson writes, and health holds the raw BatteryManager
     * health code, not a name.
     */
    public class BatteryInfo
    {
        @SerializedName("Health")
        public int health;
        @SerializedName("Chemistry")
        public int chemistry;
        @SerializedName("DesignCapacity")
        public double designCapacity;
    }

    /**
     * Gets all the device sensors
     */
    public ArrayList<SensorInfo> getSensors ()
    {
        ArrayList<SensorInfo> list = null;

        try
        {
            // Any failure here, such as a missing sensor service, is logged and leaves list null.
            SensorManager mSensorManager = (SensorManager) App.getAppContext().getSystemService(Context.SENSOR_SERVICE);
            List<Sensor> sensors = mSensorManager.getSensorList(Sensor.TYPE_ALL);
            // An empty sensor list yields null rather than an empty list, so callers must handle
            // both null and a filled list.
            if ((sensors != null) && (sensors.size() > 0))
            {
                list = new ArrayList<SensorInfo>();
                for (Sensor sensor : sensors)
                {
                    list.add(toSensorInfo (sensor));
                }
            }
        }
        catch (Exception e)
        {
            Log.exception(e);
        }

        return list;
    }

    /**
     * Transform sendor object in sensor data
     */
    private SensorInfo toSensorInfo (Sensor sensor)
    {
        // Copies each value straight from the Sensor object with no unit conversion; delay is the
        // minimum delay reported by getMinDelay().
        SensorInfo data = new SensorInfo();

        data.name = sensor.getName();
        data.vendor = sensor.getVendor();
        data.type = sensor.getType();
        data.power = sensor.getPower();
        data.range = sensor.getMaximumRange();
        data.resolution = sensor.getResolution();
        data.delay = sensor.getMinDelay();


        return data;
    }


    public class SensorInfo
    {
        @SerializedName("Name")
        public String name;
        @SerializedName("Vendor")
        public String vendor;
        @SerializedName("Type")
        public int type;
        @SerializedName("Power")
        public float power;
        @SerializedName("Range")
        public float range;
        @SerializedName(value="Resolution")
        public float resolution;
        @SerializedName("Delay")
        public int delay;

    }

    /**
     * Gets all the device cameras
     */
    public ArrayList<CameraData> getCameras ()
    {
        {

            ArrayList<CameraData> list = null;

            // list stays null when the camera feature is absent or no cameras are counted; cameras
            // that fail to open are skipped, so the list can be shorter than numberOfCameras.
            if (hasCamera())
            {
                // One CameraInfo is reused for every id; getCameraInfo overwrites it before facing
                // is copied.
                Camera.CameraInfo info = new Camera.CameraInfo();
                int numberOfCameras = Camera.getNumberOfCameras();
                Log.i(logTag, "Number of cameras " + numberOfCameras);

                if (numberOfCameras >0)
                {
                    list = new ArrayList<CameraData>();

                    for (int id=0; id < numberOfCameras; id++)
                    {
                        CameraData data = new CameraData();
                        Camera.getCameraInfo(id, info);
                        data.facing = info.facing;
                        try
                        {
                            // Camera.open takes exclusive access and throws RuntimeException when
                            // the camera is in use or disabled, which the catch below logs before
                            // moving to the next id.
                            Camera camera = Camera.open(id);
                            if (camera != null)
                            {
                                try
                                {
                                Camera.Parameters cameraParameters = camera.getParameters();
                                Log.i(logTag, "parameters " + cameraParameters.flatten());
                                // If no picture size is found this is null, so sizeToString
                                // throws, the RuntimeException handler logs it and this camera is
                                // left out of the list.
                                Camera.Size largestSize = findLargestPictureSize(camera);
                                data.maxPictureSize = sizeToString(largestSize);
                                data.megapixels = sizeMegapixels(largestSize);
                                data.zoom = maxZoomRatio(cameraParameters);

                                // Reached only after every field was filled, so a camera whose
                                // parameters could not be fully read is never added.
                                list.add(data);
                                }
                                finally
                                {
                                // Releasing in finally frees the camera even when reading
                                // parameters throws, so later ids and other apps can still open
                                // it.
                                camera.release();
                                }
                            }
                            else
                            {
                                Log.i(logTag, "Error opening camera");
                            }
                        }
                        catch (RuntimeException e)
                        {
                            // Eat the exception. This can happen when the camera is disabled or locked.
                            Log.i(logTag, "Camera failed to open: " + e.getLocalizedMessage());
                        }
                    }
                }
            }


        return list;
        }
    }



    /**
     * True if the device supports a camera
     */
    private boolean hasCamera()
    {
        boolean bHasCamera = false;
        PackageManager packageManager = PackageUtils.getPackageManager();
        if (packageManager != null)
        {
            // Without a PackageManager the device is treated as having no camera.
            bHasCamera = packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA);
        }

        return bHasCamera;
    }

    private Camera.Size findLargestPictureSize(Camera c) {

        /**
         * Size names:
         480p (0.3 megapixel) : 720x480
         720p (0.9 megapixel) : 1280x720 (aka 720p)
         1080p (2 megapixel) : 1920x1080 (aka 1080p)
         4Mpixel : 2688x1520
         5Mpixel : 2560x1920
         8Mpixel : 3264x2448
         12Mpixel : 4096x3072

         0.3 megapixel is 640 * 480 = 307200
         0.9 megapixel is 1280 * 720 = 921600
         2 megapixel is 1600 * 1200 = 1920000 (interpolated)
         2 megapixel is 1920 * 1080 = 2073600 (Full HD)
         3 megapixel is 2048 * 1536 = 3145728
         4 megapixel is 2560 * 1920 = 4915200

         */
        Camera.Size sizeResult = null;
        Camera.Size size;

        try
        {
            Camera.Parameters p = c.getParameters();
            java.util.List<Camera.Size> sizeList = p.getSupportedPictureSizes();
            Iterator<Camera.Size> iterator = sizeList.iterator();
            int iBigSize = 0;

            while (iterator.hasNext())
            {
                size = iterator.next();
                // Keeps only a strictly larger area, so on a tie the earlier size wins; e.g.
                // 4000x3000 (12,000,000) beats 4608x2592 (11,943,936). An empty list leaves
                // sizeResult null.
                if ((size.width * size.height) > iBigSize)
                {
                    iBigSize = size.width * size.height;
                    sizeResult = size;
                }
            }
        }
        catch (Exception e)
        {
            // Keeps the largest size found so far
            Log.exception(e);
        }

        return sizeResult;
    }

    /**
     * Gets the megapixels of a size
     */
    private double sizeMegapixels (Camera.Size size)
    {
        double mpix = 0;

        try
        {

            // Height times width is computed in int and then divided by one million, e.g.
            // 4000x3000 gives 12.0; a null size throws inside the try and the method returns 0.
            mpix = size.height * size.width;
            mpix = mpix / 1000000;
        }
        catch (Exception e)
        {
            Log.exception(e);
        }

        return mpix;
    }

    private float maxZoomRatio (Camera.Parameters cameraParameters)
    {
        float zoomFloat = 0;
        int maxZoom;

        if (cameraParameters.isZoomSupported())
        {
            maxZoom = cameraParameters.getMaxZoom();
            java.util.List<Integer> mZoomRatios = cameraParameters.getZoomRatios();
            // getZoomRatios holds one entry per zoom step scaled by 100 (100 means 1x), so index
            // maxZoom is the largest ratio; the size check keeps the lookup inside the list.
            if (mZoomRatios != null && mZoomRatios.size() > maxZoom)
            {
                zoomFloat = (mZoomRatios.get(maxZoom));
                // Turns the scaled ratio into a factor, e.g. 400 becomes 4.0; the result stays 0
                // when zoom is unsupported or the list is too short.
                zoomFloat *= 0.01F;
            }
        }

        return zoomFloat;
    }


    private String sizeToString (Camera.Size size)
    {
        return size.height + "x" + size.width;
    }

    public class CameraData
    {
        @SerializedName ("Facing")
        public int facing; //int
        @SerializedName ("Megapixels")
        public double megapixels;
        @SerializedName ("MaxPictureSize")
        public String maxPictureSize;
        @SerializedName ("Zoom")
        public float zoom; //float
    }

    public DisplayInfo getDisplayInfo ()
    {
        DisplayInfo data = null;

        try
        {
            data = new DisplayInfo();
            WindowManager wm = (WindowManager) App.getAppContext().getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            DisplayMetrics metrics = new DisplayMetrics();

            // From API 17 the real metrics cover the whole physical display, including areas used
            // by system bars; older releases fall back to the size visible to the app.
            if (android.os.Build.VERSION.SDK_INT >= 17)
                display.getRealMetrics(metrics);
            else
                display.getMetrics(metrics);

            // Height is greater than width
            if (metrics.heightPixels > metrics.widthPixels)
                data.sizePixels = metrics.heightPixels + "x" + metrics.widthPixels;
            else
                data.sizePixels = metrics.widthPixels + "x" + metrics.heightPixels;

            data.density = metrics.densityDpi;

            // width and height are in different units (pixels/inches)
            // you have to calculate the width in inches based on the pixel density and number of pixels
            double x = metrics.widthPixels/metrics.xdpi;
            // Pixels divided by dots per inch give inches, e.g. 1080/403.4 is about 2.68 and
            // 1920/403.4 about 4.76, so the diagonal is about 5.46.
            double y = metrics.heightPixels/metrics.ydpi;
            data.sizeInches = Math.sqrt(x*x + y*y);

        }
        catch (Exception e)
        {
            Log.exception(e);
            // Discards any partly filled object so callers get either complete data or null.
            data = null;
        }

        return data;
    }


    public class DisplayInfo
    {
        @SerializedName("SizeInches")
        public double sizeInches;
        @SerializedName("SizePixels")
        public String sizePixels; //"XXXX x XXXX" format
        @SerializedName("Density")
        public int density;

    }

    public ArrayList<StorageInfo> getStorageInfo ()
    {
        ArrayList<StorageInfo> list = new ArrayList<>();
        StorageInfo data;

        // Internal storage
        data = new StorageInfo();
        // Internal storage is always the first entry; the other two are added only when they
        // apply, so the list holds one to three items.
        data.type = "Internal";
        data.size = SystemInfo.getInternalStorageTotal();
        list.add(data);

        // External storage can be emulated or real
        if (!Environment.isExternalStorageEmulated())
        {
            data = new StorageInfo();
            data.type = "External (Removable)";
            data.size = SystemInfo.getExternalStorageTotal();
            list.add(data);
        }

        // External SD card
        long externalSdCardSize = SystemInfo.getExternalSdCardTotal();
        // A size of 0 or less is taken to mean that no SD card is present.
        if (externalSdCardSize > 0)
        {
            data = new StorageInfo();
            data.type = "External (Removable)";
            data.size = externalSdCardSize;
            list.add(data);
        }

        return list;
    }


    public class StorageInfo
    {
        @SerializedName("Type")
        public String type;
        @SerializedName("Size")
        public long size;

    }

    public MemoryInfo getMemoryInfo ()
    {
        MemoryInfo data = new MemoryInfo();

        int sdkVersion = android.os.Build.VERSION.SDK_INT;
        // ActivityManager.MemoryInfo.totalMem exists from Jelly Bean on; on older releases
        // capacity stays 0.
        if (sdkVersion >= Build.VERSION_CODES.JELLY_BEAN)
        {
            ActivityManager actManager = (ActivityManager) App.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
            actManager.getMemoryInfo(memInfo);
            data.capacity = memInfo.totalMem;
        }

        return data;
    }


    public class MemoryInfo
    {
        @SerializedName("Capacity")
        public long capacity;

    }

    public CpuInfo getCpuInfo (){

        CpuInfo data = new CpuInfo();

        data.deviceId = "CPU";
        data.name = readCpuModel ();
        data.processorId = readCpuSerial();
        data.numberOfCores = countCpuCores();
        // cpuinfo_max_freq holds kHz, so dividing by 1000 gives MHz, e.g. 1800000 becomes 1800; a
        // failed read gives 0.
        data.maxClockSpeed = readCpuFreq(false) / 1000;

        return data;
    }

    private String readCpuModel () {

        BufferedReader br = null;
        String value = null;

        try
        {
            // Each reader opens /proc/cpuinfo again, so the model and serial lookups are separate
            // passes over the file.
            br = new BufferedReader(new InputStreamReader(new FileInputStream(new File("/proc/cpuinfo"))));
            String line;
            while ((line = br.readLine()) != null)
            {
                String[] data = line.split(":");
                // Needs exactly one colon with text after it: "Hardware : X" splits into two
                // parts, while a line whose value is empty splits into one part and is skipped, as
                // are lines with more colons.
                if (data.length == 2)
                {
                    String key = data[0].trim();
                    String strValue = data[1].trim();
                    // Whichever of "Processor" or "model name" comes first wins; if neither
                    // appears the method returns null.
                    if (0 == key.compareTo("Processor"))
                    {
                        value = strValue;
                        break;
                    }
                    else if (0 == key.compareTo("model name"))
                    {
                        value = strValue;
                        break;
                    }
                }
            }
        }
        catch (Exception e)
        {
            Log.exception(e);
            // Leave as null the value
        }
        finally
        {
            if (br != null)
            {
                try
                {
                    br.close();
                }
                catch (IOException e)
                {
                    Log.exception(e);
                }

            }
        }

        return value;
    }

    private String readCpuSerial() {

        BufferedReader br = null;
        String value = null;

        try
        {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(new File("/proc/cpuinfo"))));
            String line;
            while ((line = br.readLine()) != null)
            {
                String[] data = line.split(":");
                if (data.length == 2)
                {
                    String key = data[0].trim();
                    String strValue = data[1].trim();
                    // Only the first "Serial" line is used; the result is null when it is absent
                    // or the file cannot be read.
                    if (0 == key.compareTo("Serial"))
                    {
                        value = strValue;
                        break;
                    }
                }
            }
        }
        catch (Exception e)
        {
            Log.exception(e);
            // Leave as null the value
        }
        finally
        {
            if (br != null)
            {
                try
                {
                    br.close();
                }
                catch (IOException e)
                {
                    Log.exception(e);
                }

            }
        }

        return value;
    }

    private int readCpuFreq (boolean isMin)
    {
        BufferedReader br = null;
        int valueInt = 0;

        try
        {
            br = new BufferedReader(new InputStreamReader (new FileInputStream (new File(isMin ? "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_min_freq" : "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq"))));
            // Only cpu0's limit is read; an empty file makes readLine return null, Integer.valueOf
            // throws, and 0 is returned.
            valueInt = Integer.valueOf(br.readLine());
        }
        catch (Exception e)
        {
            Log.exception(e);
        }
        finally
        {
            if (br != null)
            {
                try
                {
                    br.close();
                }
                catch (Exception e2)
                {
                    Log.exception(e2);
                }
            }
        }

        return valueInt;
    }


    class CpuDirFilter implements FileFilter
    {
        @Override
        public boolean accept (File pathname)
        {
            // Matches "cpu" followed by exactly one digit, so cpu0 to cpu9 count while entries
            // such as cpufreq or cpuidle do not.
            return Pattern.matches("cpu[0-9]", pathname.getName());
        }
    }

    /**
     * Counts the processor cores. Reading /sys/devices/system/cpu
     */
    private int countCpuCores()
    {
        int value = 1;

        try
        {
            File dir = new File("/sys/devices/system/cpu/");
            // If listFiles returns null, reading its length throws and the count stays at its
            // default of 1.
            value = dir.listFiles(new CpuDirFilter()).length;
        }
        catch (Exception e)
        {
            Log.exception(e);
        }
        return value;
    }


    public class CpuInfo
    {
        @SerializedName("DeviceId")
        public String deviceId;
        @SerializedName("Name")
        public String name;
        @SerializedName("ProcessorId")
        public String processorId;
        @SerializedName("NumberOfCores")
        public int numberOfCores;
        @SerializedName("MaxClockSpeed")
        public long maxClockSpeed;// mhz

    }

    public DeviceInfo getDeviceInfo ()
    {
        DeviceInfo data = new DeviceInfo();
        // Read directly from Build constants, so this getter has no failure path.
        data.name = android.os.Build.MODEL;
        data.manufacturer = android.os.Build.MANUFACTURER;

        return data;
    }


    public class DeviceInfo
    {
        @SerializedName("Manufacturer")
        public String manufacturer;
        @SerializedName("Name")
        public String name;

    }


    public BoardInfo getBoardInfo()
    {
        BoardInfo data = new BoardInfo();
        data.product = android.os.Build.BOARD;
        // The board name comes from Build.BOARD, while the serial number is delegated to
        // SystemInfo.
        data.serialNumber = SystemInfo.getSerialNumber ();

        return data;
    }

    public class BoardInfo
    {
        @SerializedName("Product")
        public String product;
        @SerializedName("SerialNumber")
        public String serialNumber;

    }


}
