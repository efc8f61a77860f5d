package com.veldetra.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before public void newProcess() throws Exception { Crate.newProcess(); }

    @Test public void startShowsTitleAndStatus() {
        MainActivity activity = Crate.start();
        assertEquals("CRATE", activity.getActionBar().getTitle().toString());
        assertTrue(Crate.screen(activity).contains("Choose a folder or import audio files to get started."));
    }
}
