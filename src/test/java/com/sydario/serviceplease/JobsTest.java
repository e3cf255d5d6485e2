/*
 * Drives each user-facing job of the app end to end under Robolectric. Most tests build a Host on
 * a loopback Wi-Fi address, launch MainActivity, then act through views, menus, dialogs or played
 * peers, and assert on the service, the screen, stored preferences and shadowed system services.
 * The service talks over real sockets, so results appear at no fixed time, and Host.waitFor polls
 * them while running the main looper in real time. The shared host is closed after each test that
 * set it, which destroys that test's activity and service.
 */
package com.sydario.serviceplease;

import static android.os.Looper.getMainLooper;
import static com.sydario.serviceplease.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.PowerManager;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.sydario.serviceplease.service.BroadcastListener;
import com.sydario.serviceplease.service.CommunicationService;
import com.sydario.serviceplease.service.PeerCommand;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;

import org.acra.ACRA;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

/** One test a job, run from the app's own start. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    /**
     * Set by every test except bootStartsTheService, which needs only a broadcast; that is why the
     * teardown checks for null.
     */
    private Host host;

    /**
     * Runs after every test, even a failed one, so a test's service and activity do not outlive
     * it.
     */
    @After
    public void stop() {
        if (host != null)
            host.close();
    }

    @Test
    public void startShowsTheScreenAndSearchesForEightSeconds() throws Exception {
        host = new Host("127.0.0.1", 8).launch();

        // The service was started from the intent that launch delivered through startCommand.
        assertTrue(host.service.isStarted());
        // The refresh button stays hidden while the first search runs, and the device list header
        // is already shown.
        assertEquals(View.GONE, host.view(R.id.refreshButton).getVisibility());
        assertEquals(View.VISIBLE, host.view(R.id.deviceHeaderLayout).getVisibility());
        // Polled rather than asserted at once, since the search begins off the main thread.
        waitFor(host.service::isSearching);

        // The main looper is paused, so moving its clock forward 8 s fires the step posted when
        // the search began without waiting 8 s in real time.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(8));
        // When the search ends, the status area is hidden and the refresh button comes back.
        assertEquals(View.GONE, host.view(R.id.statusLayout).getVisibility());
        assertEquals(View.VISIBLE, host.view(R.id.refreshButton).getVisibility());
        // Polled because the service clears the flag apart from the screen.
        waitFor(() -> !host.service.isSearching());
    }

    @Test
    public void ownerNameIsStoredAndSentToPeers() throws Exception {
        host = new Host("127.0.0.1", 8).launch();
        Host.Peer bob = host.peer("127.0.0.5", "Pixel", "Bob");

        ((EditText) host.view(R.id.nameTextBox)).setText("Alice");

        // Only the text is changed and no button is pressed, so storing the name and sending it
        // both follow from the text change itself.
        assertEquals("Alice", AppPrefs.getOwnerName(host.app));
        // An already connected peer has the new name pushed to it; receive passes over any pings.
        assertEquals("Alice", bob.receive(PeerCommand.NotifyOwner));
        // A peer that connects after the change gets the stored name unasked, as part of being
        // accepted.
        assertEquals("Alice", new Host.Peer("127.0.0.6").receive(PeerCommand.NotifyOwner));
    }

    @Test
    public void discoveryFindsAndConnectsAPeer() throws Exception {
        // An earlier test's listener gives up port 2599 only when its receive times out.
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread instanceof BroadcastListener)
                thread.join();
        // This test launches only after the previous listener threads have ended, so the discovery
        // port is free.
        host = new Host("127.0.0.1", 8).launch();

        // The device's own broadcasts reach its listener over 127.255.255.255, which drops them.
        waitFor(() -> ShadowLog.getLogsForTag("BroadcastListener").stream().anyMatch(
                log -> log.msg.equals("Ignoring as this message was from the local device '127.0.0.1'.")));
        try (DatagramSocket socket = new DatagramSocket(new InetSocketAddress("127.0.0.5", 0))) {
            // The JSON names the app, a model and the discover command.
            byte[] data = "{\"app\":\"serviceplease\",\"model\":\"Pixel\",\"command\":\"discover\"}".getBytes();
            // Sent straight to the discovery port on loopback rather than broadcast.
            socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), CommunicationService.DiscoveryPort));
        }

        // The service connects to 127.0.0.5, which this machine's own listener answers.
        waitFor(() -> host.service.getPeers().stream().anyMatch(peer -> peer.getId().equals(DeviceModel.getDeviceName() + "@127.0.0.5")));
        waitFor(() -> host.box(DeviceModel.getDeviceName()) != null);
        // The header counts the service's peers, so it is compared with the live count and not
        // with a fixed number.
        waitFor(() -> host.text(R.id.deviceHeader).equals("Found devices: " + host.service.getPeers().size()));

        // Jumps past the 8 s search so the refresh button is shown again.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(8));
        waitFor(() -> !host.service.isSearching());
        // performClick is enough here: the status area appears at once, before the looper runs.
        host.view(R.id.refreshButton).performClick();
        assertEquals(View.VISIBLE, host.view(R.id.statusLayout).getVisibility());
        // The refresh begins a new search, which is again seen only after a short wait.
        waitFor(host.service::isSearching);
    }

    @Test
    public void anUncheckedPeerStaysExcluded() throws Exception {
        host = new Host("127.0.0.1", 8).launch();
        Host.Peer bob = host.peer("127.0.0.5", "Pixel", "Bob");
        // Newly listed peers start checked.
        assertTrue(host.box("Pixel (Bob)").isChecked());

        host.box("Pixel (Bob)").setChecked(false);
        assertEquals(",Pixel@127.0.0.5", AppPrefs.getExcludedDevices(host.app));

        // Renaming changes only the label. The exclusion is keyed by model and address, so the box
        // for "Pixel (Robert)" must come back unchecked.
        bob.send(PeerCommand.NotifyOwner, "Robert");
        waitFor(() -> host.box("Pixel (Robert)") != null);
        assertFalse(host.box("Pixel (Robert)").isChecked());
    }

    @Test
    public void holdingTheBellCallsTheCheckedPeersUntilReleased() throws Exception {
        // The owner name is stored before launch because a touch with no name opens the Name
        // Required dialog instead of calling, as RulesTest shows.
        host = new Host("127.0.0.1", 8);
        AppPrefs.setOwnerName("Alice", host.app);
        host.launch();
        Host.Peer bob = host.peer("127.0.0.5", "Pixel", "Bob");

        // Touches the middle of the bell's bitmap, a point that counts as on the bell.
        host.touchBell(MotionEvent.ACTION_DOWN, 0.5f, 0.5f);
        // Blocks until Bob gets StartRinging, skipping the NotifyOwner and pings sent before it.
        bob.receive(PeerCommand.StartRinging);
        // The bell is animated while the call is held.
        assertNotNull(host.view(R.id.imgBell).getAnimation());
        // A called peer's box flashes: it turns red and then white again, so each colour is polled
        // in turn.
        waitFor(() -> host.box("Pixel (Bob)").getCurrentTextColor() == Color.RED);
        waitFor(() -> host.box("Pixel (Bob)").getCurrentTextColor() == Color.WHITE);

        // Polled because the calling flag is set apart from the touch.
        waitFor(host.service::weAreCalling);
        // Bob calling back reached the side that accepted his connection, which ignores it.
        bob.send(PeerCommand.StartRinging, "");
        // Gives the ignored StartRinging 1.5 s to be read and handled before the assert, so a
        // wrong ring would have had time to start.
        Host.run(1500);
        assertFalse(host.service.weAreRinging());
        // Lifting the finger ends the call: Bob is sent StopRinging and the calling flag clears.
        host.touchBell(MotionEvent.ACTION_UP, 0.5f, 0.5f);
        bob.receive(PeerCommand.StopRinging);
        waitFor(() -> !host.service.weAreCalling());
    }

    @Test
    public void aPeersCallRingsUntilItStops() throws Exception {
        host = new Host("127.0.0.1", 8).launch();
        Host.Peer bob = host.peer("127.0.0.5", "Pixel", "Bob");

        // Sound id 1 selects alarm_clock, which is checked against the player below.
        bob.send(PeerCommand.NotifySoundId, "1");
        bob.send(PeerCommand.StartRinging, "");
        // The message is built from the caller's owner name.
        waitFor(() -> host.text(R.id.messageTextView).equals("Bob requires service, please!"));

        // The ring starts MainActivity, which brings the screen forward.
        assertEquals(MainActivity.class.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
        // The newest wake lock is the ring's own, and it is kept to check its release later.
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());
        // Host records each MediaPlayer as it is created, so this is the ring's player.
        MediaPlayer player = host.player;
        // Ringing loops the chosen sound until stopped.
        assertEquals(R.raw.alarm_clock, shadowOf(player).getSourceResId());
        assertTrue(player.isLooping() && player.isPlaying());
        Vibrator vibrator = (Vibrator) host.app.getSystemService(Context.VIBRATOR_SERVICE);
        // The shadow vibrator records the length of the last vibration; 1000 ms is polled because
        // vibration starts after the ring.
        waitFor(() -> shadowOf(vibrator).getMilliseconds() == 1000);
        assertNotNull(host.view(R.id.imgBell).getAnimation());
        // The message blinks, so it is polled first hidden and then shown again.
        waitFor(() -> host.view(R.id.messageTextView).getVisibility() == View.GONE);
        waitFor(() -> host.view(R.id.messageTextView).getVisibility() == View.VISIBLE);

        // StopRinging releases the lock, stops the player and hides the message.
        bob.send(PeerCommand.StopRinging, "");
        waitFor(() -> !wakeLock.isHeld());
        assertFalse(player.isPlaying());
        waitFor(() -> host.view(R.id.messageTextView).getVisibility() == View.GONE);
    }

    @Test
    public void ringSoundIsPreviewedAndStoredOnlyOnOk() throws Exception {
        host = new Host("127.0.0.1", 8);
        // An id of 3 is stored before launch.
        AppPrefs.setSoundId(3, host.app);
        host.launch();
        // After launch, the stored 3 reads back as 0.
        assertEquals(0, AppPrefs.getSoundId(host.app));
        Host.Peer bob = host.peer("127.0.0.5", "Pixel", "Bob");
        // A newly connected peer is told the current sound id as text.
        assertEquals("0", bob.receive(PeerCommand.NotifySoundId));

        // The menu item opens a single-choice dialog of sounds.
        shadowOf(host.activity).clickMenuItem(R.id.action_ringsound);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Picking item 2 plays siren_noise at once as a preview but stores nothing yet.
        shadowOf(dialog).clickOnItem(2);
        MediaPlayer preview = host.player;
        assertEquals(R.raw.siren_noise, shadowOf(preview).getSourceResId());
        assertTrue(preview.isPlaying());
        // Host.click also runs the looper, so the OK handler runs before the asserts.
        Host.click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        // OK stores the picked id and pushes it to connected peers as "2".
        assertEquals(2, AppPrefs.getSoundId(host.app));
        assertEquals("2", bob.receive(PeerCommand.NotifySoundId));

        shadowOf(host.activity).clickMenuItem(R.id.action_ringsound);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A different pick followed by Cancel keeps the stored 2.
        shadowOf(dialog).clickOnItem(1);
        Host.click(dialog.getButton(DialogInterface.BUTTON_NEGATIVE));
        assertEquals(2, AppPrefs.getSoundId(host.app));
    }

    @Test
    public void bugReportReachesTheReportServer() throws Exception {
        // Runs the stub report server from source in a separate JVM, using the running JDK's java
        // launcher.
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ReportServer.java").start();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // The server's stdout is copied into output on its own thread, so the test can poll it
        // while the server runs.
        new Thread(() -> {
            try {
                server.getInputStream().transferTo(output);
            } catch (Exception ignored) {
            }
        }).start();
        try {
            host = new Host("127.0.0.1", 8).launch();
            // Waits until the banner line ending in "/" has been printed, so the URL can be read.
            waitFor(() -> output.toString().contains("/\n"));
            // Takes the text after "Listening on" up to the next whitespace, which ends in "/",
            // and appends "report" as the form URI.
            ACRA.getConfig().setFormUri(output.toString().replaceAll("(?s).*Listening on (\\S+).*", "$1") + "report");

            shadowOf(host.activity).clickMenuItem(R.id.action_bugreport);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) shadowOf(dialog).getView()).setText("The bell sticks.");
            Host.click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
            // The toast is shown at once, while the report travels to the server separately.
            assertEquals("Bug report sent.", ShadowToast.getTextOfLatestToast());
            // The description arrives as custom data in the report.
            waitFor(() -> output.toString().contains("CUSTOM_DATA: ProblemDescription = The bell sticks."));
            // The report carries a RuntimeException whose message is the bugReportIndicator
            // string.
            assertTrue(output.toString().contains("RuntimeException: " + host.app.getString(R.string.bugReportIndicator)));

            // Cancel sends nothing, and the OK that follows sends a report with an empty box.
            shadowOf(host.activity).clickMenuItem(R.id.action_bugreport);
            Host.click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE));
            shadowOf(host.activity).clickMenuItem(R.id.action_bugreport);
            Host.click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
            // Two reports in all: splitting on the marker that appears twice gives three pieces,
            // and piece 2 is the second report.
            waitFor(() -> output.toString().split("Report received").length == 3);
            // An empty description is sent as "None entered.".
            assertTrue(output.toString().split("Report received")[2].contains("CUSTOM_DATA: ProblemDescription = None entered."));
        } finally {
            // Done in finally so the server process is stopped even if an assert fails.
            server.destroy();
        }
    }

    @Test
    public void keepAlivePingsAndDropsASilentPeer() throws Exception {
        host = new Host("127.0.0.1", 8).launch();
        // Ends the first search before Bob connects.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(8));
        Host.Peer bob = host.peer("127.0.0.5", "Pixel", "Bob");

        // Bob is pinged with empty data and, never answering, is dropped. The header drops to 0
        // and the status area is shown again.
        assertEquals("", bob.receive(PeerCommand.Ping));
        waitFor(() -> host.text(R.id.deviceHeader).equals("Found devices: 0"));
        assertTrue(host.service.getPeers().isEmpty());
        assertEquals(View.VISIBLE, host.view(R.id.statusLayout).getVisibility());
    }

    @Test
    public void bootStartsTheService() {
        // No Host is needed: the boot broadcast on its own must start the service.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling the main looper delivers the broadcast to its receiver.
        shadowOf(getMainLooper()).idle();

        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(CommunicationService.class.getName(), started.getComponent().getClassName());
    }
}
