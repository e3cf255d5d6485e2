/*
 * Runs on its own thread, accepting TCP connections on CommsPort and handing each one to the
 * handler as a new PeerDevice with a PeerSocket that is not locally initiated. Accept times out
 * every ReceiveTimeoutMs and the loop sleeps 1 s between passes, so shutdown takes effect within
 * about four seconds. The server socket is closed when the loop ends.
 */
package com.sydario.serviceplease.service;

import android.content.Context;
import android.util.Log;

import com.sydario.serviceplease.model.PeerDevice;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class ConnectionListener extends Thread {

    private static final String TAG = ConnectionListener.class.getSimpleName();
    private final IPeerConnectedHandler _handler;
    /**
     * Volatile, so a shutdown set from another thread is seen by the loop.
     */
    private volatile boolean _running = true;

    private final Context _context;

    public ConnectionListener(IPeerConnectedHandler receiver, Context context) {
        _context = context;
        _handler = receiver;

    }

    public void run() {
        listen();
    }

    public void shutdown() {
        _running = false;
    }

    private void listen() {
        Log.d(TAG, "Listening for connections...");

        ServerSocket serverSocket = null;

        try {
            serverSocket = new ServerSocket(CommunicationService.CommsPort);
            // Without this timeout, accept would block indefinitely and the loop could not notice
            // a shutdown.
            serverSocket.setSoTimeout(CommunicationService.ReceiveTimeoutMs);
        }
        catch (IOException ex) {
            Log.e(TAG, "Failed to listen for incoming connections.");
            ex.printStackTrace();
            // If binding fails, the loop is skipped and the thread exits, and serverSocket stays
            // null.
            _running = false;
        }

        while (_running) {
            try {
                Socket accept = serverSocket.accept();
                PeerDevice device = new PeerDevice(accept.getInetAddress());
                // The PeerSocket constructor does the stream setup. If it fails, the exception
                // lands in the general catch below and listening continues.
                PeerSocket peerSocket = new PeerSocket(accept, false, _context);
                _handler.onPeerConnected(device, peerSocket);
            }
            catch (SocketTimeoutException ex) {
                // timeout: loop round and check _running again
            }
            catch (Exception ex) {
                Log.e(TAG, "Failed handle incoming connection: " + ex.getMessage());
            }

            try {
                // Spaces passes one second apart, so at most one connection is accepted per
                // second.
                Thread.sleep(1000);
            }
            catch (InterruptedException ex) {
                // An interrupt also ends the loop.
                _running = false;
            }
        }

        try {
            if (serverSocket != null)
                serverSocket.close();
        }
        catch (IOException ex) {
            Log.e(TAG, "Failed to close the connection listener: " + ex.getMessage());
        }

        Log.d(TAG, "Connection listener thread exiting.");
    }

    public interface IPeerConnectedHandler {
        void onPeerConnected(PeerDevice device, PeerSocket socket);
    }
}
