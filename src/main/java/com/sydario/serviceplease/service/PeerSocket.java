/*
 * Wraps one TCP connection to a peer, carrying serialized PeerMessage objects over Java object
 * streams. The constructor sets the read timeout and builds both streams, with the output side
 * first. start hands reading to a ReceiverThread and then sends this device's model, owner and
 * sound id. sendMessage is serialized by the object lock and reports failures to the handler.
 * close stops the receiver and releases the streams and socket, after which getRemoteAddress
 * returns null.
 */
package com.sydario.serviceplease.service;

import android.content.Context;
import android.util.Log;

import com.sydario.serviceplease.AppPrefs;
import com.sydario.serviceplease.DeviceModel;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.net.InetAddress;
import java.net.Socket;

public class PeerSocket {
    private static final String TAG = PeerSocket.class.getSimpleName();
    /**
     * Example: a 40-character device name is sent as its first 32 characters.
     */
    private final int _maxModelNameLength = 32;

    /**
     * True for sockets CommunicationService dials and false for accepted ones. The service uses it
     * to settle duplicate connections and simultaneous calls.
     */
    private final boolean _initiatedLocally;
    private ObjectInputStream _in;
    private ObjectOutputStream _out;
    private Socket _socket;
    private ReceiverThread _receiverThread;
    private IPeerMessageHandler _messageHandler;
    private final Context _context;

    public PeerSocket(Socket socket, boolean initiatedLocally, Context context) {

        this._socket = socket;
        this._context = context;
        this._initiatedLocally = initiatedLocally;

        try {
            this._socket.setSoTimeout(CommunicationService.ReceiveTimeoutMs);
            this._out = new ObjectOutputStream(this._socket.getOutputStream());
            // The ObjectInputStream constructor blocks until it reads the peer's stream header.
            // Writing and flushing our header first keeps both ends from waiting on each other.
            this._out.flush();
            this._in = new ObjectInputStream(this._socket.getInputStream()) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    // A peer may send PeerMessages alone: no other class is loaded from its data.
                    if (!desc.getName().equals(PeerMessage.class.getName()) && !desc.getName().equals(PeerCommand.class.getName()) && !desc.getName().equals(Enum.class.getName()))
                        throw new InvalidClassException(desc.getName(), "Not part of a peer message.");
                    // Enum is allowed because PeerCommand values are serialized as enum constants.
                    return super.resolveClass(desc);
                }
            };
        }
        catch (Exception ex) {
            Log.e(TAG, "Failed to set up peer socket.");
            try {
                socket.close();
            }
            catch (IOException closeEx) {
                Log.e(TAG, String.format("Error closing socket: %s", closeEx.getMessage()));
            }
            throw new RuntimeException(ex);
        }
    }

    public boolean wasInitiatedLocally(){
        return _initiatedLocally;
    }

    public ObjectInputStream getInputStream(){
        return _in;
    }

    /**
     * The handler is stored before anything is sent, so write failures in the introductory
     * messages can be reported.
     */
    public synchronized void start(IPeerMessageHandler handler) {
        _messageHandler = handler;
        _receiverThread = new ReceiverThread(this, handler);
        _receiverThread.start();
        sendModelNumber();
        sendOwner();
        sendSoundId();
    }

    private void sendSoundId() {
        PeerMessage soundMessage = new PeerMessage();
        soundMessage.Command = PeerCommand.NotifySoundId;
        soundMessage.Data = String.format("%d", AppPrefs.getSoundId(_context));
        sendMessage(soundMessage);
    }

    private void sendModelNumber() {
        String deviceModel = DeviceModel.getDeviceName();

        if(deviceModel.length() > _maxModelNameLength){
            deviceModel = deviceModel.substring(0, _maxModelNameLength);
        }

        PeerMessage modelMessage = new PeerMessage();
        modelMessage.Command = PeerCommand.NotifyModel;
        modelMessage.Data = deviceModel;
        sendMessage(modelMessage);
    }

    private void sendOwner() {

        String ownerName = AppPrefs.getOwnerName(_context);

        if (!ownerName.isEmpty()) {
            // do not send if no name has been set
            PeerMessage ownerMessage = new PeerMessage();
            ownerMessage.Command = PeerCommand.NotifyOwner;
            ownerMessage.Data = ownerName;
            sendMessage(ownerMessage);
        }
    }

    /**
     * Synchronized so messages from the ping task and other pool threads do not interleave in the
     * object stream. A write failure goes to onWriteFailure, which in the service closes and
     * removes this socket.
     */
    public synchronized void sendMessage(PeerMessage message) {
        try {
            this._out.writeObject(message);
            this._out.flush();
            Log.d(TAG, String.format("Sent message %s, '%s' to peer %s.", message.Command, message.Data, _socket.getInetAddress().getHostAddress()));
        }
        catch (Exception ex) {
            Log.e(TAG, String.format("Failed to send message: %s, '%s'", message.Command, message.Data));
            _messageHandler.onWriteFailure(this);
        }
    }

    public synchronized void close() {
        if (_receiverThread != null) {
            _receiverThread.shutdown();
            try {
                // The receiver may call close from its own thread, so the join is skipped there to
                // keep the thread from waiting on itself.
                if (_receiverThread != Thread.currentThread())
                    _receiverThread.join(5000);
            } catch (InterruptedException ex) {
                Log.e(TAG, String.format("Error joining receiver thread: %s", ex.getMessage()));
            }
            _receiverThread = null;
        }
        try {
            _in.close();
            _out.close();
            _socket.close();
        }
        catch (IOException ex) {
            Log.e(TAG, String.format("Error closing socket: %s", ex.getMessage()));
        }

        // Clearing the socket makes getRemoteAddress return null, so the service's address lookups
        // no longer match this connection.
        _socket = null;
        _in = null;
        _out = null;
    }

    public InetAddress getRemoteAddress() {
        return _socket == null ? null : _socket.getInetAddress();
    }

    public static interface IPeerMessageHandler {
        void onMessageReceived(PeerSocket socket, PeerMessage message);
        void onReadFailure(PeerSocket socket);
        void onWriteFailure(PeerSocket socket);
    }
}
