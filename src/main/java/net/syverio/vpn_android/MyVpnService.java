/*
 * Runs one VPN tunnel connection at a time on a background AsyncTask and reports it to a UI
 * Context bound through VpnBinder. A client binds, calls setContext with a Context that implements
 * VpnEventListener, then connect; the ConnectTask builds a TunnelClient that uses this service as
 * VPN builder provider and socket protector, and retries connecting in a loop. Worker-thread
 * events become ProgressMessage objects passed through publishProgress and handled on the main
 * thread, which calls the listener, updates the dialog and shows toasts. While no network is up
 * the loop waits on networkLock until NetworkChangeReceiver or a disconnect wakes it.
 */
package net.syverio.vpn_android;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.VpnService;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcel;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class MyVpnService extends VpnService implements Handler.Callback, VpnBuilderProvider, SocketProtector {
    /**
     * Hex SHA-1 of the installed package file, filled by the first runConnection; if hashing
     * throws it stays empty, so the next connection tries again.
     */
    public static String apkHash = "";
    /**
     * Running traffic totals shared by every ConnectTask of the process; tunnel callbacks add to
     * them, ticks push them to the listener, and only onDestroy resets them.
     */
    private static long downloadBytes = 0;
    private static long uploadBytes = 0;
    /**
     * Handed out by onBind on every bind; its methods read and replace this service's connectTask
     * and userContext.
     */
    public IBinder binder = new VpnBinder();
    NotificationCompat.Builder notificationBuilder;
    /**
     * Created once in onCreate with this service as callback, so posted messages reach
     * handleMessage; onResult also uses it to move work onto the main thread.
     */
    private Handler handler;

    private NetworkChangeReceiver networkReceiver;

    private ConnectTask connectTask;
    private Context userContext;
    /**
     * Guards only userContext, so getContext and setContext do not contend with the binder's
     * synchronized connect and disconnect.
     */
    private Object contextLock = new Object();

    /**
     * Monitor the connection loop waits on while offline; NetworkChangeReceiver and
     * disconnectInternal call notifyAll on it.
     */
    final Object networkLock = new Object();

    /**
     * When true, handleMessage shows string messages with LENGTH_LONG instead of LENGTH_SHORT;
     * resource-id messages are always short.
     */
    public volatile boolean longToast = false;

    /**
     * Sends the state only inside this process through LocalBroadcastManager; receivers read it
     * from the CONNECTION_STATE extra.
     */
    private void broadcastConnectionState(String connectionState) {
        android.support.v4.content.LocalBroadcastManager localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        Intent i = new Intent("net.syverio.vpn_android.connectionstate");
        i.putExtra("CONNECTION_STATE", connectionState);
        localBroadcastManager.sendBroadcast(i);
    }

    private void registerNetworkReceiver() {
        // Dropping the old receiver first keeps repeated onStartCommand calls from leaving several
        // receivers registered.
        unregisterNetworkReceiver();
        networkReceiver = new NetworkChangeReceiver();
        registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * networkReceiver is never cleared, so a later call unregisters a receiver that is already
     * removed; the IllegalArgumentException this throws is swallowed.
     */
    private void unregisterNetworkReceiver() {
        try {
            if (networkReceiver != null) {
                unregisterReceiver(networkReceiver);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Gives TunnelClient, through VpnBuilderProvider, a new VpnService.Builder tied to this
     * service on each call.
     */
    @Override
    public Builder createBuilder() {
        return new Builder();
    }

    /**
     * Each call rebuilds the notification from resId and posts it under the fixed id 48998, so it
     * replaces the previous status text instead of adding another notification; tapping it brings
     * MainActivity to the front without stacking a second copy.
     */
    protected void showForegroundNotification(int resId) {

        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pi = PendingIntent.getActivity(this, 0, intent, 0);
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        String channel_id = "net.syverio.vpn_android";

        // From Android O a notification must name a channel; creating a channel whose id already
        // exists is allowed, so repeating this on every call does not fail.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(channel_id, getText(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);

            mChannel.canShowBadge();
            mChannel.setShowBadge(true);

            mNotificationManager.createNotificationChannel(mChannel);
        }
        notificationBuilder = new NotificationCompat.Builder(this, channel_id);

        notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));
        notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
        notificationBuilder.setTicker(getString(resId));
        notificationBuilder.setWhen(System.currentTimeMillis());
        notificationBuilder.setContentTitle(getString(R.string.app_name));
        notificationBuilder.setContentText(getString(resId));
        notificationBuilder.setContentIntent(pi).setAutoCancel(true);
        notificationBuilder.build();

        startForeground(48998, notificationBuilder.build());
    }

    /**
     * Reads the whole package file into memory in 64 KiB chunks, then hashes it with SHA-1 and
     * returns 40 uppercase hex digits, two for each of the 20 digest bytes. The read loop ends
     * when read returns -1 at end of file.
     */
    final String computeApkHash() throws IOException, NoSuchAlgorithmException {
        File f = new File(getApplicationContext().getPackageCodePath());
        FileInputStream inBytes = new FileInputStream(f);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buff = new byte[0x10000];
        int len;
        while ((len = inBytes.read(buff)) > 0)
            out.write(buff, 0, len);
        inBytes.close();
        out.close();
        byte[] bytes = out.toByteArray();
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        md.update(bytes, 0, bytes.length);
        bytes = md.digest();
        StringBuilder hashString = new StringBuilder();
        // %02X keeps leading zeros and prints a Byte by its unsigned value, so 10 becomes 0A and
        // -1 becomes FF.
        for (byte b : bytes) {
            hashString.append(String.format("%02X", b));
        }
        return hashString.toString();
    }

    /**
     * False both when there is no active network and when one exists but is not yet connected.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        @SuppressWarnings("deprecation") NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * A message with no obj is treated as a string resource id in what; otherwise obj must be a
     * String. Returning true marks every message handled, a null one included.
     */
    @Override
    public boolean handleMessage(Message msg) {
        if (msg != null) {
            if (msg.obj == null) {
                Toast.makeText(this, msg.what, Toast.LENGTH_SHORT).show();
            } else if (longToast) {
                Toast.makeText(this, (String) msg.obj, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, (String) msg.obj, Toast.LENGTH_SHORT).show();
            }
        }
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The null check keeps a repeated onCreate from replacing the handler.
        if (handler == null) handler = new Handler(this);
        // Done in onCreate, so the SecureClient is in place before any binder connect can start a
        // tunnel.
        TunnelClient.setSecureClient(new SecureClient(), true);
    }

    /**
     * disconnect already notifies the listener through onClose; the second onClose here runs after
     * the task is gone, and any exception, such as a missing or non-listener context, is ignored.
     * Counters are then zeroed, the receiver dropped and the notification removed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        ((VpnBinder) binder).disconnect();
        try {
            ((VpnEventListener) ((VpnBinder) binder).getContext()).onClose();
        } catch (Exception ignore) {
        }
        uploadBytes = 0;
        downloadBytes = 0;
        unregisterNetworkReceiver();
        stopForeground(true);
    }


    /**
     * Called when the system revokes VPN permission, or from VpnBinder.onTransact; the tunnel is
     * torn down but the service keeps running.
     */
    @Override
    public void onRevoke() {
        super.onRevoke();
        ((VpnBinder) binder).disconnect();

    }

    /**
     * START_STICKY asks the system to restart the service after it is killed; every start
     * re-registers the network receiver.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        registerNetworkReceiver();
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);

    }

    /**
     * One event passed from the worker or timer threads to handleStatus. Empty strings mean
     * nothing to show; connected, stopped and tick each select a listener callback, and tick comes
     * only from the stats timer.
     */
    public static class ProgressMessage {
        String toastMessage = "";
        String statusMessage = "";
        boolean connected = false;
        boolean stopped = false;
        boolean tick = false;
    }

    public class VpnBinder extends Binder {
        /**
         * Stops a connection from any thread. Setting finished, clearing running and retriesLeft,
         * and terminating the tunnel make runConnection's loop condition false; the
         * NullPointerException catch covers a task whose tunnel is not built yet.
         */
        private synchronized void disconnectInternal(boolean stopSelf) {
            try {
                broadcastConnectionState("net.syverio.vpn_android.connectionstatedisconnected");
                if (connectTask != null) {
                    connectTask.finished = true;
                    connectTask.running = false;
                    connectTask.retriesLeft = 0;
                    try {
                        connectTask.tunnel.terminated = true;
                        connectTask.tunnel.stopping = true;
                        connectTask.tunnel.disconnect();
                    } catch (NullPointerException ignore) {
                    }
                    // cancel(true) interrupts the worker, so a pending wait or sleep in
                    // runConnection throws InterruptedException, and AsyncTask then calls
                    // onCancelled, which runs onDisconnected, instead of onPostExecute.
                    connectTask.cancel(true);
                }
            } finally {
                // Cleared in finally so even a failed teardown lets the next connect build a fresh
                // task.
                connectTask = null;
                try {
                    ((VpnEventListener) ((VpnBinder) binder).getContext()).onClose();
                } catch (Exception ignore) {
                }
                // Wakes any worker still blocked on networkLock in runConnection.
                synchronized (networkLock) {
                    networkLock.notifyAll();
                }
            }
        }

        /**
         * Null until a client calls setContext; every listener call, dialog and toast of
         * ConnectTask goes through it.
         */
        public Context getContext() {
            synchronized (contextLock) {
                return userContext;
            }
        }

        public void setContext(Context context) {
            synchronized (contextLock) {
                userContext = context;
            }
        }

        /**
         * Starts a new ConnectTask with the given profiles and returns true, or returns false
         * while the current task is still running, as for a second call during a connection
         * attempt. A FINISHED task is replaced because an AsyncTask can execute only once;
         * runConnection uses only the first profile.
         */
        public synchronized boolean connect(ServerProfile... serverProfiles) {
            boolean success = false;
            if (connectTask != null && connectTask.getStatus() == AsyncTask.Status.FINISHED) {
                connectTask = null;
            }
            if (connectTask == null) connectTask = new ConnectTask();
            if (connectTask.getStatus() == AsyncTask.Status.PENDING) {
                // THREAD_POOL_EXECUTOR keeps the long-running loop from holding up other
                // AsyncTasks on the default serial executor.
                connectTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, serverProfiles);
                broadcastConnectionState("net.syverio.vpn_android.connectionstateconnecting");
                success = true;
            }
            return success;
        }

        public long getDownloadBytes() {
            return downloadBytes;
        }

        public long getUploadBytes() {
            return uploadBytes;
        }

        /**
         * True for any task not yet FINISHED, including one whose tunnel is already up.
         */
        public boolean isConnecting() {
            return connectTask != null && connectTask.getStatus() != AsyncTask.Status.FINISHED;
        }

        public void disconnect() {
            this.disconnectInternal(true);
        }

        public void stopVpn() {
            this.disconnect();
            stopSelf();
        }

        /**
         * False without a task; otherwise true only between onConnected and the next point that
         * sets finished.
         */
        public boolean isConnected() {
            return (connectTask == null ? false : connectTask.isTunnelAlive());
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // IBinder.LAST_CALL_TRANSACTION is handled as a revoke instead of going to Binder.
            if (code == IBinder.LAST_CALL_TRANSACTION) {
                onRevoke();
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }
    }

    /**
     * Owns one connection attempt: runConnection runs on the worker thread, while the AsyncTask
     * hooks and handleStatus run on the main thread. The binder also changes its running,
     * retriesLeft and finished flags from outside.
     */
    private class ConnectTask extends AsyncTask implements TrafficListener, ConnectionListener, ResultListener {
        boolean running = true;
        /**
         * Each failed tunnel.connect uses one retry and each loop pass sleeps retryDelayMs, so 100
         * failures that return at once take about 100 seconds before the loop gives up.
         */
        int retriesLeft = 100;
        final int retryDelayMs = 1000;
        /**
         * Built in onPreExecute from the bound context and dismissed by whichever of onConnected,
         * onDisconnected, the Cancel button or the end of runConnection comes first.
         */
        ProgressDialog progressDialog;
        /**
         * Starts true; onConnected clears it, and onDisconnected or the end of the loop sets it
         * again. The tunnel is alive while it is false.
         */
        volatile boolean finished = true;
        TunnelClient tunnel;
        /**
         * Set by either byte callback and cleared by the next tick, so the listener hears totals
         * only after traffic has changed.
         */
        volatile boolean statsPending = false;
        Object statsLock = new Object();
        /**
         * Scheduled in both onPreExecute and onConnected; scheduling the same TimerTask twice, or
         * after onDisconnected cancels the timer, throws IllegalStateException, which both sites
         * catch.
         */
        Timer statsTimer = new Timer();
        /**
         * Every 1500 ms publishes a tick; handleStatus forwards totals only if statsPending is
         * set.
         */
        TimerTask statsTask = new TimerTask() {
            @Override
            public void run() {
                ProgressMessage msg = new ProgressMessage();
                msg.tick = true;
                publishProgress(new ProgressMessage[]{msg});
            }
        };

        /**
         * Stays false for the first pass, which uses the tunnel built before the loop; from then
         * on each pass builds a fresh TunnelClient.
         */
        boolean needsReconnect = false;

        /**
         * Worker-thread body: waits for a network, rebuilds the tunnel after the first pass,
         * honours the use-wifi setting, connects with profiles[0], then sleeps one second, until
         * running is false, retries run out or the tunnel is terminated. Its fixed return value is
         * meant for onPostExecute, but the cancel(true) at the end makes AsyncTask call
         * onCancelled instead.
         */
        protected String runConnection(ServerProfile... profiles) {
            if (apkHash.equals("")) {
                try {
                    apkHash = MyVpnService.this.computeApkHash();
                } catch (Exception ignore) {
                }
            }
            String result = "string";
            try {
                VpnBuilderProvider builderProvider = MyVpnService.this;
                SocketProtector socketProtector = MyVpnService.this;
                tunnel = new TunnelClient();
                tunnel.setBuilderProvider(builderProvider);
                tunnel.setProtector(socketProtector);
                tunnel.setStatusCallback(this);
                tunnel.setProgressCallback(this);
                tunnel.setMessageCallback(this);
                while (running && retriesLeft > 0 && !tunnel.terminated) {

                    if (!isNetworkAvailable()) {
                        // Shows the waiting status before blocking, so the notification explains
                        // the pause.
                        showForegroundNotification(R.string.waiting_network);
                        synchronized (networkLock) {
                            // Blocks until NetworkChangeReceiver sees a connected network or
                            // disconnectInternal notifies. Availability is checked again under the
                            // lock, so a network that came before the wait is not missed, but not
                            // after waking.
                            if (!isNetworkAvailable()) networkLock.wait();
                        }
                    }

                    // A TunnelClient is not reused after an attempt; the new one gets the same
                    // provider, protector and callbacks as the first.
                    if (needsReconnect) {
                        tunnel = new TunnelClient();
                        tunnel.setBuilderProvider(builderProvider);
                        tunnel.setProtector(socketProtector);
                        tunnel.setStatusCallback(this);
                        tunnel.setProgressCallback(this);
                        tunnel.setMessageCallback(this);
                        showForegroundNotification(R.string.reconnecting);
                    }

                    NetworkInfo ni = ((ConnectivityManager) MyVpnService.this.getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                    // Wi-Fi is allowed unless profiles[0].json has use-wifi set to exactly the
                    // string false; a missing key yields an empty string and bad JSON keeps the
                    // default, both meaning allowed.
                    boolean wifi = true;
                    try {
                        JSONObject cfgObj = new JSONObject(profiles[0].json);
                        String optWifi = cfgObj.optString("use-wifi");
                        if (optWifi.equals("false")) {
                            wifi = false;
                        } else {
                            wifi = true;
                        }
                    } catch (Exception ignore) {
                    }

                    // With Wi-Fi connected and Wi-Fi barred by the profile, the loop is stopped
                    // for good rather than retried, and the user gets the _connect_sgm message.
                    if (ni.isConnected() && !wifi) {
                        retriesLeft = 0;
                        tunnel.terminated = true;
                        running = false;
                        onResult(getString(R.string._connect_sgm), true);
                    } else {
                        try {
                            tunnel.connect(profiles[0]);
                        } catch (Exception e) {
                            // SocketTimeoutException is not a SocketException, so at most one of
                            // these two messages is sent; other exceptions only cost a retry.
                            if (e instanceof SocketTimeoutException) {
                                onResult("Connection Timeout", true);
                            }

                            if (e instanceof SocketException) {
                                onResult("Connection Failed", true);
                            }
                            e.printStackTrace(new PrintStream(System.out));
                            // When this was the last retry, streams are closed and the exception
                            // rethrown to the outer catch, ending the loop.
                            retriesLeft--;
                            if (retriesLeft <= 0) {
                                running = false;
                                tunnel.closeStreams();
                                finished = true;
                                throw e;
                            }
                        }
                    }
                    // Only a loop that will run again marks the tunnel for rebuilding.
                    if (running && retriesLeft > 0 && !tunnel.terminated) {
                        needsReconnect = true;
                    }
                    // Paces retries; an interrupt from cancel(true) during this sleep ends the
                    // loop through the outer catch.
                    Thread.sleep(retryDelayMs);
                }

            } catch (Exception e) {
                // Catches the rethrown last failure and an InterruptedException from the wait or
                // sleep; either way the loop is over.
                e.printStackTrace(new PrintStream(System.out));
            } finally {
                // Runs however the loop ended: marks the tunnel dead and publishes stopped, which
                // handleStatus turns into the listener's onClose.
                finished = true;
                try {
                    ProgressMessage msg = new ProgressMessage();
                    msg.stopped = true;
                    publishProgress(new ProgressMessage[]{msg});
                } catch (Exception ignore) {
                }

            }
            try {
                progressDialog.dismiss();
            } catch (Exception ignore) {
            }
            // Cancelling its own task makes AsyncTask call onCancelled, and so onDisconnected,
            // instead of onPostExecute, even after a normal end.
            cancel(true);
            return result;
        }

        /**
         * TunnelClient's status callback for a started tunnel; it marks this task connected.
         */
        @Override
        public void onStart() {
            this.onConnected();
        }

        /**
         * Called with the bytes sent since the previous call; adds them to the shared total and
         * flags a stats update.
         */
        @Override
        public void onBytesSent(long bytesSentInterval) {
            uploadBytes += bytesSentInterval;
            synchronized (statsLock) {
                statsPending = true;
            }
        }

        /**
         * Ends an uncancelled run: dismisses the dialog if shown and tells the listener the
         * connection closed.
         */
        protected void finishConnect(String s) {
            super.onPostExecute(s);
            if (progressDialog.isShowing()) progressDialog.dismiss();
            try {
                ((VpnEventListener) ((VpnBinder) binder).getContext()).onClose();
            } catch (Exception ignore) {
            }
        }

        /**
         * May be called from any thread; posting to handler runs publishProgress on the main
         * thread. The text always becomes the dialog's status line and is also toasted when
         * doToast is true.
         */
        @Override
        public void onResult(final String s, final boolean doToast) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        ProgressMessage msg = new ProgressMessage();
                        msg.statusMessage = s;
                        if (doToast) {
                            msg.toastMessage = s;
                        }
                        publishProgress(new ProgressMessage[]{msg});
                    } catch (Exception ignore) {
                    }

                }
            });
        }

        /**
         * Runs on the main thread for each published message and acts on every flag set in
         * values[0]; the bound context must implement VpnEventListener. Example: a tick with
         * statsPending true clears the flag and reports both totals, while a tick without new
         * traffic does nothing.
         */
        protected synchronized void handleStatus(ProgressMessage... values) {
            super.onProgressUpdate(values);
            if (values[0].tick && statsPending) {
                synchronized (statsLock) {
                    statsPending = false;
                }
                ((VpnEventListener) ((VpnBinder) binder).getContext()).onDownloaded(downloadBytes);
                ((VpnEventListener) ((VpnBinder) binder).getContext()).onUploaded(uploadBytes);
            }
            if (values[0].connected) {
                ((VpnEventListener) ((VpnBinder) binder).getContext()).onOpen();
            }
            if (values[0].stopped) {
                ((VpnEventListener) ((VpnBinder) binder).getContext()).onClose();
            }
            if (!values[0].statusMessage.equals("")) {
                progressDialog.setMessage(values[0].statusMessage);
            }
            String toastMessage = values[0].toastMessage;
            if (!toastMessage.equals("")) {
                Toast.makeText(((VpnBinder) binder).getContext(), toastMessage, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onStop() {

        }

        @Override
        public void onBytesReceived(long bytesReceivedInterval) {
            downloadBytes += bytesReceivedInterval;
            synchronized (statsLock) {
                statsPending = true;
            }
        }

        @Override
        public void onFailure() {

        }

        boolean isTunnelAlive() {
            // True from onConnected until onDisconnected or the end of the loop.
            return !finished;
        }

        /**
         * The cast holds because connect passes its ServerProfile varargs array straight to
         * executeOnExecutor.
         */
        @Override
        protected Object doInBackground(Object[] args) {
            return runConnection((ServerProfile[]) args);
        }


        /**
         * Marks the tunnel alive, then dismisses the dialog, makes sure the stats timer runs,
         * reports onOpen through a connected message, toasts, broadcasts the connected state and
         * updates the notification.
         */
        void onConnected() {
            finished = false;
            try {
                progressDialog.dismiss();
            } catch (Exception ignore) {
            }
            try {
                // onPreExecute has already scheduled statsTask, so this call throws
                // IllegalStateException, which is caught.
                statsTimer.schedule(statsTask, 0, 1500);
            } catch (IllegalStateException ignore) {
            }
            ProgressMessage msg = new ProgressMessage();
            msg.connected = true;
            publishProgress(new ProgressMessage[]{msg});
            onResult("Orbit Vpn has connected", true);
            broadcastConnectionState("net.syverio.vpn_android.connectionstateconnected");
            showForegroundNotification(R.string.connected);
        }

        /**
         * Marks the tunnel dead, stops stats for good since a cancelled Timer cannot be
         * rescheduled, stops the tunnel if built, and tells the user, local receivers and the
         * notification.
         */
        void onDisconnected() {
            finished = true;
            statsTimer.cancel();
            if (tunnel != null) {
                tunnel.stopping = true;
                tunnel.disconnect();
            }
            if (progressDialog.isShowing()) progressDialog.dismiss();
            Toast.makeText(((VpnBinder) binder).getContext(), "Orbit Vpn has disconnected", Toast.LENGTH_SHORT).show();
            broadcastConnectionState("net.syverio.vpn_android.connectionstatedisconnected");
            showForegroundNotification(R.string.disconnected);
        }

        /**
         * Reached after cancel(true), whether from disconnectInternal or the end of runConnection.
         */
        @Override
        protected void onCancelled() {
            onDisconnected();
        }

        @Override
        protected void onPostExecute(Object o) {
            this.finishConnect((String) o);
        }


        /**
         * Runs on the main thread before the worker starts; the context must already be set
         * through setContext because the dialog is built from it. Its Cancel button stops the
         * connection through disconnectInternal.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(((VpnBinder) binder).getContext());
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    ((VpnBinder) binder).disconnectInternal(true);
                    if (progressDialog.isShowing()) progressDialog.dismiss();
                }
            });
            progressDialog.setMessage("Connecting...");
            progressDialog.show();
            try {
                statsTimer.schedule(statsTask, 0, 1500);
            } catch (IllegalStateException ignore) {
            }
        }


        /**
         * values is the ProgressMessage array each publishProgress call builds.
         */
        @Override
        protected void onProgressUpdate(Object[] values) {
            handleStatus((ProgressMessage[]) values);
        }


    }

    /**
     * Registered by registerNetworkReceiver for CONNECTIVITY_ACTION only; a broadcast without a
     * connected active network is ignored, and an exception while checking is only logged.
     */
    public class NetworkChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {

            switch (intent.getAction()) {
                case ConnectivityManager.CONNECTIVITY_ACTION:
                    try {
                        ConnectivityManager conMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                        NetworkInfo activeNetwork = conMan.getActiveNetworkInfo();

                        // Wake the connection loop that is waiting for a network
                        if (activeNetwork != null && activeNetwork.getState() == NetworkInfo.State.CONNECTED) {
                            synchronized (networkLock) {
                                networkLock.notifyAll();
                                Log.d("NETWORK OBJECT", "NOTIFY ALL");
                            }
                        }
                    } catch (Exception e) {
                        Log.d("ERROR", "NETWORK_OBJECT", e);
                    }
                    break;
            }
        }
    }


}
