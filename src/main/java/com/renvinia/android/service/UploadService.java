/*
 * Runs a one-shot socket server on a background thread that receives a single file and reports
 * progress to a caller's Handler. Binding starts the thread on the port from the intent's "port"
 * extra. The thread then waits for a client and sends a greeting. It reads a text line whose
 * second and third space-separated tokens are a byte count and an MD5 hex string, saves that many
 * bytes to a temp file, replies "ok", and checks the MD5. cancel() and onDestroy() clear a flag
 * that ends the wait for a client.
 */
package com.renvinia.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.renvinia.android.AppConstants;
import com.renvinia.android.CLZApplication;
import com.renvinia.android.util.FilePathHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class UploadService extends Service {
    private static final String LOG = UploadService.class.getCanonicalName();
    /**
     * These codes go to mCallingActivityHandler as the message what value, in the order the steps
     * happen; FAIL can follow any of the first three, and DOWNLOAD_OK comes only after the MD5
     * check passes.
     */
    public static final int UPLOAD_SERVER_LISTENING = 1;
    public static final int UPLOAD_SERVER_CONNECTED = 2;
    public static final int UPLOAD_SERVER_DOWNLOADING = 3;
    public static final int UPLOAD_SERVER_DOWNLOAD_OK = 4;
    public static final int UPLOAD_SERVER_FAIL = 5;

    /**
     * Set from the bind intent before the thread starts; with no extras it stays 0, and
     * ServerSocket(0) then picks any free port.
     */
    private int mPort = 0;

    private final class UploadServerThread extends Thread {
        /**
         * Volatile because cancel() and onDestroy() write it on the main thread while the server
         * thread reads it; it is checked only while waiting for a client, so a transfer already
         * under way runs to its end.
         */
        public volatile boolean shouldBeRunning = true;

        public UploadServerThread() {
            super();
        }

        /**
         * Reports failure only when a Handler has been set; with none the thread just ends
         * silently.
         */
        private void notifyFail() {
            if (mCallingActivityHandler != null) {
                mCallingActivityHandler.sendEmptyMessage(UploadService.UPLOAD_SERVER_FAIL);
            }
        }

        public void run() {
            Log.i(LOG, "Starting upload server");
            ServerSocket serverSocket = null;
            Socket mSocket = null;
            try {
                serverSocket = new ServerSocket(mPort);
                // The 100 ms accept timeout makes accept throw regularly, so the loop below sees
                // shouldBeRunning change; without it a cancelled server would block until some
                // client connected.
                serverSocket.setSoTimeout(100);
                Log.i(LOG, "Got server socket on port " + mPort + ", listening for clients");
                if (mCallingActivityHandler != null) {
                    mCallingActivityHandler.sendEmptyMessage(UploadService.UPLOAD_SERVER_LISTENING);
                }

                boolean connected = false;
                while (!connected) {
                    try {
                        mSocket = serverSocket.accept();
                        Log.i(LOG, "Client connected");
                        connected = true;
                        if (mCallingActivityHandler != null) {
                            mCallingActivityHandler.sendEmptyMessage(UploadService.UPLOAD_SERVER_CONNECTED);
                        }
                    } catch (IOException e) {
                        // Timeouts and any other accept error are swallowed and the wait retried
                        // while the server should still run; once the flag is cleared the loop
                        // exits with no socket.
                        if (!shouldBeRunning) {
                            mSocket = null;
                            break;
                        }
                    }
                }

                // Reached after cancellation during the wait, or when the flag was cleared just
                // after a client connected, in which case that socket is closed as well.
                if (!shouldBeRunning) {
                    Log.i(LOG, "Stop thread");
                    try {
                        if (mSocket != null) {
                            mSocket.close();
                        }
                        serverSocket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    return;
                }

                OutputStream out = mSocket.getOutputStream();

                // first message should always be Welcome
                String msg = "Welcome";
                byte[] buffer = msg.getBytes();
                out.write(buffer, 0, buffer.length);
                out.flush();

                if (mCallingActivityHandler != null) {
                    mCallingActivityHandler.sendEmptyMessage(UploadService.UPLOAD_SERVER_DOWNLOADING);
                }

                Log.i(LOG, "Welcome message sent");

                InputStream in = mSocket.getInputStream();

                // Read the metadata line
                boolean windowsClient = false;
                // The metadata is read one raw byte at a time straight from the socket stream, so
                // no file bytes are pulled into a buffer before the BufferedInputStream below
                // takes over.
                StringBuilder sb = new StringBuilder();
                byte[] b = new byte[1];
                char c;
                do {
                    int r = in.read();
                    if (r == -1) {
                        throw new IOException("Connection closed before metadata");
                    }
                    b[0] = (byte) r;
                    // Each byte is decoded on its own, which is enough for spotting the ASCII line
                    // endings; a multi-byte character would not come through as itself.
                    c = new String(b, "UTF8").charAt(0);
                    sb.append(c);

                    // The loop stops at the first '\r' or '\n'; after a '\r' the next byte is
                    // consumed as the '\n' so it does not land at the start of the file data.
                    if (c == '\r') {
                        windowsClient = true;
                        Log.i(LOG, "Windows client found");
                    }
                } while (!(c == '\n' || c == '\r'));
                if (windowsClient) {
                    in.read(); // read \n
                }
                String metaData = sb.toString();
                // Both line-end characters are stripped before splitting, so a line such as "A
                // 2048 H" gives the count 2048 from token 1 and the hash H from token 2; token 0
                // is not used.
                metaData = metaData.replaceAll("\n", "").replaceAll("\r", "");
                Log.d(LOG, "Metadata: " + metaData);
                // A missing or non-numeric count ends in the NumberFormatException or
                // ArrayIndexOutOfBoundsException catch and a FAIL message.
                int numBytesToReadFromFile = Integer.parseInt(metaData.split(" ")[1]);

                // The temp directory is emptied and recreated before each transfer, so any earlier
                // received file is gone; the file name is joined by plain concatenation.
                mFilePathHelper.cleanTempPath();
                new File(mFilePathHelper.getTempPath()).mkdirs();

                File tmpZipFile = new File(mFilePathHelper.getTempPath()
                        + mAppConstants.getImportZipFileName());
                // The buffering wrapper is added only now, after the metadata, for the bulk copy.
                BufferedInputStream bin = new BufferedInputStream(in);
                FileOutputStream fileOut = new FileOutputStream(tmpZipFile);

                int total = 0;
                byte[] buff = new byte[8192];

                try {
                    while (total < numBytesToReadFromFile) {
                        // Each read asks for at most the bytes still owed. With 20000 expected,
                        // the reads are 8192, 8192, then 3616, so bytes sent after the file never
                        // reach it. If the stream ends early, the loop stops short and only the
                        // MD5 comparison catches it.
                        int read = bin.read(buff, 0, Math.min(buff.length, numBytesToReadFromFile - total));
                        if (read == -1)
                            break;
                        total += read;
                        fileOut.write(buff, 0, read);
                    }
                } finally {
                    fileOut.close();
                }
                // Consumes one more byte after the file data when the metadata line ended in '\r'.
                if (windowsClient) {
                    bin.read(); // read \n again
                }

                // "ok" is sent as soon as the counted bytes are in, before the hash is checked, so
                // it confirms receipt, not integrity; both sockets are closed before hashing
                // starts.
                msg = "ok";
                buffer = msg.getBytes();
                out.write(buffer, 0, buffer.length);
                out.flush();
                out.close();

                Log.i(LOG, "Download done");

                serverSocket.close();
                mSocket.close();

                // now check the md5 of the file we got to verify
                byte[] dataBytes = new byte[4096];

                String expectedMd5 = metaData.split(" ")[2];
                String calculatedMd5 = null;

                InputStream is = new FileInputStream(tmpZipFile);

                MessageDigest md = MessageDigest.getInstance("MD5");

                int nread = 0;
                try {
                    while ((nread = is.read(dataBytes)) > 0) {
                        md.update(dataBytes, 0, nread);
                    }
                } finally {
                    is.close();
                }
                byte[] mdbytes = md.digest();

                // BigInteger drops leading zero bytes, so the 032 width pads back to 32 hex
                // digits, e.g. a digest starting 0x0A prints as "0A…" and then "0a…"; equals is
                // case-sensitive, so the sent hash matches only in lowercase.
                calculatedMd5 = String.format("%1$032X", new BigInteger(1, mdbytes));
                calculatedMd5 = calculatedMd5.toLowerCase();

                // if they match we are good
                if (expectedMd5.equals(calculatedMd5)) {
                    Log.i(LOG, "md5 match: " + calculatedMd5);
                } else {
                    Log.i(LOG, "md5 mismatch dl:" + expectedMd5 + " computed:" + calculatedMd5);
                    if (mCallingActivityHandler != null) {
                        mCallingActivityHandler.sendEmptyMessage(UploadService.UPLOAD_SERVER_FAIL);
                    }
                    // On mismatch only FAIL is sent; the received file stays in the temp
                    // directory.
                    return;
                }

                // tell the caller where the downloaded file is
                if (mCallingActivityHandler != null) {
                    Message m = Message.obtain();
                    m.what = UploadService.UPLOAD_SERVER_DOWNLOAD_OK;
                    // The absolute path travels in the message's data Bundle under the key
                    // "filepath".
                    m.getData().putString("filepath", tmpZipFile.getAbsolutePath());
                    mCallingActivityHandler.sendMessage(m);
                }
            } catch (NoSuchAlgorithmException e1) {
                e1.printStackTrace();
                notifyFail();
            } catch (SocketException e) {
                e.printStackTrace();
                notifyFail();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                notifyFail();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                notifyFail();
            } catch (IOException e) {
                e.printStackTrace();
                notifyFail();
            } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                e.printStackTrace();
                notifyFail();
            } finally {
                // Runs on every exit path; sockets already closed above get closed again, which
                // java.net sockets treat as having no effect.
                try {
                    if (mSocket != null) {
                        mSocket.close();
                    }
                    if (serverSocket != null) {
                        serverSocket.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private final IBinder mBinder = new UploadServiceBinder();
    private UploadServerThread mUploadServerThread;
    private AppConstants mAppConstants;
    private FilePathHelper mFilePathHelper;
    private boolean mIsRunning = false;
    private Handler mCallingActivityHandler;

    @Override
    public IBinder onBind(Intent intent) {
       // Only the first bind creates and starts the server thread; later binds get the same binder
       // with the thread and port unchanged.
       if (mUploadServerThread == null) {
           Bundle extras = intent.getExtras();
           if (extras != null) {
               mPort = extras.getInt("port");
           }
           mUploadServerThread = new UploadServerThread();
           mUploadServerThread.start();
       }

       return mBinder;
    }

    /**
     * Lets a local client reach this service instance, e.g. to set the Handler or call cancel().
     */
    public class UploadServiceBinder extends Binder {
      public UploadService getService() {
        return UploadService.this;
      }
    }

    @Override
    public void onCreate() {
        // The helpers are fetched here because the system runs onCreate before onBind, so they are
        // in place when the thread starts.
        mFilePathHelper = CLZApplication.Companion.getInstance().getFilePathHelper();
        mAppConstants = CLZApplication.Companion.getInstance().getAppConstants();
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mUploadServerThread != null) {
            // Stops only the wait for a client; see shouldBeRunning.
            mUploadServerThread.shouldBeRunning = false;
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        super.onUnbind(intent);
        // Returning false means onRebind is not called on later binds.
        return false;
    }

    public boolean isRunning() {
        return mIsRunning;
    }

    public void setCallingActivityHandler(Handler handler) {
        // Replaces the Handler the thread reports to; while it is null, no status messages are
        // sent.
        mCallingActivityHandler = handler;
    }

    public void cancel() {
        if (mUploadServerThread != null) {
            mUploadServerThread.shouldBeRunning = false;
        }
    }
}
