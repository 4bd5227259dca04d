/*
 * Launches the app through AppHost with no drive saved and checks that the activity on top is
 * ScanActivity.
 */
package com.renranor.datalock_bt;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherOpensTheAddDriveScreenWhenNoDriveIsSaved() {
        AppHost host = new AppHost();
        host.launch();
        assertTrue(host.top() instanceof ScanActivity);
    }
}
