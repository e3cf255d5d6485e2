package com.sydario.serviceplease;

import static com.sydario.serviceplease.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.PowerManager;
import android.view.MotionEvent;
import android.view.View;

import com.sydario.serviceplease.model.PeerDevice;
import com.sydario.serviceplease.service.CommunicationService;
import com.sydario.serviceplease.service.ConnectionListener;
import com.sydario.serviceplease.service.PeerCommand;
import com.sydario.serviceplease.service.PeerMessage;
import com.sydario.serviceplease.service.PeerSocket;

import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;

/** The rules and error paths that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private Host host;

    @After
    public void stop() {
        if (host != null)
            host.close();
    }

    private String dialogAfterTouch() {
        host.touchBell(MotionEvent.ACTION_DOWN, 0.5f, 0.5f);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    @Test
    public void bellIgnoresTransparentAndOutsideTouchesThenChecksPeersSelectionAndName() throws Exception {
        host = new Host("127.0.0.1", 8).launch();

        host.touchBell(MotionEvent.ACTION_DOWN, 0.02f, 0.02f);
        host.touchBell(MotionEvent.ACTION_DOWN, -0.2f, 0.5f);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        assertEquals("No Devices", dialogAfterTouch());
        Host.Peer bob = host.peer("127.0.0.5", "Pixel", "Bob");
        host.box("Pixel (Bob)").setChecked(false);
        assertEquals("No Devices Selected", dialogAfterTouch());
        host.box("Pixel (Bob)").setChecked(true);
        assertEquals("Name Required", dialogAfterTouch());
        assertFalse(host.service.weAreCalling());
    }

    @Test
    public void aSecondCallerRingsWhenTheFirstStopsAndAnUnknownSoundPlaysTheFirst() throws Exception {
        host = new Host("127.0.0.1", 8).launch();
        Host.Peer bob = host.peer("127.0.0.5", "Pixel", "Bob");
        Host.Peer carol = host.peer("127.0.0.6", "Nokia", "Carol");
        bob.send(PeerCommand.NotifySoundId, "2");
        carol.send(PeerCommand.NotifySoundId, "7");

        bob.send(PeerCommand.StartRinging, "");
        waitFor(() -> host.text(R.id.messageTextView).equals("Bob requires service, please!"));
        carol.send(PeerCommand.StartRinging, "");
        Host.run(1500);
        assertEquals("Bob requires service, please!", host.text(R.id.messageTextView));

        bob.send(PeerCommand.StopRinging, "");
        waitFor(() -> host.text(R.id.messageTextView).equals("Carol requires service, please!"));
        assertEquals(R.raw.evac_alarm, shadowOf(host.player).getSourceResId());
    }

    @Test
    public void aReadFailureDropsThePeerAtOnceAndEndsItsRinging() throws Exception {
        host = new Host("127.0.0.1", 8).launch();
        Host.Peer bob = host.peer("127.0.0.5", "Pixel", "Bob");
        bob.send(PeerCommand.StartRinging, "");
        waitFor(() -> host.text(R.id.messageTextView).equals("Bob requires service, please!"));
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();

        long closed = System.currentTimeMillis();
        bob.close();
        waitFor(() -> host.service.getPeers().isEmpty());
        assertTrue(System.currentTimeMillis() - closed < 2000);
        waitFor(() -> !wakeLock.isHeld());
    }

    @Test
    public void aPeerKnownBeforeTheScreenIsListedWithoutASearch() throws Exception {
        host = new Host("127.0.0.1", 8);
        Host.Peer bob = new Host.Peer("127.0.0.5");
        bob.send(PeerCommand.NotifyModel, "Pixel");
        waitFor(() -> host.service.getPeers().size() == 1 && host.service.getPeers().get(0).getModel().equals("Pixel"));

        host.launch();
        assertNotNull(host.box("Pixel"));
        assertEquals(View.VISIBLE, host.view(R.id.refreshButton).getVisibility());
        assertEquals(View.GONE, host.view(R.id.statusLayout).getVisibility());
        Host.run(1000);
        assertFalse(host.service.isSearching());
    }

    @Test
    public void aPeerThatConnectsButStaysSilentIsGivenUp() throws Exception {
        // An earlier test's connection listener holds port 59476 until its accept times out.
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread instanceof ConnectionListener)
                thread.join();
        CommunicationService service = Robolectric.buildService(CommunicationService.class).get();
        try (ServerSocket silent = new ServerSocket(CommunicationService.CommsPort, 1, InetAddress.getByName("127.0.0.5"))) {
            service.onPeerDiscovered(new PeerDevice(silent.getInetAddress()));
        }
        assertTrue(service.getPeers().isEmpty());
    }

    @Test
    public void aSendOnAClosedPeerSocketIsAWriteFailure() throws Exception {
        // As when start()'s first message fails and closes the socket before the next is sent.
        CommunicationService service = Robolectric.buildService(CommunicationService.class).get();
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             Socket client = new Socket(server.getInetAddress(), server.getLocalPort());
             Socket accepted = server.accept()) {
            new ObjectOutputStream(accepted.getOutputStream()).flush();
            PeerSocket socket = new PeerSocket(client, true, service);
            socket.start(service);
            socket.close();
            socket.sendMessage(new PeerMessage());
        }
    }

    @Test
    public void aServiceCreatedAgainAcceptsPeers() throws Exception {
        new Host("127.0.0.1", 8).close();
        host = new Host("127.0.0.1", 8);

        new Host.Peer("127.0.0.5");
        waitFor(() -> host.service.getPeers().size() == 1);
    }
}
