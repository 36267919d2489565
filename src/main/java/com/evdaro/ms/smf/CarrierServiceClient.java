package com.evdaro.ms.smf;

import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;
import android.text.TextUtils;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.evdaro.ms.smf.configuration.ConfigurationWork;
import com.evdaro.ms.smf.internal.util.SmfPackageChecker;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Binds to and communicates with the Carrier Service that is running on this device.
 */
public class CarrierServiceClient {

    /**
     * Tag used as the name of the response handler thread
     */
    private final static String TAG = BuildConfig.TAG_PREFIX + CarrierServiceClient.class.getSimpleName();
    
    /**
     * Reference to the single instance of this class
     */
    private static CarrierServiceClient instance = null;
    
    /**
     * Maximum time that an outstanding response can remain open
     */
    private final static int RESPONSE_TIMEOUT_MS = 70000;

    /**
     * CARRIER SERVICE action name that we use to bind the service
     */
    private static final String CARRIER_SERVICE_ACTION = "com.evdaro.ms.smf.services.action.CARRIER_SERVICE";

    /**
     * Message code handled by MainThreadHandler to retry the bind on the main thread.
     */
    private static final int MSG_BIND = 1;
    
    /**
     * Our Application Context
     */
    public final Context context;

    /**
     * Indicates whether a bind to the Carrier Service is in progress
     */
    private volatile boolean bound;

    /**
     * Messenger used to communicate with the Carrier Service
     */
    private Messenger serviceMessenger;

    /**
     * Used to synchronise bind/unbind operations
     */
    private final CarrierConnection connectionLock;

    /**
     * Handler for receipt of reply messages from carrier service
     *
     * This will callback with a Bundle extra associated with the Message.
     *
     * The Bundle extra 'smf_original_request' will be the original request.
     *
     * The Bundle extra 'smf_response_body' will be the response body as a String.
     */
     private final ResponseHandler responseHandler;

     /**
     * Messenger that the service can reply to with any responses. Associated with the
     * ResponseHandler
     */
    private final Messenger replyMessenger;

    /**
     * Holds pending requests, keyed on their UUID
     */
    private final HashMap<String, PendingRequest> pendingRequests;

    /**
     * Number of sendRequest calls currently running, guarded by connectionLock
     */
    private int activeRequests;
    
    /**
     * Used to bind the Carrier Service on the main thread
     */
    private final MainThreadHandler mainHandler;
    
    /**
     * The application context is kept, so the singleton holds no shorter-lived context.
     */
    private CarrierServiceClient(Context context) {
        this.context = context.getApplicationContext();
    	this.connectionLock = new CarrierConnection();
        this.pendingRequests = new HashMap<String, PendingRequest>();
        this.mainHandler = new MainThreadHandler(this);

        // Replies need their own looper. The calling thread blocks in sendRequest, so replies
        // delivered to it could not run until the wait ended.
        HandlerThread handlerThread = new HandlerThread(TAG);
        handlerThread.start();
        this.responseHandler = new ResponseHandler(handlerThread.getLooper(), this);
        this.replyMessenger = new Messenger(responseHandler);
    }

    /**
     * Synchronized so concurrent first calls create one instance. The context of later calls is
     * ignored.
     */
    public static synchronized CarrierServiceClient getInstance(Context context) {
        if (instance == null) {
            instance = new CarrierServiceClient(context.getApplicationContext());
        }
        return instance;
    }
    
    /**
     * @param forceWait if false, we will return true if there is an outstanding connection attempt.
     *                  if true, we will always wait to obtain a known state (regardless of an outstanding bind() operation)
     * @return true if we have a valid Messenger, or no external Carrier Service is needed to handle requests
     */
    private boolean awaitConnection(boolean forceWait) {

        // already have a serviceMessenger?
        if (this.serviceMessenger != null) {
            return true; // we are connected!
        }

        // if we are not forced to wait and we are in the midst of an outstanding connection attempt, return true
        if (!forceWait) {
            // Here bound means a bind is in progress. When not forced, an attempt still running
            // counts as usable.
            synchronized (this.connectionLock) {
                if (this.bound) {
                    return true;
                }
            }
        }

        // either forced to wait, or didn't have a connection attempt in progress
        // either way, we wait for a state change on the connectionLock
        // to ensure that when we return we definitely know for sure the state of affairs
        synchronized (this.connectionLock) {
            if (this.bound) { // repeat boolean check now we have the lock
                try {
                    // Woken by notifyAll in CarrierConnection. An interrupt or timeout just ends
                    // the wait early, and the interrupt is swallowed.
                    this.connectionLock.wait(3000); // never wait more than 3 seconds to ensure a freeze cannot occur
                }
                catch (InterruptedException ignored) {
                }

                // check if we have a connection now
                if (this.serviceMessenger != null) {
                    return true; // we are connected!
                }
            }
        }
        
        // no connection: only usable if there is no external carrier package, or it is this app itself
        String packageName = SmfPackageChecker.getSmfPackageName(this.context);
        // With no carrier package, or when this app is the carrier, no messenger is needed.
        // sendRequest then hands the message to the in-process ServiceHandler.
        if (TextUtils.isEmpty(packageName) 
            || TextUtils.equals(packageName, this.context.getPackageName())) {
            return true;
        }
        
        return false;
    }

    /**
     * Obtains a message suitable for use with this class
     *
     * @return the message
     */
    final Message obtainMessage(int what) {
        // The message comes from the reply handler's pool. Callers fill its data bundle before
        // sendRequest.
        return this.responseHandler.obtainMessage(what);
    }

    /**
     * Sends a control message to CarrierService<br/>
     * The msg Extras Bundle must contain the keys and values required to make a valid Service Control request.
     *
     * @return the response as JSON, or null on failure or timeout
     */
    public final JSONObject sendRequest(Message msg) {

        synchronized (this.connectionLock) {
            this.activeRequests++;
        }

        // Bind the service
        this.bindCarrierService();

        // Worst case before sending: 3 s here, 3 s for the main-thread bind, 3 s in the second
        // check, about 9 s. Waiting for the reply then adds up to 70 s.
        if (!this.awaitConnection(true)) {
            // try again, the first attempt may have timed out
            synchronized (this.mainHandler) {
                // The monitor is held before posting. handleMessage needs the same monitor to call
                // notifyAll, so the wake-up cannot happen before wait starts.
                this.mainHandler.sendEmptyMessage(MSG_BIND);

                try {
                    this.mainHandler.wait(3000);
                }
                catch (InterruptedException ignored) {
                }
            }

            if (!this.awaitConnection(true)) {
                this.unbindCarrierService();
                return null;
            }
        }

        // our holding area for the response
        String uniqueId = UUID.randomUUID().toString();
        PendingRequest inFlight = new PendingRequest();
        // Registered before sending, so a fast reply finds its entry.
        synchronized (this.pendingRequests) {
            this.pendingRequests.put(uniqueId , inFlight);
        }

        // packaging the original request to resubmit later in reply to response
        Bundle originalRequest = msg.getData();
        // The reply handler matches on this id, which the service echoes back inside
        // smf_original_request. This changes the caller's own bundle.
        originalRequest.putString("smf_unique_id", uniqueId);
        originalRequest.putInt("smf_sdk_api_level", BuildConfig.API_LEVEL);
        msg.setData(originalRequest);
        
        try {
            msg.replyTo = this.replyMessenger;
            // A bound service gets the message directly. Otherwise it goes to the in-process
            // handler, and only that path adds the caller's uid.
            if(this.serviceMessenger != null) {
                // send request directly to serviceMessenger if available
                this.serviceMessenger.send(msg);
            }
            else {
            	// best effort to give the request directly to CarrierService for processing
            	ServiceHandler requestHandler = ServiceHandler.get(this.context);
            	if (requestHandler == null) {
                    this.unbindCarrierService();
                    return null;
            	}
            	
            	originalRequest.putInt("smf_uid", Process.myUid());
            	msg.setData(originalRequest);
            	
            	requestHandler.sendMessage(msg);
            }

            // wait for a response, unless it has already arrived
            synchronized (inFlight.lock) {
                // Checked under the same lock the reply handler uses, so a reply arriving before
                // this point is not missed. A reply without smf_response_body leaves this null and
                // counts as a timeout.
                if (inFlight.responseBody == null) {
                    inFlight.lock.wait(RESPONSE_TIMEOUT_MS);
                }
            }

            // if no response then fail
            if(inFlight.responseBody == null) {
                this.unbindCarrierService();
                return null;
            }
            else {
                // Every exit calls unbind once, and the last running request releases the binding.
                // A body that is not valid JSON throws and ends in the catch below.
                JSONObject response = new JSONObject(inFlight.responseBody);
                this.unbindCarrierService();
                return response;
            }
        }
        catch (Exception exception) {
            this.unbindCarrierService();
            // Any failure, including a remote send error, an interrupt or a JSON error, gives
            // null.
            return null;
        }
        finally {
            synchronized (this.pendingRequests) {
                this.pendingRequests.remove(uniqueId);
            }
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        this.unbindCarrierService();
    }

    /**
     * Enqueues the configuration work and binds to the Carrier Service
     *
     * @return true if bind to the Carrier Service was initiated, false otherwise
     */
    private boolean bindCarrierService() {
    	
        // The return value means a new bind was started, not that a connection exists.
        if (this.serviceMessenger != null) {
            return false; // we are bound
        }
        
        // The string matches Context.JOB_SCHEDULER_SERVICE. Without that service, neither
        // configuration work nor a bind happens.
        JobScheduler jobScheduler = (JobScheduler) this.context.getSystemService("jobscheduler");
        if(jobScheduler == null) {
            return false;
        }

        OneTimeWorkRequest loadConfigurationWork = new OneTimeWorkRequest.Builder(ConfigurationWork.class).build();

        // Configuration work is enqueued on each call that gets this far, even when no external
        // carrier package exists.
        WorkManager.getInstance(context).enqueue(loadConfigurationWork);

        String carrierPackage = SmfPackageChecker.getSmfPackageName(context);
        if (TextUtils.isEmpty(carrierPackage) 
            || TextUtils.equals(carrierPackage, context.getPackageName())) {
            return false;
        }

        // start the service if not started already
        synchronized (this.connectionLock) {
            // Set under the lock so only one thread goes on to bindService. The others see bound
            // and return.
            if (this.bound) {
                return false;
            }
            this.bound = true;
        }

        Intent serviceRequestIntent = new Intent(CARRIER_SERVICE_ACTION);
        String appLabel = String.valueOf(this.context.getApplicationInfo().loadLabel(this.context.getPackageManager()));
        String packageName = this.context.getPackageName();
        serviceRequestIntent.putExtra("com.evdaro.ms.smf.services.extra.APP_LABEL", appLabel);
        serviceRequestIntent.putExtra("com.evdaro.ms.smf.services.extra.PACKAGE_NAME", packageName);

        boolean foundExplicitComponent = false;
        PackageManager packageManager = this.context.getPackageManager();
        // Only a service from the carrier package is accepted. The explicit component is needed
        // because bindService rejects implicit intents on current Android.
        List<ResolveInfo> list = packageManager.queryIntentServices(serviceRequestIntent, 0);
        for(ResolveInfo info : list) {
            if(info != null && info.serviceInfo != null && TextUtils.equals(carrierPackage, info.serviceInfo.packageName)) {
                foundExplicitComponent = true;
                serviceRequestIntent.setComponent(new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name));
                break;
            }
        }

        if (!foundExplicitComponent) {
            synchronized (this.connectionLock) {
                // Cleared so awaitConnection does not wait on a bind that never started, and a
                // later call can try again.
                this.bound = false;
            }
            return false;
        }
        boolean started = this.context.bindService(serviceRequestIntent, this.connectionLock, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        if (!started) {
            synchronized (this.connectionLock) {
                this.bound = false;
            }
        }
        return started;

    }

    /**
     * Unbinds from the Carrier Service
     */
    private void unbindCarrierService() {

        synchronized (this.connectionLock) {
            // The connection is shared, so only the last running request unbinds.
            if (this.activeRequests > 0) {
                this.activeRequests--;
            }
            if (this.activeRequests > 0) {
                return;
            }

            // Only a connected service is unbound here.
            if (this.serviceMessenger == null) {
                return;
            }

            this.bound = false;

            try {
                this.context.unbindService(this.connectionLock);
            }
            catch (Exception exception) {
                // failure to unbind is ignored
            }
            finally{
                // Cleared even if unbindService threw, so the next request binds afresh.
                this.serviceMessenger = null;
            }
        }
    }

    /**
     * Represents the ServiceConnection we use to bind to Carrier Service
     */
    final class CarrierConnection implements ServiceConnection {

        /*
         * @see android.content.ServiceConnection#onServiceConnected(android.content.ComponentName, android.os.IBinder)
         */
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The messenger is set before notifyAll, so woken waiters see it. bound turns false
            // because the bind is finished, not because the service is gone.
            CarrierServiceClient.this.serviceMessenger = new Messenger(service);
            synchronized(connectionLock) {
                CarrierServiceClient.this.bound = false;
                connectionLock.notifyAll();
            }
        }

        /*
         * @see android.content.ServiceConnection#onServiceDisconnected(android.content.ComponentName)
         */
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Waiters wake with no messenger and fall through to the package check.
            CarrierServiceClient.this.serviceMessenger = null;
            synchronized (connectionLock) {
                CarrierServiceClient.this.bound = false;
                connectionLock.notifyAll();
            }
        }

    }

    /**
     * A helper class to hold the details about a pending request
     */
    static final class PendingRequest {

        /**
         * One lock per request, so a reply wakes only the thread waiting for it.
         */
        final Object lock;

        /**
         * Written by the reply thread under lock. Null means no usable reply yet.
         */
        String responseBody;

        private PendingRequest() {
            this.lock = new Object();
        }

    }

    /**
     * Handles incoming responses
     */
    static final class ResponseHandler extends Handler {

        /**
         * Weak so the handler does not by itself keep the client reachable.
         */
        private final WeakReference<CarrierServiceClient> owner;

        ResponseHandler(Looper looper, CarrierServiceClient owner) {
            super(looper);
            this.owner = new WeakReference<CarrierServiceClient>(owner);
        }

        /*
         * @see android.os.Handler#handleMessage(android.os.Message)
         */
        @Override
        public final void handleMessage(Message msg) {

            CarrierServiceClient client = this.owner.get();
            if (client == null) {
                return; // the client has already been garbage collected
            }

            // ensure valid response
            Bundle bundle = msg.getData();
            // Malformed replies are dropped silently, and the waiting request then runs into its
            // 70 s timeout.
            if (bundle == null) {
                return;
            }

            // does the response contain a copy of the original request
            Bundle originalRequest = bundle.getBundle("smf_original_request");
            if (originalRequest == null) {
                return;
            }
            
            String uuid = originalRequest.getString("smf_unique_id");
            //was the uuid in the request data invalid?
            if (TextUtils.isEmpty(uuid)) {
                return;
            }

            // was there a pending request matching this uuid
            PendingRequest pendingRequest;
            synchronized (client.pendingRequests) {
                pendingRequest = client.pendingRequests.remove(uuid);
            }
            if (pendingRequest == null) {
                return;
            }

            synchronized (pendingRequest.lock) {

                // obtain the response body from the response
                pendingRequest.responseBody = bundle.getString("smf_response_body");

                // wake any waiting threads
                pendingRequest.lock.notifyAll();
            }
        }

    }

    /**
     * Handler for bind calls which need to be initiated on the main thread
     */
    static final class MainThreadHandler extends Handler {
        private final WeakReference<CarrierServiceClient> owner;

        MainThreadHandler( CarrierServiceClient owner) {
            // Runs on the main looper, so the retried bind starts on the main thread.
            super(Looper.getMainLooper());
            this.owner = new WeakReference<CarrierServiceClient>(owner);
        }

        @Override
        public final void handleMessage(Message msg) {

            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_BIND:
                	CarrierServiceClient client = owner.get();
                	if(client != null) {
                        client.bindCarrierService();
                    }
                    // Notifies even when the client is gone, so sendRequest wakes at once instead
                    // of waiting out its 3 s.
                    synchronized(this) {
                        notifyAll();
                    }
                    break;

            }
        }
    }

}
