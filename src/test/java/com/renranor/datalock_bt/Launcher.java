package com.renranor.datalock_bt;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.drive.SimulatedDrive;
import stubs.webservice.WebServiceStandIn;

/**
 * Powers the stand-in drive on, starts the web-service stand-in, starts the app the way its host
 * does and prints what the screen shows. Run it with
 * {@code mvn test -Dtest=Launcher}; its name keeps it out of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() throws Exception {
        SimulatedDrive drive = new SimulatedDrive().name("DataLock").password("secret12").powerOn();
        WebServiceStandIn webService = new WebServiceStandIn();
        webService.start();
        try {
            AppHost host = new AppHost();
            host.launch();
            host.run(2000);
            show(host.top());
        } finally {
            webService.stop();
            drive.powerOff();
        }
    }

    static void show(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
