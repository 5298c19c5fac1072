package ch.fenrivo.smoohscan;

import android.net.wifi.WifiInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The device's Wi-Fi reports 127.0.0.1 in every run here, so that mDNS discovery binds to the
 * loopback and no multicast leaves this machine.
 */
@Implements(WifiInfo.class)
public class LoopbackWifiInfo extends ShadowWifiInfo {
    @Implementation
    protected int getIpAddress() {
        return 0x0100007F; // 127.0.0.1, lowest byte first as Android gives it
    }
}
