// Host stand-in for the device's app_process: calls AirWidgetServer.main under Robolectric, its log on standard output.
package com.welrovan.air.airwidgetserver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppProcess {
    @Test
    public void main() {
        ShadowLog.stream = System.out;
        AirWidgetServer.main(new String[0]);
    }
}
