/*
 * Reads peer messages from a socket on its own thread and hands each to the handler. Each pass
 * reads one object, treats a read timeout as no message, then sleeps half a second. Any other read
 * error reports the failure and ends the loop, as do an interrupt during the sleep and shutdown.
 */
package com.sydario.serviceplease.service;

import android.util.Log;

import java.net.SocketTimeoutException;
import java.util.Locale;

/**
 * Thread that reads peer messages from a socket and passes them to a handler.
 */
public class ReceiverThread extends Thread {

	private static final String TAG = ReceiverThread.class.getSimpleName();
	private final PeerSocket _socket;
	private final PeerSocket.IPeerMessageHandler _handler;
	/**
	 * Volatile so shutdown from another thread is seen, but only at the loop's top, after a
	 * pending read or sleep ends.
	 */
	private volatile boolean _running;

	public ReceiverThread(PeerSocket socket, PeerSocket.IPeerMessageHandler handler) {
		_socket = socket;
		_handler = handler;
	}

	@Override
	public void run() {
		_running = true;

		Log.d(TAG, String.format(Locale.US, "Receiver thread is running for '%s'.", _socket.getRemoteAddress().getHostName()));

		while (_running) {
			PeerMessage message = null;

			try {
				// An object that is not a PeerMessage throws here and is handled as a read
				// failure.
				message = (PeerMessage)_socket.getInputStream().readObject();
			} catch (SocketTimeoutException e) {
				// read timed out, try again on the next iteration
			} catch (Exception e) {
				Log.w(TAG, "Failed to read object from input stream, closing connection: " + e.getMessage());
				_handler.onReadFailure(_socket);
				_running = false;
				break;
			}

			if (message != null)
				_handler.onMessageReceived(_socket, message);

			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				_running = false;
			}
		}

		Log.d(TAG, "Receiver thread is stopping.");
	}

	public void shutdown() {
		_running = false;
	}
}
