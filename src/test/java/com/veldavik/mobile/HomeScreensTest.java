package com.veldavik.mobile;

import android.content.Intent;

import com.veldavik.mobile.activity.home.GoParkCityHomeActivity;
import com.veldavik.mobile.activity.home.ParkRightHomeActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import host.Host;

public class HomeScreensTest extends AppTest {

    private void show(String tag) {
        settle();
        System.out.println("### " + tag + " " + screen() + (dialog() != null ? "\nDIALOG " + dialogText() : ""));
    }

    @Test
    public void explore() {
        launch();
        Host.start(new Intent(RuntimeEnvironment.getApplication(), GoParkCityHomeActivity.class));
        show("GPC");
        tap("Find a parking location");
        show("MAP");
        Host.start(new Intent(RuntimeEnvironment.getApplication(), GoParkCityHomeActivity.class));
        tap("Terms and conditions");
        show("TERMS");
        Host.start(new Intent(RuntimeEnvironment.getApplication(), GoParkCityHomeActivity.class));
        tap("Sign up or log in");
        show("SIGN");
        tapInDialog("Accept");
        show("SIGN2");
        Host.start(new Intent(RuntimeEnvironment.getApplication(), ParkRightHomeActivity.class));
        show("PR");
        tap("Pay to park");
        show("PAY");
        Host.start(new Intent(RuntimeEnvironment.getApplication(), ParkRightHomeActivity.class));
        tap("Favorites");
        show("FAV");
        Host.start(new Intent(RuntimeEnvironment.getApplication(), ParkRightHomeActivity.class));
        tap("About");
        show("ABOUT");
        Host.start(new Intent(RuntimeEnvironment.getApplication(), ParkRightHomeActivity.class));
        tap("How it works");
        show("T1");
    }
}
