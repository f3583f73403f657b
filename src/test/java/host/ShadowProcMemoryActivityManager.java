// Host side (Robolectric, standing in for the phone): Robolectric's ActivityManager answers getProcessMemoryInfo with
// null. This shadow keeps Robolectric's ActivityManager shadow and reads each process's private dirty memory from the
// machine's /proc (smaps_rollup), where the app's ProcessLister lists the processes from. Registered for every run
// in robolectric.properties.
package host;

import android.app.ActivityManager;
import android.os.Debug;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

@Implements(ActivityManager.class)
public class ShadowProcMemoryActivityManager extends ShadowActivityManager {

    /** One entry a pid, in kilobytes as Android gives them; null where the process's memory can't be read. */
    @Implementation
    protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
        Debug.MemoryInfo[] result = new Debug.MemoryInfo[pids.length];
        for (int i = 0; i < pids.length; i++) {
            try {
                for (String line : Files.readAllLines(Paths.get("/proc", String.valueOf(pids[i]), "smaps_rollup"))) {
                    if (line.startsWith("Private_Dirty:")) {
                        result[i] = new Debug.MemoryInfo();
                        result[i].otherPrivateDirty = Integer.parseInt(line.replaceAll("\\D", ""));
                    }
                }
            } catch (IOException e) {
                result[i] = null;
            }
        }
        return result;
    }
}
