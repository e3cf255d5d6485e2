package com.sydario.serviceplease;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sydario.serviceplease.service.CommunicationService;
import com.sydario.serviceplease.service.PeerCommand;
import com.sydario.serviceplease.service.PeerMessage;

import java.io.Closeable;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Does Android's part for the app under Robolectric: gives the device's Wi-Fi an address, creates
 * the real CommunicationService and binds it, lists it as running, launches MainActivity, delivers
 * the start that the activity asks for and runs the main looper in real time. Peer plays another
 * device over loopback with the app's own messages.
 */
class Host implements Closeable {
    final Application app = RuntimeEnvironment.getApplication();
    /** The media player that the app created last. */
    MediaPlayer player;
    final ServiceController<CommunicationService> serviceController;
    final CommunicationService service;
    ActivityController<MainActivity> activityController;
    MainActivity activity;

    Host(String address, int prefixLength) throws Exception {
        ShadowChoreographer.setPaused(true);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player = created);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName(address));
        shadowOf(wifi).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = info.getIpAddress();
        dhcp.netmask = Integer.reverseBytes((int) (0xffffffffL << (32 - prefixLength)));
        shadowOf(wifi).setDhcpInfo(dhcp);

        serviceController = Robolectric.buildService(CommunicationService.class).create();
        service = serviceController.get();
        ComponentName component = new ComponentName(app, CommunicationService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(component, service.onBind(null));
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = component;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(List.of(running));
    }

    /**
     * Launches MainActivity and waits until its first startSearch has shown a search or, with
     * peers already known, listed them.
     */
    Host launch() throws Exception {
        activityController = Robolectric.buildActivity(MainActivity.class).setup();
        activity = activityController.get();
        if (shadowOf(app).getNextStartedService() != null)
            serviceController.startCommand(0, 1);
        waitFor(() -> view(R.id.statusLayout).getVisibility() == View.VISIBLE
                || ((LinearLayout) view(R.id.deviceListLayout)).getChildCount() > 0);
        return this;
    }

    <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    CheckBox box(String label) {
        LinearLayout list = view(R.id.deviceListLayout);
        for (int i = 0; i < list.getChildCount(); i++) {
            CheckBox box = (CheckBox) list.getChildAt(i);
            if (box.getText().toString().equals(label))
                return box;
        }
        return null;
    }

    /** Touches the bell at a point given as fractions of its bitmap's width and height. */
    void touchBell(int action, float x, float y) {
        ImageView bell = view(R.id.imgBell);
        float[] point = {x * activity._bellBitmap.getWidth(), y * activity._bellBitmap.getHeight()};
        bell.getImageMatrix().mapPoints(point);
        bell.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, point[0], point[1], 0));
    }

    /** Connects a played peer that names itself, and waits until the list shows it. */
    Peer peer(String address, String model, String owner) throws Exception {
        Peer peer = new Peer(address);
        peer.send(PeerCommand.NotifyModel, model);
        peer.send(PeerCommand.NotifyOwner, owner);
        waitFor(() -> box(model + " (" + owner + ")") != null);
        return peer;
    }

    /** Clicks a view and lets the main looper run what the click posts. */
    static void click(View view) {
        view.performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Runs the main looper in real time for ms milliseconds. */
    static void run(long ms) throws InterruptedException {
        for (long i = 0; i < ms; i += 50) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++)
            run(50);
        assertTrue(condition.getAsBoolean());
    }

    @Override
    public void close() {
        if (activityController != null)
            activityController.pause().stop().destroy();
        serviceController.destroy();
    }

    static class Peer implements Closeable {
        final Socket socket;
        final ObjectOutputStream out;
        final ObjectInputStream in;

        Peer(String address) throws Exception {
            socket = connect(address);
            socket.setSoTimeout(25000);
            out = new ObjectOutputStream(socket.getOutputStream());
            out.flush();
            in = new ObjectInputStream(socket.getInputStream());
        }

        /** A service that has just been created may not listen yet: tries again for up to 5 s. */
        private static Socket connect(String address) throws Exception {
            for (int tries = 1; ; tries++) {
                Socket socket = new Socket();
                socket.bind(new InetSocketAddress(address, 0));
                try {
                    socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), CommunicationService.CommsPort));
                    return socket;
                } catch (ConnectException ex) {
                    socket.close();
                    if (tries == 50)
                        throw ex;
                    Thread.sleep(100);
                }
            }
        }

        void send(PeerCommand command, String data) throws IOException {
            PeerMessage message = new PeerMessage();
            message.Command = command;
            message.Data = data;
            out.writeObject(message);
            out.flush();
        }

        /** Reads until a message of this command arrives, passing over others such as pings. */
        String receive(PeerCommand command) throws Exception {
            long end = System.currentTimeMillis() + 25000;
            PeerMessage message;
            do {
                assertTrue("No " + command + " arrived.", System.currentTimeMillis() < end);
                message = (PeerMessage) in.readObject();
            } while (message.Command != command);
            return message.Data;
        }

        @Override
        public void close() throws IOException {
            socket.close();
        }
    }
}
