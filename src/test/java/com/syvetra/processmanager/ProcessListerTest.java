package com.syvetra.processmanager;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import standin.StandIns;

/** The process list of the task killer screen (TaskKillerFragment runs ProcessLister in its refresh task). */
@RunWith(RobolectricTestRunner.class)
public class ProcessListerTest {

    @BeforeClass
    public static void startServers() throws Exception {
        StandIns.startAll();
    }

    private static ProcessEntry find(int pid) {
        ArrayList<ProcessEntry> entries = new ArrayList<>();
        new ProcessLister().listProcesses(entries);
        for (ProcessEntry entry : entries) {
            if (entry.pid == pid) {
                return entry;
            }
        }
        return null;
    }

    @Test
    public void listsARunningProcessAndHidesItAsSystemWhenAsked() throws Exception {
        // A process of this machine whose command line has no '/', as the lister keeps.
        Process sleeper = new ProcessBuilder("sleep", "60").start();
        try {
            ProcessEntry entry = find((int) sleeper.pid());
            assertNotNull(entry);
            assertTrue(entry.processName.startsWith("sleep"));

            // Below uid 10000 it is a system process, which the hide-system setting drops.
            ProcessLister lister = new ProcessLister();
            lister.setHideSystem(true);
            assertTrue(lister.isHideSystem());
            if (entry.uid < 10000) {
                assertNull(find((int) sleeper.pid()));
            }
        } finally {
            sleeper.destroy();
        }
    }
}
