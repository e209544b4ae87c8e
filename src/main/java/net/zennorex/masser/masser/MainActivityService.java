/*
 * Runs the Bluetooth RFCOMM link with the caliper on three kinds of worker thread: AcceptThread
 * waits on a server socket, ConnectThread dials a chosen device, and ConnectedThread reads bytes
 * and writes one-byte answers. Accept and connect both end in connected(), which cancels every
 * other thread and starts the reader. Failures and hang-ups go through connectionEnded(), which
 * posts a toast and returns to listening via start(). The state and the three thread fields are
 * guarded by the instance lock, which the threads take as MainActivityService.this.
 */
package net.zennorex.masser.masser;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Keeps the Bluetooth connection to the measuring caliper: listens for an incoming connection,
 * connects to a chosen device, and hands each line the caliper sends to MainActivity's handler.
 * Every state change goes to the handler as MESSAGE_STATE_CHANGE with the state in arg1.
 */
public class MainActivityService {

    private static final String TAG = "MasserBt Service";
    private static final String NAME = "Masser";

    // Serial port profile, which the caliper speaks
    private static final UUID SERIAL_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * The states in the order a connection moves through them; the numeric value is what the
     * handler receives in arg1.
     */
    static final int STATE_NONE = 0;
    static final int STATE_LISTEN = 1;
    static final int STATE_CONNECTING = 2;
    static final int STATE_CONNECTED = 3;

    private final BluetoothAdapter mAdapter;
    private final Handler mHandler;
    private final Context mContext;
    private AcceptThread mAcceptThread;
    private ConnectThread mConnectThread;
    private ConnectedThread mConnectedThread;
    /**
     * Apart from the constructor's initial STATE_NONE, this is written only through setState, so
     * every later change is posted to the handler.
     */
    private int mState;

    public MainActivityService(Context context, Handler handler) {
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        mContext = context;
        mHandler = handler;
        mState = STATE_NONE;
    }

    private synchronized void setState(int state) {
        mState = state;
        // arg2 carries nothing and is set to -1.
        mHandler.obtainMessage(MainActivity.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
    }

    public synchronized int getState() {
        return mState;
    }

    /**
     * Drops any connection and listens for an incoming one.
     */
    public synchronized void start() {
        // An existing accept thread object is kept rather than replaced; a new one is made only
        // when the field is null.
        cancelConnectThreads();
        if (mAcceptThread == null) {
            mAcceptThread = new AcceptThread();
            mAcceptThread.start();
        }
        setState(STATE_LISTEN);
    }

    public synchronized void connect(BluetoothDevice device) {
        // Any earlier attempt or live connection is closed first. The accept thread keeps waiting,
        // but a connection it accepts now is closed, because it hands over only in STATE_LISTEN.
        cancelConnectThreads();
        mConnectThread = new ConnectThread(device);
        mConnectThread.start();
        setState(STATE_CONNECTING);
    }

    private synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
        // ConnectThread clears its own field before calling here, so this does not close the
        // socket it just opened. Closing the accept thread's server socket makes its accept() fail
        // and the thread end.
        cancelConnectThreads();
        cancelAcceptThread();
        mConnectedThread = new ConnectedThread(socket);
        mConnectedThread.start();
        // The name message is posted before the state change, so the handler already has the
        // device name when it handles STATE_CONNECTED.
        sendText(MainActivity.MESSAGE_DEVICE_NAME, MainActivity.DEVICE_NAME, device.getName());
        setState(STATE_CONNECTED);
    }

    public synchronized void stop() {
        cancelConnectThreads();
        cancelAcceptThread();
        setState(STATE_NONE);
    }

    /**
     * Called only from synchronized methods, as is cancelConnectThreads, so the fields change
     * under the lock.
     */
    private void cancelAcceptThread() {
        if (mAcceptThread != null) {
            mAcceptThread.cancel();
            mAcceptThread = null;
        }
    }

    private void cancelConnectThreads() {
        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }
    }

    /**
     * Sends one byte to the caliper, ACK (0x06) or NAK (0x15). Nothing is sent while not connected.
     */
    public void writeInt(int out) {
        ConnectedThread r;
        // Only the field is read under the lock; the blocking write runs outside it, so it cannot
        // hold up state changes from other threads. In STATE_CONNECTED the field is set, because
        // connected() assigns it before calling setState.
        synchronized (this) {
            if (mState != STATE_CONNECTED) return;
            r = mConnectedThread;
        }
        r.write(out);
    }

    /**
     * Tells the user and listens again.
     */
    private void connectionEnded(int textId) {
        // Runs on a worker thread. The toast text reaches the handler before start() posts
        // STATE_LISTEN, which is the order the connection test waits on.
        sendText(MainActivity.MESSAGE_TOAST, MainActivity.TOAST, mContext.getString(textId));
        start();
    }

    private void sendText(int what, String key, String text) {
        Message msg = mHandler.obtainMessage(what);
        Bundle bundle = new Bundle();
        bundle.putString(key, text);
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }

    /**
     * A null socket, as when cancel() runs before the thread has opened one, is skipped; a failing
     * close is only logged.
     */
    private static void close(Closeable socket) {
        try {
            if (socket != null) socket.close();
        } catch (IOException e) {
            Log.e(TAG, "close of socket failed", e);
        }
    }

    private class AcceptThread extends Thread {
        private BluetoothServerSocket mServerSocket;

        public void run() {
            try {
                mServerSocket = mAdapter.listenUsingRfcommWithServiceRecord(NAME, SERIAL_UUID);
                // Blocks until a device connects, or until cancel() closes the server socket,
                // which ends the wait with an IOException that is logged.
                BluetoothSocket socket = mServerSocket.accept();
                synchronized (MainActivityService.this) {
                    // A connection accepted while another state is current, such as
                    // STATE_CONNECTING, is closed instead of taken.
                    if (mState == STATE_LISTEN) {
                        connected(socket, socket.getRemoteDevice());
                        return;
                    }
                }
                socket.close();
            } catch (IOException | SecurityException e) {
                Log.e(TAG, "listen failed", e);
            }
        }

        void cancel() {
            close(mServerSocket);
        }
    }

    private class ConnectThread extends Thread {
        private final BluetoothDevice mDevice;
        private BluetoothSocket mSocket;

        ConnectThread(BluetoothDevice device) {
            mDevice = device;
        }

        public void run() {
            try {
                // Discovery slows the connection down
                mAdapter.cancelDiscovery();
                mSocket = mDevice.createRfcommSocketToServiceRecord(SERIAL_UUID);
                mSocket.connect();
            } catch (IOException | SecurityException e) {
                Log.e(TAG, "connect failed", e);
                // Closes a socket that may be half open, then reports the failure and goes back to
                // listening.
                cancel();
                connectionEnded(R.string.connection_failed);
                return;
            }
            synchronized (MainActivityService.this) {
                // Cleared under the lock before connected() runs; otherwise its
                // cancelConnectThreads() would close the socket this thread just opened.
                mConnectThread = null;
            }
            connected(mSocket, mDevice);
        }

        void cancel() {
            close(mSocket);
        }
    }

    private class ConnectedThread extends Thread {
        private final BluetoothSocket mSocket;
        /**
         * volatile because cancel() sets it on a different thread from the one that reads it in
         * run().
         */
        private volatile boolean mCancelled;

        ConnectedThread(BluetoothSocket socket) {
            mSocket = socket;
        }

        public void run() {
            StringBuilder line = new StringBuilder();
            try {
                InputStream in = mSocket.getInputStream();
                int b;
                // Each byte becomes one char of the same value. Bytes left after the last newline
                // when the stream ends are dropped.
                while ((b = in.read()) != -1) {
                    line.append((char) b);
                    // a whole line, "\r\n" included, is what MainActivity checks
                    if (b == '\n') {
                        // The finished line goes as obj, then the builder is emptied for the next
                        // line.
                        mHandler.obtainMessage(MainActivity.MESSAGE_READ, line.toString()).sendToTarget();
                        line.setLength(0);
                    }
                }
            } catch (IOException e) {
                Log.e(TAG, "disconnected", e);
            }
            // A stream end or read error after the caliper hangs up reports connection_lost and
            // listens again. After cancel() the flag suppresses this, since that close was
            // requested here.
            if (!mCancelled) connectionEnded(R.string.connection_lost);
        }

        /**
         * A failed write is only logged; nothing is posted to the handler.
         */
        void write(int out) {
            try {
                OutputStream os = mSocket.getOutputStream();
                os.write(out);
                os.flush();
            } catch (IOException e) {
                Log.e(TAG, "write failed", e);
            }
        }

        void cancel() {
            // The flag is set before the close, because the close makes the blocked read() return
            // and run() checks the flag right after.
            mCancelled = true;
            close(mSocket);
        }
    }
}
