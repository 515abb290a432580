/*
 * Runs one RFCOMM client link per instance. startClient starts a daemon thread that creates the
 * socket, connects, publishes the output stream and then turns every read chunk into a local
 * broadcast, while write sends from the caller's thread through that published stream. Disconnect
 * and the thread share mClosed and mSocket under the instance lock: a Disconnect before the socket
 * is stored makes the thread give up, and one after it closes the socket, which ends a blocking
 * connect or read with an IOException.
 */
package com.example.david.lamy_v2;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * The link to the robot: an RFCOMM client that writes frames to the device and hands each chunk it
 * reads back to the screens as the local broadcast "incomingMessage", bytes under "theMessage".
 */
public class BluetoothConnectionService
{
    private static final String TAG = "BluetoothConnectionServ";

    /**
     * Used only to reach the LocalBroadcastManager each chunk goes through.
     */
    private final Context mContext;

    /**
     * Set by Disconnect and never cleared, so a closed instance stays closed and a later
     * startClient thread returns at its check.
     */
    private boolean mClosed = false;

    /**
     * Null until the thread has created the socket; written and read under the instance lock.
     */
    BluetoothSocket mSocket;

    /**
     * Volatile because the reading thread sets it and write reads it from other threads; it stays
     * null until connect has returned.
     */
    volatile OutputStream mOutStream;

    public BluetoothConnectionService(Context context)
    {
        mContext = context;
    }

    /**
     * Connects off the main thread, then reads from the device until the link closes.
     */
    public void startClient(final BluetoothDevice device, final UUID uuid)
    {
        Log.d(TAG, "startClient: Started.");

        Thread connectedThread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    BluetoothSocket socket = device.createRfcommSocketToServiceRecord(uuid);
                    // Check and store share the lock with Disconnect, so exactly one of them sees
                    // the other's change first.
                    synchronized (BluetoothConnectionService.this)
                    {
                        if (mClosed)
                        {
                            return;
                        }
                        mSocket = socket;
                    }
                    // Runs outside the lock, so Disconnect can close the socket meanwhile; connect
                    // then throws and the catch ends the thread.
                    socket.connect();
                    Log.d(TAG, "run: Connected.");

                    InputStream inStream = socket.getInputStream();
                    mOutStream = socket.getOutputStream();

                    // A read returns up to 1024 bytes, so one device message may come split over
                    // several broadcasts or several messages in one, and receivers must reassemble
                    // them.
                    byte[] buffer = new byte[1024];
                    int bytes;
                    while ((bytes = inStream.read(buffer)) != -1)
                    {
                        Intent incomingMessageIntent = new Intent("incomingMessage");
                        // The copy is needed because the next read reuses buffer while the
                        // broadcast may still be pending; reading 3 bytes yields a 3-byte array.
                        incomingMessageIntent.putExtra("theMessage", Arrays.copyOf(buffer, bytes));
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(incomingMessageIntent);
                    }
                }
                catch (IOException e)
                {
                    Log.e(TAG, "run: Link closed. " + e.getMessage());
                }
            }
        });
        // Daemon, so a reader still blocked in read does not keep the process alive.
        connectedThread.setDaemon(true);
        connectedThread.start();
    }

    public void write(byte[] out)
    {
        Log.d(TAG, "write: Writing to outputstream: " + Arrays.toString(out));

        if (mOutStream == null)
        {
            Log.e(TAG, "write: Not connected.");
            return;
        }
        // Failures are only logged, so callers get no signal that a frame was lost.
        try
        {
            mOutStream.write(out);
        }
        catch (IOException e)
        {
            Log.e(TAG, "write: Error writing to output stream. " + e.getMessage());
        }
    }

    /**
     * Closes the socket, which ends the reading thread; a connection still being made is dropped.
     */
    public synchronized void Disconnect()
    {
        // Set before closing, so a thread that has not yet reached its check stops there instead
        // of storing a new socket.
        mClosed = true;
        if (mSocket != null)
        {
            try
            {
                mSocket.close();
            }
            catch (IOException e)
            {
                Log.e(TAG, "Disconnect: Could not close the socket. " + e.getMessage());
            }
        }
    }
}
