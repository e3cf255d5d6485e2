/*
 * Keeps live TCP connections to nearby peer devices and relays ring calls between them. Peers
 * arrive in two ways: broadcast discovery leads to an outgoing connection in ConnectPeer, and
 * accepted connections arrive through onPeerConnected. Either way the PeerSocket is stored in
 * _peers and started with this service as its message handler. onMessageReceived updates each
 * PeerDevice's owner, model, sound id, calling flags and ping time, and reports changes to the
 * attached IPeerListener. A background ping task sends Ping to every peer and drops peers not
 * heard from in three ping periods. Peers are told apart by host address string, and most methods
 * that touch _peers are synchronized on the service.
 */
package com.sydario.serviceplease.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.text.format.Time;
import android.util.Log;

import com.sydario.serviceplease.Action;
import com.sydario.serviceplease.AppPrefs;
import com.sydario.serviceplease.MainActivity;
import com.sydario.serviceplease.model.PeerDevice;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CommunicationService extends Service
    implements BroadcastListener.IPeerDiscoveredHandler,
               PeerSocket.IPeerMessageHandler,
               ConnectionListener.IPeerConnectedHandler {
    
    private static final String TAG = CommunicationService.class.getSimpleName();

    /**
     * Period of the ping task, and also the unit of the drop rule: a peer is dropped after three
     * periods (15000 ms) without a Ping.
     */
    public static final int  PingPeriodMs         = 5000;
    /**
     * Upper bound on the blocking connect in ConnectPeer.
     */
    public static final int  ConnectionTimeoutMs  = 10000;
    /**
     * Used both as the read timeout on peer sockets and as the accept timeout of the connection
     * listener.
     */
    public static final int  ReceiveTimeoutMs     = 3000;
    public static final int  DiscoveryPort        = 2599;
    /**
     * One TCP port for both sides: ConnectionListener binds it and ConnectPeer dials it.
     */
    public static final int  CommsPort            = 59476;

    /**
     * Callbacks are made from inside the service's methods, so they run on whichever thread called
     * in, often a pool or socket thread rather than the main thread.
     */
    public interface IPeerListener {
        void onPeersChanged(List<PeerDevice> peers);
        void onStartRinging(PeerDevice device);
        void onStopRinging(PeerDevice device);
    }

    /**
     * Map from each known peer to its open socket. Lookups go through getDeviceFromAddress, which
     * compares host address strings, so two PeerDevice objects for the same host count as one
     * peer.
     */
    private final Map<PeerDevice, PeerSocket> _peers = new HashMap<PeerDevice, PeerSocket>();
    private boolean _searching;

    private PeriodicTask       _pingTask;
    private ConnectionListener _connectionListener;
    private BroadcastSender    _broadcastSender;
    private BroadcastListener  _broadcastListener;
    private IPeerListener      _listener;
    
    private final IBinder mBinder = new MyBinder();
    /**
     * Only onStartCommand sets this, so a service that is merely bound never pings or drops peers.
     */
    private boolean _started;
    
    /**
     * Each run pings everyone first and then drops stale peers. Nothing happens while _started is
     * false.
     */
    private final Action _pingRunner = new Action() {
        public void call(Object param) {
            if(_started){
                PingPeers();
                DropUnresponsivePeers();
            }
        }
    };

    /**
     * Lets a client bound in the same process get the service instance and call its public methods
     * directly.
     */
    public class MyBinder extends Binder {
        public CommunicationService getService() {
            return CommunicationService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate");
        // The listeners start before the ping task, so incoming peers can be accepted as soon as
        // pinging begins.
        StartBroadcastListener();
        StartConnectionListener();
        SchedulePing();
        Log.d(TAG, "onCreate completed");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        _started = true;
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        // The listeners stop before the peers are closed, so no new connection is added while
        // DisconnectPeers clears the map.
        StopBroadcastListener();
        StopConnectionListener();
        DisconnectPeers();
        _pingTask.stop();
        _started = false;
        Log.d(TAG, "onDestroy completed");
    }

    private void SchedulePing() {
        _pingTask = new PeriodicTask(PingPeriodMs, _pingRunner);
        // Runs on the shared thread pool instead of the default serial AsyncTask executor.
        _pingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void RunOnBackgroundThread(Action action) {
        // Calls the action once with a null parameter on a pool thread, so network writes do not
        // run on the caller's thread.
        new OneShotTask(action).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Each side updates a peer's last ping time when that peer's Ping arrives, so these messages
     * keep this device alive in the peers' maps.
     */
    private synchronized void PingPeers() {
        PeerMessage message = new PeerMessage();
        message.Command = PeerCommand.Ping;
        sendMessageToPeers(getPeers(), message);
    }

    private synchronized void DropUnresponsivePeers() {
        Time cutoff = new Time(Time.TIMEZONE_UTC);
        cutoff.setToNow();

        // Worked example: if now is 100000 ms, the cutoff is 85000. A peer last pinged at 80000 is
        // dropped, and one pinged at 90000 stays.
        long cutoffMillis = cutoff.toMillis(true) - (PingPeriodMs * 3); //eg. 15 seconds

        boolean somePeersRemoved = false;
        // Loops over a copy from getPeers, so removing entries from _peers inside the loop is
        // allowed.
        for (PeerDevice device : getPeers()) {
            long lastPingTime = device.getLastPingTime().toMillis(true);
            if (lastPingTime < cutoffMillis) {
                Log.d(TAG, String.format("Device '%s' is no longer responding to pings (last ping time was %d).", device.getAddress().getHostAddress(), lastPingTime));
                // The socket is closed before the entry is removed, because disconnect looks the
                // socket up in _peers.
                disconnect(device);
				_peers.remove(device);
                somePeersRemoved = true;
            }
        }
        if (somePeersRemoved) {
            NotifyPeersChanged();
		}
    }

    /**
     * Closes every socket, empties the map and then reports an empty peer list to the listener.
     */
    private synchronized void DisconnectPeers(){
         for (PeerDevice peer: _peers.keySet()) {
			disconnect(peer);
		}
		_peers.clear();
        NotifyPeersChanged();
	}
	
	/**
	 * The peer must still be in _peers. This only closes the socket, and each caller removes the
	 * entry itself.
	 */
	private void disconnect(PeerDevice peer)
	{
        Log.d(TAG, String.format("Closing connection to %s...", peer.getAddress().getHostAddress()));
        _peers.get(peer).close();
	}

    private void StartBroadcastListener() {
        if (_broadcastListener != null) {
            StopBroadcastListener();
        }
        _broadcastListener = new BroadcastListener(this, this);
        _broadcastListener.start();
    }

    /**
     * Signals shutdown and then waits at most 5 s. The reference is cleared even if the thread has
     * not finished by then.
     */
    private void StopBroadcastListener() {
        if (_broadcastListener != null) {
            _broadcastListener.shutdown();
            try {
                _broadcastListener.join(5000);
            } catch (InterruptedException ex) {
                Log.e(TAG, String.format("Error joining broadcast listener thread: %s", ex.getMessage()));
            }
            _broadcastListener = null;
        }
    }

    private void StartConnectionListener() {
        if (_connectionListener != null) {
            StopConnectionListener();
        }
        _connectionListener = new ConnectionListener(this, this);
        _connectionListener.start();
    }

    private void StopConnectionListener() {
        if (_connectionListener != null) {
            _connectionListener.shutdown();
            try {
                _connectionListener.join(5000);
            }
            catch (InterruptedException ex) {
                Log.e(TAG, String.format("Error joining connection listener thread: %s", ex.getMessage()));
            }
            _connectionListener = null;
        }
    }

    /**
     * Returns at once. The background action cancels any sender still searching and then starts a
     * fresh one, so calling this again restarts discovery.
     */
    public synchronized void beginPeerDiscovery() {
        RunOnBackgroundThread(new Action() {
            public void call(Object param) {
                if (_searching && _broadcastSender != null) {
                    _broadcastSender.cancel(true);
                }
                Log.d(TAG, "Starting peer discovery.");
                _searching = true;
                _broadcastSender = new BroadcastSender(CommunicationService.this);
                _broadcastSender.execute();
            }
        });

    }

    private void startApp()
    {
        Intent notificationIntent = new Intent(this.getBaseContext(), MainActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is required when an activity is started from a non-activity
        // context such as a service.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(this.getBaseContext(),
                0, notificationIntent, 0);
        try {
            pendingIntent.send();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
    }

    /**
     * Also asynchronous: the sender is cancelled and _searching is cleared later, on a pool
     * thread.
     */
    public synchronized void stopPeerDiscovery() {
        RunOnBackgroundThread(new Action() {
            @Override
            public void call(Object param) {
                if (_broadcastSender != null) {
                    Log.d(TAG, "Stopping peer discovery.");
                    _broadcastSender.cancel(true);
                    _broadcastSender = null;
                }
                _searching = false;
            }
        });
	}

    public boolean isStarted(){
        return _started;
    }

    public boolean isSearching(){
        return _searching;
    }

    /**
     * Only unknown addresses are dialled. ConnectPeer runs under the service lock, so other
     * synchronized calls wait for up to ConnectionTimeoutMs while it connects.
     */
    public synchronized void onPeerDiscovered(PeerDevice device) {
        if(peerIsNew(device)){
            Log.d(TAG, String.format("New peer found: '%s'", device.getAddress().getHostAddress()));
			ConnectPeer(device);            
        } else {
			Log.d(TAG, "Ignoring as we already know about this peer.");
		}
    }

    /**
     * Called for accepted connections. The first connection registered for an address wins. A
     * later connection from a known address is closed unless this side dialled it.
     */
    public synchronized void onPeerConnected(PeerDevice device, PeerSocket socket) {
        if (peerIsNew(device)) {
            Log.d(TAG, String.format("New peer connected: '%s'", device.getAddress().getHostAddress()));
            _peers.put(device, socket);
            // Starting the socket launches its receiver and sends this device's model, owner and
            // sound id to the peer.
            socket.start(this);
        } else if (!socket.wasInitiatedLocally()) {
            //we already know about this peer, so disconnect UNLESS we initiated the connection (as we're probably on same client/server already)
            Log.d(TAG, String.format("Disconnecting already connected peer '%s'.", device.getAddress().getHostAddress()));
            socket.close();
        }
        
    }

    private synchronized void ConnectPeer(PeerDevice device) {

        // Checks again under the lock, because the address may have connected in from the other
        // side since discovery.
        if (peerIsNew(device)) {

            String hostAddress = device.getAddress().getHostAddress();
            Socket sock = null;
            PeerSocket peerSocket = null;
			
            try {
                Log.d(TAG, String.format("Connecting to %s:%d...", hostAddress, CommsPort));
                sock = new Socket();
                sock.connect(new InetSocketAddress(hostAddress, CommsPort), ConnectionTimeoutMs);
                // Marked as locally initiated. The PeerSocket constructor throws when stream setup
                // fails, and the catch below turns that into a logged skip, so the peer is never
                // registered.
                peerSocket = new PeerSocket(sock, true, this);
            }
            catch (Exception ex) {
                Log.e(TAG, String.format("Failed to connect to %s:%d: %s", hostAddress, CommsPort, ex.getMessage()));
				return;
            }
            
                _peers.put(device, peerSocket);
                peerSocket.start(this);

        } else {
            Log.d(TAG, String.format(Locale.US, "Ignoring request to connect to already connected peer '%s'.", device.getAddress().getHostAddress()));
        }
    }

    private void NotifyPeersChanged() {
        if (_listener != null) {
            // Passes a fresh copy, so the listener may keep or iterate it while _peers changes.
            _listener.onPeersChanged(getPeers());
        }
    }

    private synchronized boolean peerIsNew(PeerDevice device) {
        return getDeviceFromAddress(device.getAddress()) == null;
    }

    /**
     * Messages from sockets whose address is no longer in _peers are ignored. A closed PeerSocket
     * reports a null address, so it never matches.
     */
    @Override
    public synchronized void onMessageReceived(PeerSocket socket, PeerMessage message) {

        PeerDevice peer = getDeviceFromSocket(socket);

        if (peer == null) {
            String command = message != null && message.Command != null ? message.Command.toString() : "unknown";
            String data = message != null ? message.Data : "unknown";
            String address = socket != null && socket.getRemoteAddress() != null ? socket.getRemoteAddress().getHostAddress() : "unknown";

            Log.w(TAG, String.format("Ignoring %s command with data '%s' from disconnected device %s", command, data, address));
            return;
        }

        Log.d(TAG, String.format("Received %s command with data '%s' from %s.", message.Command.toString(), message.Data, peer.getAddress().getHostAddress()));

        switch (message.Command) {
            case NotifyOwner:
                peer.setOwner(message.Data);
                NotifyPeersChanged();
                break;
            // Worked case: A dialled B, and both press call together. On A, B is being called by
            // us over a locally initiated socket, so A stops its own calls and rings. On B, the
            // socket was not initiated locally, so B ignores A's call and keeps calling A. Only
            // one direction survives. A call from a third peer while we are calling is rejected.
            case StartRinging: {
                // Read before setIsCallingUs, so it reflects whether someone was already calling
                // before this message.
                boolean weAreRinging = weAreRinging();

                if (weAreRinging || weAreCalling()) {
                    if (weAreRinging) {
                        Log.d(TAG, String.format("Ignoring call from %s as we are already being called by someone else.", peer.getAddress().getHostAddress()));
                    } else if (peer.isBeingCalledByUs() ) {
                        if(socket.wasInitiatedLocally()){
                            Log.d(TAG, String.format("Stopping all calls as %s has just called us and we are on the client side.", peer.getAddress().getHostAddress()));
                            stopRingingPeers();
                        }
                        else{
                            Log.d(TAG, String.format("Ignoring call from %s as we are calling them and we are on the server side.", peer.getAddress().getHostAddress()));
                            break;
                        }
                    }
                    else{
                        Log.d(TAG, String.format("Rejecting call from %s as we are already calling someone else.", peer.getAddress().getHostAddress()));
                        break;
                    }
                }
                
                // This is also reached when we were already ringing. The new caller is then
                // recorded, but the listener is not notified again.
                peer.setIsCallingUs(true);

                if (!weAreRinging) {
                    notifyStartRinging(peer);
                }

            } break;
            case StopRinging:
                peer.setIsCallingUs(false);
                // If another peer is still calling, the listener is pointed at that caller. It is
                // only told to stop ringing when nobody is calling us and we are calling nobody.
                if (weAreRinging()) {
                    notifyStartRinging(getDeviceCallingUs());
                } else if (!weAreCalling() && _listener != null) {
                    _listener.onStopRinging(peer);
                }
                break;
            case Ping:
                // This refreshes the timestamp that DropUnresponsivePeers checks against the
                // cutoff.
                peer.updateLastPingTime();
                break;
            case NotifyModel:
                peer.setModel(message.Data);
                NotifyPeersChanged();
                break;
            case NotifySoundId:
                // Data is the decimal text written by broadcastSoundId or PeerSocket.sendSoundId.
                peer.setSoundId(Integer.parseInt(message.Data));
                break;
            default:
                Log.w(TAG, "Ignoring unknown message from peer.");
                break;
        }
    }

    private void notifyStartRinging(PeerDevice device) {
        // MainActivity is brought forward before the listener hears about the call.
        startApp();
        if (_listener != null) {
            _listener.onStartRinging(device);
        }
    }

    @Override
    public void onWriteFailure(PeerSocket socket) {
        handleConnectionFailure(socket);
    }

    @Override
    public void onReadFailure(PeerSocket socket) {
        handleConnectionFailure(socket);
    }

    /**
     * Sockets that are already unregistered are ignored, so a second failure report for the same
     * socket does nothing. Otherwise both call flags for the dead peer are cleared, its socket is
     * closed and removed, and the listener is updated.
     */
    private synchronized void handleConnectionFailure(PeerSocket socket) {
        PeerDevice deadDevice = getDeviceFromSocket(socket);

        if (deadDevice == null) {
            return;
        }

        deadDevice.setIsBeingCalledByUs(false);

        if (_listener != null) {
            _listener.onStopRinging(deadDevice);
        }

        PeerDevice caller = getDeviceCallingUs();
        // Address strings are compared, the same identity rule getDeviceFromAddress uses.
        if (caller != null && caller.getAddress().getHostAddress().equals(deadDevice.getAddress().getHostAddress())) {
            caller.setIsCallingUs(false);
        }

        disconnect(deadDevice);
        _peers.remove(deadDevice);
        NotifyPeersChanged();
    }

    private PeerDevice getDeviceFromSocket(PeerSocket socket){
        return getDeviceFromAddress(socket.getRemoteAddress());
    } 

    /**
     * A linear scan matching on host address text. A null address gives null.
     */
    private PeerDevice getDeviceFromAddress(InetAddress address){
        
        if(address == null){return null;}

        for(PeerDevice deviceToCheck : _peers.keySet()){
            if (deviceToCheck.getAddress() != null && deviceToCheck.getAddress().getHostAddress().equals(address.getHostAddress())) {
                return deviceToCheck;
            }
        }
        return null;
    }

    public synchronized List<PeerDevice> getPeers() {
        List<PeerDevice> peers = new ArrayList<PeerDevice>();
        for (PeerDevice peerDevice : _peers.keySet()) {
            peers.add(peerDevice);
        }
        return peers;
    }

    /**
     * Refused while someone is calling us. Only peers still in _peers get the message and are
     * marked as being called by us.
     */
    public synchronized void startRingingPeers(final List<PeerDevice> peers) {

        if (weAreRinging()) {
            Log.d(TAG, "Ignoring request to call for service as we are currently ringing.");
            return;
        }
        
        RunOnBackgroundThread(new Action() {
            public void call(Object param) {
                PeerMessage message = new PeerMessage();
                message.Command = PeerCommand.StartRinging;
                sendMessageToPeers(peers, message, new Action<PeerDevice>() {
                    public void call(PeerDevice peer) {
                        peer.setIsBeingCalledByUs(true);
                    }
                });
            }
        });
	}

    public synchronized void stopRingingPeers() {
        stopRingingPeers(getPeersBeingRung());
	}

    /**
     * Collects the peers currently marked as called by us, so stopRingingPeers() ends every
     * outgoing call.
     */
    private synchronized List<PeerDevice> getPeersBeingRung(){
        List<PeerDevice> calledPeers = new ArrayList<PeerDevice>();
        for (PeerDevice peer : _peers.keySet()) {
            if (peer.isBeingCalledByUs()) {
                calledPeers.add(peer);
            }
        }
        return calledPeers;
    }

	/**
	 * The list is captured as passed. Peers removed before the background send are skipped and
	 * logged.
	 */
	public void stopRingingPeers(final List<PeerDevice> peers) {

        RunOnBackgroundThread(new Action() {
            public void call(Object param) {
                PeerMessage message = new PeerMessage();
                message.Command = PeerCommand.StopRinging;
                sendMessageToPeers(peers, message, new Action<PeerDevice>() {
                    public void call(PeerDevice peer) {
                        peer.setIsBeingCalledByUs(false);
                    }
                });
            }
        });
    }

    private synchronized void sendMessageToPeers(List<PeerDevice> peers, PeerMessage message) {
        sendMessageToPeers(peers, message, null);
    }

    /**
     * An empty list returns without logging. The callback runs for each known peer after its
     * sendMessage call returns, and unknown peers get neither the message nor the callback.
     */
    private synchronized void sendMessageToPeers(List<PeerDevice> peers, PeerMessage message, Action<PeerDevice> callback) {
        if(peers.size() == 0){return;}

        Log.d(TAG, String.format("Sending message %s, '%s' to %d peers.", message.Command, message.Data, peers.size()));

        for (PeerDevice device : peers) {
            if (this._peers.containsKey(device)) {
                this._peers.get(device).sendMessage(message);
                if (callback != null) {
                    callback.call(device);
                }
                
            }
            else{
                Log.e(TAG, String.format("Message was not sent as peer is not known: %s, '%s'.", device.getModel(), device.getAddress().getHostAddress()));
            }
        }
    }

    /**
     * If a call is already ringing when a listener attaches, the listener is told about it
     * straight away.
     */
    public void setListener(IPeerListener listener) {
        this._listener = listener;
        if (_listener != null && weAreRinging()) {
            _listener.onStartRinging(getDeviceCallingUs());
        }
    }

    public void broadcastOwnerName() {
        RunOnBackgroundThread(new Action() {
            public void call(Object param) {
                PeerMessage message = new PeerMessage();
                message.Command = PeerCommand.NotifyOwner;
                message.Data = AppPrefs.getOwnerName(CommunicationService.this);
                sendMessageToPeers(getPeers(), message);
            }
        });
    }

    public synchronized boolean weAreRinging() {
        return getDeviceCallingUs() != null;
    }

    /**
     * Returns the first caller found. HashMap iteration order is unspecified, so with several
     * callers which one is returned is not fixed.
     */
    public synchronized PeerDevice getDeviceCallingUs(){
        for (PeerDevice peer : _peers.keySet()) {
            if (peer.isCallingUs()) {
                return peer;
            }
        }
        return null;
    }

    public boolean weAreCalling() {
        for (PeerDevice peer : _peers.keySet()) {
            if (peer.isBeingCalledByUs()) {
                return true;
            }
        }
        return false;
    }

    public void broadcastSoundId(){
        RunOnBackgroundThread(new Action() {
            public void call(Object param) {
                PeerMessage message = new PeerMessage();
                message.Command = PeerCommand.NotifySoundId;
                // The receiver parses this text with Integer.parseInt.
                message.Data = String.format("%d", AppPrefs.getSoundId(CommunicationService.this));
                sendMessageToPeers(getPeers(), message);
            }
        });
    }
}
