package com.veldetra.player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start example: launches CRATE as the launcher would and prints its screen (README). */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test public void start() {
        System.out.println(Crate.screen(Crate.start()));
    }
}
