package com.syvetra.engine.datamodel;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ScanStatsTest {

    @Test
    public void countersCrossAParcel() {
        ScanStats stats = new ScanStats();
        stats.setFilesScanned(12);
        stats.setFilesDetected(2);
        stats.setFilesSkipped(3);

        Parcel parcel = Parcel.obtain();
        stats.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        ScanStats copy = ScanStats.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertEquals(12, copy.getFilesScanned());
        assertEquals(2, copy.getFilesDetected());
        assertEquals(3, copy.getFilesSkipped());
        assertEquals(15, copy.getBytesScanned());
    }
}
