/*
 * Checks the rules that the jobs rest on: when a bell touch is refused, how rings from two callers
 * queue, what happens to a ring while the activity is rebuilt, and how failed reads, silent peers,
 * unanswered connects and stray objects are handled. Tests that need the whole app use Host as
 * JobsTest does. Others build a bare CommunicationService and call it directly, some holding
 * background tasks in a list through ShadowPausedAsyncTask to force an order. A test that reuses a
 * fixed port first joins any listener thread left by an earlier test.
 */
package com.sydario.serviceplease;

import static com.sydario.serviceplease.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.PowerManager;
import android.view.MotionEvent;
import android.view.View;

import com.sydario.serviceplease.model.PeerDevice;
import com.sydario.serviceplease.service.CommunicationService;
import com.sydario.serviceplease.service.ConnectionListener;
import com.sydario.serviceplease.service.PeerCommand;
import com.sydario.serviceplease.service.PeerMessage;
import com.sydario.serviceplease.service.PeerSocket;

import java.io.InvalidClassException;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPowerManager;

/** The rules and error paths that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * Null in tests that build only a bare service; the teardown checks for that.
     */
    private Host host;

    @After
    public void stop() {
        if (host != null)
            host.close();
    }

    /**
     * Presses the bell's middle and returns the title of the newest dialog, which a refused touch
     * opens.
     */
    private String dialogAfterTouch() {
        host.touchBell(MotionEvent.ACTION_DOWN, 0.5f, 0.5f);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    @Test
    public void bellIgnoresTransparentAndOutsideTouchesThenChecksPeersSelectionAndName() throws Exception {
        host = new Host("127.0.0.1", 8).launch();

        // A touch near the bitmap's corner, which the test name counts as transparent, then a
        // touch left of the image; neither may open a dialog.
        host.touchBell(MotionEvent.ACTION_DOWN, 0.02f, 0.02f);
        host.touchBell(MotionEvent.ACTION_DOWN, -0.2f, 0.5f);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // The refusals are checked in order: with no peers at all the dialog says so.
        assertEquals("No Devices", dialogAfterTouch());
        Host.Peer bob = host.peer("127.0.0.5", "Pixel", "Bob");
        host.box("Pixel (Bob)").setChecked(false);
        // A peer that is present but unchecked gives a different refusal.
        assertEquals("No Devices Selected", dialogAfterTouch());
        host.box("Pixel (Bob)").setChecked(true);
        // With a checked peer, the missing owner name is the last thing checked, and still no call
        // starts.
        assertEquals("Name Required", dialogAfterTouch());
        assertFalse(host.service.weAreCalling());
    }

    @Test
    public void aSecondCallerRingsWhenTheFirstStopsAndAnUnknownSoundPlaysTheFirst() throws Exception {
        host = new Host("127.0.0.1", 8).launch();
        Host.Peer bob = host.peer("127.0.0.5", "Pixel", "Bob");
        Host.Peer carol = host.peer("127.0.0.6", "Nokia", "Carol");
        // Bob's 2 is siren_noise. Carol's 7 is an unknown id, so her ring falls back to the first
        // sound, evac_alarm, checked below.
        bob.send(PeerCommand.NotifySoundId, "2");
        carol.send(PeerCommand.NotifySoundId, "7");

        bob.send(PeerCommand.StartRinging, "");
        waitFor(() -> host.text(R.id.messageTextView).equals("Bob requires service, please!"));
        // Bob's lock is kept to check that it is released when the ring passes to Carol.
        PowerManager.WakeLock bobsWakeLock = ShadowPowerManager.getLatestWakeLock();
        carol.send(PeerCommand.StartRinging, "");
        // Carol's ring waits while Bob's plays; after 1.5 s the message still names Bob.
        Host.run(1500);
        assertEquals("Bob requires service, please!", host.text(R.id.messageTextView));

        // When Bob stops, Carol's waiting ring takes over with her own sound, and Bob's lock must
        // not stay held.
        bob.send(PeerCommand.StopRinging, "");
        waitFor(() -> host.text(R.id.messageTextView).equals("Carol requires service, please!"));
        assertEquals(R.raw.evac_alarm, shadowOf(host.player).getSourceResId());
        assertFalse(bobsWakeLock.isHeld());
    }

    @Test
    public void aRingThatStopsWhileTheScreenIsRecreatedFallsSilent() throws Exception {
        host = new Host("127.0.0.1", 8).launch();
        Host.Peer bob = host.peer("127.0.0.5", "Pixel", "Bob");
        bob.send(PeerCommand.StartRinging, "");
        waitFor(() -> host.text(R.id.messageTextView).equals("Bob requires service, please!"));
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        // The player is kept because launch makes a new activity.
        MediaPlayer player = host.player;

        // Destroys the activity while the service and the ring live on.
        host.activityController.pause().stop().destroy();
        // The stop comes before the new screen is the service's listener.
        bob.send(PeerCommand.StopRinging, "");
        // Sleeps without running the looper until the service itself has ended the ring, while no
        // activity exists.
        while (host.service.weAreRinging())
            Thread.sleep(50);
        // The new MainActivity must find the ring over: the old player stays stopped and the lock
        // released.
        host.launch();
        assertFalse(player.isPlaying());
        assertFalse(wakeLock.isHeld());
    }

    @Test
    public void aCallBegunAsARingCameInStillEndsWhenTheFingerLifts() throws Exception {
        host = new Host("127.0.0.1", 8).launch();
        // A name is needed, or the touch would only open the Name Required dialog.
        AppPrefs.setOwnerName("Ann", host.activity);
        Host.Peer bob = host.peer("127.0.0.5", "Pixel", "Bob");
        Host.Peer carol = host.peer("127.0.0.6", "Nokia", "Carol");
        // Only Bob is checked, so the call goes to him alone.
        host.box("Nokia (Carol)").setChecked(false);

        // Carol's ring is taken before the StartRinging that the touch queued is sent.
        List<Runnable> sends = new ArrayList<>();
        // The send queued by the touch is held in the list instead of run, and the default
        // executor is restored right after so later tasks run normally.
        ShadowPausedAsyncTask.overrideExecutor(sends::add);
        host.touchBell(MotionEvent.ACTION_DOWN, 0.5f, 0.5f);
        ShadowPausedAsyncTask.overrideExecutor(null);
        carol.send(PeerCommand.StartRinging, "");
        // Carol's ring is now active before any StartRinging has gone out.
        waitFor(() -> host.service.weAreRinging());
        // Runs the held send late, during the ring.
        sends.get(0).run();
        // Lifting must still end the call even though it began as a ring came in.
        host.touchBell(MotionEvent.ACTION_UP, 0.5f, 0.5f);

        // Bob sees the start and then the stop, in that order.
        bob.receive(PeerCommand.StartRinging);
        bob.receive(PeerCommand.StopRinging);
    }

    @Test
    public void aReadFailureDropsThePeerAtOnceAndEndsItsRinging() throws Exception {
        host = new Host("127.0.0.1", 8).launch();
        Host.Peer bob = host.peer("127.0.0.5", "Pixel", "Bob");
        bob.send(PeerCommand.StartRinging, "");
        waitFor(() -> host.text(R.id.messageTextView).equals("Bob requires service, please!"));
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();

        // Closing Bob's socket makes the service's read fail. The peer must be gone within 2 s,
        // and the ring it started must end with it.
        long closed = System.currentTimeMillis();
        bob.close();
        waitFor(() -> host.service.getPeers().isEmpty());
        assertTrue(System.currentTimeMillis() - closed < 2000);
        waitFor(() -> !wakeLock.isHeld());
    }

    @Test
    public void aPeerKnownBeforeTheScreenIsListedWithoutASearch() throws Exception {
        host = new Host("127.0.0.1", 8);
        // Bob connects before any activity exists, sending only a model.
        Host.Peer bob = new Host.Peer("127.0.0.5");
        bob.send(PeerCommand.NotifyModel, "Pixel");
        // The service alone records him, with the model he sent.
        waitFor(() -> host.service.getPeers().size() == 1 && host.service.getPeers().get(0).getModel().equals("Pixel"));

        // Launch finds a known peer, so it lists it with the refresh button shown and the status
        // area hidden.
        host.launch();
        assertNotNull(host.box("Pixel"));
        assertEquals(View.VISIBLE, host.view(R.id.refreshButton).getVisibility());
        assertEquals(View.GONE, host.view(R.id.statusLayout).getVisibility());
        // A second later no search has begun either.
        Host.run(1000);
        assertFalse(host.service.isSearching());
    }

    @Test
    public void aPeerThatStaysSilentOrLeavesTheConnectUnansweredIsGivenUp() throws Exception {
        // An earlier test's connection listener holds port 59476 until its accept times out.
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread instanceof ConnectionListener)
                thread.join();
        // Built without create, so the service runs no listeners of its own, and onPeerDiscovered
        // is called directly.
        CommunicationService service = Robolectric.buildService(CommunicationService.class).get();
        try (ServerSocket silent = new ServerSocket(CommunicationService.CommsPort, 1, InetAddress.getByName("127.0.0.5"))) {
            // This connect completes but the peer never answers it, and the peer must be given up.
            service.onPeerDiscovered(new PeerDevice(silent.getInetAddress()));
            // With its backlog now full, the peer leaves the next connect unanswered.
            new Socket(silent.getInetAddress(), CommunicationService.CommsPort);
            // The next connect is left unanswered and must be given up within 12 s rather than
            // hang.
            long start = System.currentTimeMillis();
            service.onPeerDiscovered(new PeerDevice(silent.getInetAddress()));
            assertTrue(System.currentTimeMillis() - start < 12000);
        }
        // Neither attempt leaves a peer behind.
        assertTrue(service.getPeers().isEmpty());
    }

    @Test
    public void aSearchBegunAgainKeepsSearching() throws Exception {
        CommunicationService service = Robolectric.buildService(CommunicationService.class).get();
        List<Runnable> tasks = new ArrayList<>();
        // Background tasks are queued instead of run, so the test chooses the order.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        service.beginPeerDiscovery();
        // Runs the first search's first task before the search is begun a second time.
        tasks.remove(0).run();
        service.beginPeerDiscovery();
        // The background tasks run in the order they were queued.
        while (!tasks.isEmpty())
            tasks.remove(0).run();
        // Whatever the first search's remaining tasks do as they finish, the second begin must
        // leave the service searching.
        assertTrue(service.isSearching());
    }

    @Test
    public void aPeerSocketReadsPeerMessagesAloneAndASendOnceClosedIsAWriteFailure() throws Exception {
        CommunicationService service = Robolectric.buildService(CommunicationService.class).get();
        // A connected loopback pair: the test writes on the accepted end and the PeerSocket reads
        // on the client end.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             Socket client = new Socket(server.getInetAddress(), server.getLocalPort());
             Socket accepted = server.accept()) {
            ObjectOutputStream out = new ObjectOutputStream(accepted.getOutputStream());
            PeerMessage ping = new PeerMessage();
            ping.Command = PeerCommand.Ping;
            // A Ping followed by a Date, an object that is not a PeerMessage.
            out.writeObject(ping);
            out.writeObject(new Date());
            out.flush();
            // Made after the writes, so its input stream finds the stream header already sent.
            PeerSocket socket = new PeerSocket(client, true, service);
            assertEquals(PeerCommand.Ping, ((PeerMessage) socket.getInputStream().readObject()).Command);
            // The stream refuses to deserialize a Date and throws InvalidClassException rather
            // than returning it.
            assertThrows(InvalidClassException.class, () -> socket.getInputStream().readObject());

            // As when start()'s first message fails and closes the socket before the next is sent.
            socket.start(service);
            socket.close();
            // A send on the closed socket is handled as a write failure; the test passes only if
            // it returns without throwing.
            socket.sendMessage(new PeerMessage());
        }
    }

    @Test
    public void aServiceCreatedAgainAcceptsPeersAfterOneThatHungUpBeforeItsHeader() throws Exception {
        // A first service is created and destroyed, so the one under test is created again in the
        // same process.
        new Host("127.0.0.1", 8).close();
        host = new Host("127.0.0.1", 8);

        Host.Peer bob = new Host.Peer("127.0.0.5");
        // Between Bob and Carol, a bare socket connects and closes before sending the object
        // stream header.
        new Socket(InetAddress.getLoopbackAddress(), CommunicationService.CommsPort).close();
        Host.Peer carol = new Host.Peer("127.0.0.6");
        // The service must still accept Carol after the socket that hung up, giving two peers.
        waitFor(() -> host.service.getPeers().size() == 2);
    }
}
