/*
 * Checks on a Robolectric device that BroadcastSender, given Wi-Fi DHCP info with an address but a
 * netmask left at 0, yields that address's /24 broadcast address.
 */
package com.sydario.serviceplease.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BroadcastSenderTest {
    @Test
    public void aMissingNetmaskBroadcastsToTheAddressesSlashTwentyFour() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x1701a8c0; // 192.168.1.23, first octet in the low byte
        // The DHCP info goes into the shadowed WifiManager that the application context hands out.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);

        assertEquals("192.168.1.255", new BroadcastSender(app).getBroadcastAddress().getHostAddress());
    }
}
