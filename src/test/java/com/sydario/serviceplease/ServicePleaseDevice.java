package com.sydario.serviceplease;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;
import java.net.Inet4Address;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/**
 * The app's start, with Robolectric as its device: the device's Wi-Fi gets this machine's first
 * non-loopback IPv4 address, the app starts as Android starts it and runs in real time for
 * -Dseconds (30 when not given) with its log on standard output, and what the screen then shows
 * is written to target/screen.png. Run: mvn -q test -Dtest=ServicePleaseDevice -Dseconds=N
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ServicePleaseDevice {
    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        InterfaceAddress wifi = null;
        for (NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces()))
            for (InterfaceAddress address : network.getInterfaceAddresses())
                if (wifi == null && address.getAddress() instanceof Inet4Address && !address.getAddress().isLoopbackAddress())
                    wifi = address;

        try (Host host = new Host(wifi.getAddress().getHostAddress(), wifi.getNetworkPrefixLength()).launch()) {
            Host.run(Integer.getInteger("seconds", 30) * 1000L);
            View screen = host.activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }
}
