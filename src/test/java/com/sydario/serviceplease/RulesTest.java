package com.sydario.serviceplease;

import static com.sydario.serviceplease.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.PowerManager;
import android.view.MotionEvent;

import com.sydario.serviceplease.service.PeerCommand;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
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
        // Well before the 15 s that a silent peer gets (the receiver's close waits 5 s on itself).
        assertTrue(System.currentTimeMillis() - closed < 10000);
        waitFor(() -> !wakeLock.isHeld());
    }

    @Test
    public void aServiceCreatedAgainAcceptsPeers() throws Exception {
        new Host("127.0.0.1", 8).close();
        host = new Host("127.0.0.1", 8);

        new Host.Peer("127.0.0.5");
        waitFor(() -> host.service.getPeers().size() == 1);
    }
}
