/*
 * Manages one shared cellular network on Android so that HTTP requests can be sent over mobile
 * data, with an HTTP proxy for URLs on two particular hosts. acquireNetwork requests a cellular
 * network and blocks until the CellularCallback delivers one or a timeout passes. bindProcess
 * acquires the network and binds the whole process to it, and unbindProcess and releaseNetwork
 * undo these steps. Two counters, requestCount and sessionCount, let nested callers share one
 * network, which is dropped only when its count returns to zero. openConnection builds connections
 * either on the cellular network or on the default network saved before binding, and two static
 * probes test plain reachability.
 */
package com.evdaro.ms.smf.internal.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

public class CellularNetworkManager {
    /**
     * These three host names decide proxy routing in openConnection; a URL containing one of them
     * is sent through an HTTP proxy on PROXY_PORT.
     */
    private static final String DSA_SPCSDNS_HOST = "legacy-dns.example";
    private static final String DSA_SSPROV_HOST = "device-gateway.example";
    private static final String OMA_SSPROV_HOST = "provisioning-proxy.example";
    private static final int PROXY_PORT = 80;
    /**
     * Probed in order by isInternetReachable; each is expected to answer 204 when the Internet is
     * reachable.
     */
    private static final String[] PROBE_URLS = {
            "https://clients3.google.com/generate_204",
            "https://clients1.google.com/generate_204",
    };
    /**
     * acquireNetwork waits on this monitor and CellularCallback notifies it. The callback never
     * takes the instance lock, so it can deliver a network while acquireNetwork still holds that
     * lock.
     */
    private static final Object LOCK = new Object();
    private static final String TAG = "SMF_" + CellularNetworkManager.class.getSimpleName();
    /**
     * Upper bound on how long acquireNetwork blocks for the cellular network, here 62 seconds.
     */
    private static final int NETWORK_TIMEOUT_MS = 62000;
    private static CellularNetworkManager instance;

    public final Context context;
    /**
     * Set by onAvailable and cleared by onLost or releaseNetwork; a non-null value means a
     * cellular network is held.
     */
    private Network cellularNetwork;
    private final CellularCallback networkCallback;

    /**
     * The network that was active before bindProcess rebound the process, used by openConnection
     * for non-cellular requests; it is null after unbinding or loss.
     */
    private Network defaultNetwork;
    /**
     * Counts outstanding acquireNetwork calls; the network is released only when this reaches
     * zero.
     */
    private int requestCount = 0;
    /**
     * Counts outstanding bindProcess calls; the process is unbound only when this reaches zero.
     */
    private int sessionCount = 0;

    private CellularNetworkManager(Context context) {
        // Holding the application context lets the singleton outlive any activity that was passed
        // in.
        this.context = context.getApplicationContext();
        networkCallback = new CellularCallback();
    }

    /**
     * Creates the shared instance lazily; later calls ignore their context argument.
     */
    public static synchronized CellularNetworkManager getInstance(Context context) {
        if (instance == null) {
            instance = new CellularNetworkManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * True only while at least one bindProcess session is open and the network is still held.
     */
    public final synchronized boolean isInUse() {
        return sessionCount > 0 && isCellularBound();
    }

    /**
     * Returns whether a cellular network instance has been received.
     *
     * @return true if a cellular network is currently held
     */
    public final synchronized boolean isCellularBound() {
        return cellularNetwork != null;
    }

    /**
     * First chooses a proxy from the URL's host, then picks which network opens the connection.
     * The connection is only created, not connected, so the caller configures it and sends the
     * request.
     */
    public final synchronized HttpURLConnection openConnection(final String urlStr, boolean cellular)
            throws IOException {

        String url = urlStr;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 && url.contains(DSA_SPCSDNS_HOST)) {
            // from API 22 on, the legacy host is swapped for the gateway host
            url = url.replace(DSA_SPCSDNS_HOST, DSA_SSPROV_HOST);
        }

        Proxy proxy = null;
        if (url.contains(DSA_SSPROV_HOST) || url.contains(DSA_SPCSDNS_HOST)) {
            if (url.contains(DSA_SSPROV_HOST)) {
                if (cellular && isCellularBound()) {
                    // Resolving the proxy host through the cellular network makes the DNS lookup
                    // use that network and not the process default; if no address comes back, no
                    // proxy is set.
                    InetAddress addr = cellularNetwork.getByName(OMA_SSPROV_HOST);
                    if (addr != null) {
                        proxy = new Proxy(Proxy.Type.HTTP,
                                new InetSocketAddress(addr.getHostAddress(), PROXY_PORT));
                    }
                } else {
                    // Without a bound cellular network, the proxy host name is left for the
                    // default resolver.
                    proxy = new Proxy(Proxy.Type.HTTP,
                            new InetSocketAddress(OMA_SSPROV_HOST, PROXY_PORT));
                }
            } else {
                // DSA_SPCSDNS_HOST
                if (cellular && isCellularBound()) {
                    InetAddress addr = cellularNetwork.getByName(DSA_SPCSDNS_HOST);
                    if (addr != null) {
                        proxy = new Proxy(Proxy.Type.HTTP,
                                new InetSocketAddress(addr.getHostAddress(), PROXY_PORT));
                    }
                } else {
                    proxy = new Proxy(Proxy.Type.HTTP,
                            new InetSocketAddress(DSA_SPCSDNS_HOST, PROXY_PORT));
                }
            }
        }

        URL urlObj = new URL(url);
        HttpURLConnection conn;

        // When cellular is requested but nothing is bound, the request falls through to the
        // default-network branch.
        if (cellular && isCellularBound()) {
            if (proxy != null) {
                // Network.openConnection with a Proxy argument exists only from API 23; earlier
                // versions open through the URL with the proxy, so this call does not choose the
                // network itself.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    conn = (HttpURLConnection) cellularNetwork.openConnection(urlObj, proxy);
                } else {
                    conn = (HttpURLConnection) urlObj.openConnection(proxy);
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && NetworkUtils.getSystemProxy(context) != null) {
                // bypass the configured proxy on the cellular network
                conn = (HttpURLConnection) cellularNetwork.openConnection(urlObj, Proxy.NO_PROXY);
            } else {
                conn = (HttpURLConnection) cellularNetwork.openConnection(urlObj);
            }
        } else {
            // The saved default network is used when there is no proxy, or from API 23 where a
            // proxy can be passed to it; otherwise the URL opens on the process default, which may
            // be the bound cellular network.
            if (defaultNetwork != null && (proxy == null || Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)) {
                if (proxy == null) {
                    conn = (HttpURLConnection) defaultNetwork.openConnection(urlObj);
                } else {
                    conn = (HttpURLConnection) defaultNetwork.openConnection(urlObj, proxy);
                }
            } else if (proxy != null) {
                conn = (HttpURLConnection) urlObj.openConnection(proxy);
            } else {
                conn = (HttpURLConnection) urlObj.openConnection();
            }
        }
        return conn;
    }

    /**
     * Requests a cellular network and waits for it to become available. Returns true right away
     * if a reachable Wi-Fi connection is active.
     */
    public final synchronized boolean acquireNetwork() {
        final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        // The count rises before any check, so every call, even one served by an existing network,
        // has to be matched by releaseNetwork.
        ++requestCount;

        // A cellular network is already held, so this call returns at once and shares it with
        // earlier callers.
        if (isCellularBound()) {
            return true;
        }
        boolean result = false;
        try {
            NetworkInfo info = cm.getActiveNetworkInfo();

            // Wi-Fi is accepted only when it is connected and a probe returns 204; no cellular
            // network is requested in that case.
            if ((info != null) && (info.getType() == ConnectivityManager.TYPE_WIFI)
                    && info.isConnected() && isInternetReachable()) {
                result = true;
            } else {
                if (info != null) {
                    info.isConnected();
                }
                NetworkRequest.Builder builder = new NetworkRequest.Builder();
                // Asks for a cellular network with the FOTA capability; the shared networkCallback
                // receives the result, and releaseNetwork unregisters it.
                builder.addCapability(NetworkCapabilities.NET_CAPABILITY_FOTA)
                        .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
                cm.requestNetwork(builder.build(), networkCallback);

                // The null check under LOCK stops a network that arrived between requestNetwork
                // and this point from being missed. wait releases LOCK so that onAvailable or
                // onLost can notify; otherwise it returns after NETWORK_TIMEOUT_MS.
                synchronized (LOCK) {
                    if (cellularNetwork == null) {
                        LOCK.wait(NETWORK_TIMEOUT_MS);
                    }
                }

                result = (cellularNetwork != null);
                // After a timeout, any connected, non-roaming network with working Internet is
                // accepted in place of cellular.
                if (!result) {
                    info = cm.getActiveNetworkInfo();
                    if ((info != null) && info.isConnected() && !info.isRoaming()
                            && isInternetReachable()) {
                        result = true;
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, e);
        } finally {
            if (!result) {
                // undo this request's count
                if (requestCount > 0) {
                    --requestCount;
                }
                // Once no request remains, releaseNetwork drops the network and unregisters the
                // callback.
                if (requestCount == 0) {
                    releaseNetwork();
                }
            }
        }
        return result;
    }

    /**
     * Decrements requestCount and, only at zero, forgets the cellular network and unregisters the
     * callback. It returns true while other requests remain, and false when there is no
     * ConnectivityManager or unregistering throws.
     */
    public final synchronized boolean releaseNetwork() {
        if (requestCount > 0) {
            --requestCount;
        }
        boolean result = true;

        if (requestCount > 0) {
            // early out, have outstanding requests
            return result;
        }
        cellularNetwork = null;
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                cm.unregisterNetworkCallback(networkCallback);
                result = true;
            } else {
                result = false;
            }
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    /**
     * Mirrors bindProcess: only the last open session clears the process binding, forgets the
     * saved default network and releases the network.
     */
    public final synchronized boolean unbindProcess() {
        if (sessionCount > 0) {
            --sessionCount;
        }
        boolean result;

        if (sessionCount > 0) {
            // early out, have outstanding requests
            return true;
        }

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            // early out, error has occurred
            return false;
        }

        // bindProcessToNetwork replaced setProcessDefaultNetwork from API 23; passing null
        // restores normal routing for the process.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            cm.bindProcessToNetwork(null);
        } else {
            try {
                ConnectivityManager.setProcessDefaultNetwork(null);
            } catch (IllegalStateException ise) {
                Logger.error(TAG, ise);
            }
        }
        defaultNetwork = null;

        result = releaseNetwork();

        return result;
    }

    /**
     * The first call acquires a cellular network and binds the whole process to it; later calls
     * only raise sessionCount. For example, two calls followed by one unbindProcess leave the
     * binding in place, and a second unbindProcess removes it.
     */
    public final synchronized boolean bindProcess() {
        if (++sessionCount > 1) {
            // early out, already acquired
            return true;
        }

        boolean acquired = acquireNetwork();
        // acquireNetwork can succeed through Wi-Fi or a fallback network with no cellular network
        // held, so its true result alone is not enough. In that case its request is undone and the
        // session count is restored.
        if (!isCellularBound()) {
            // early out, failed to acquire network
            if (acquired) {
                releaseNetwork();
            }
            --sessionCount;
            return false;
        }

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            // early out, error has occurred
            return false;
        }

        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Saved before rebinding, so non-cellular calls to openConnection can still use the
            // earlier default network.
            defaultNetwork = cm.getActiveNetwork();
            // If binding fails, both the session and the acquired request are rolled back.
            result = cm.bindProcessToNetwork(cellularNetwork);
            if (!result) {
                --sessionCount;
                releaseNetwork();
            }
        } else {
            // Before API 23 there is no getActiveNetwork, so the default is found by matching the
            // active network's type and subtype against all networks; the first match wins.
            NetworkInfo ni = cm.getActiveNetworkInfo();
            if (ni != null) {
                Network[] networks = cm.getAllNetworks();
                for (Network network : networks) {
                    NetworkInfo netInfo = cm.getNetworkInfo(network);
                    if ((netInfo != null) && (netInfo.getType() == ni.getType())
                            && (netInfo.getSubtype() == ni.getSubtype())) {
                        defaultNetwork = network;
                        break;
                    }
                }
            } else {
                defaultNetwork = null;
            }
            // setProcessDefaultNetwork can throw IllegalStateException, which is rolled back the
            // same way as a false result.
            try {
                result = ConnectivityManager.setProcessDefaultNetwork(cellularNetwork);
                if (!result) {
                    --sessionCount;
                    releaseNetwork();
                }
            } catch (IllegalStateException ise) {
                result = false;
                --sessionCount;
                releaseNetwork();
            }
        }
        return result;
    }

    /**
     * Sends a request to the keep-alive page.
     *
     * @return true if the response code is at most 300, otherwise false
     */
    public static boolean checkKeepAlive() {
        boolean result = false;
        int response;

        try {
            final URL url = new URL("https://device-services.example/keepalive.html");
            final HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setInstanceFollowRedirects(false);
            conn.setConnectTimeout(3000);
            response = conn.getResponseCode();
            // Redirects are not followed, so a 3xx code is seen as it is: 200 and 300 give true,
            // 302 gives false. Any exception, including a connect timeout after 3 seconds, gives
            // false.
            result = 300 >= response;
            conn.disconnect();
        } catch (Exception e) {
            result = false;
            Logger.error(TAG, e);
        }
        return result;
    }

    /**
     * Checks common sites that should return status 204 if there is reachability to the Internet.
     * Stops at the first site that fails with an exception.
     *
     * @return true if a site returns a 204 response, otherwise false
     */
    public static boolean isInternetReachable() {
        boolean result = false;

        for (String urlStr : PROBE_URLS) {
            try {
                final URL url = new URL(urlStr);
                final HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setInstanceFollowRedirects(false);
                conn.setRequestProperty("User-Agent", "Android");
                conn.setRequestProperty("Connection", "close");
                conn.setConnectTimeout(3000);
                final int response = conn.getResponseCode();
                // A code other than 204 moves on to the next URL, but an exception ends the loop.
                // For example, 200 then 204 gives true, while an exception on the first URL gives
                // false without trying the second.
                result = (204 == response);
                conn.disconnect();

                if (result) {
                    break;
                }
            } catch (Exception e) {
                result = false;
                break;
            }
        }
        return result;
    }

    /**
     * Receives results for the cellular request and publishes them under LOCK, so a waiting
     * acquireNetwork wakes up.
     */
    final class CellularCallback extends ConnectivityManager.NetworkCallback {
        CellularCallback() {
        }

        @Override
        public final void onAvailable(Network network) {
            network.toString();
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                NetworkInfo info = cm.getNetworkInfo(network);
                if (info != null) {
                    info.getTypeName();
                    info.getSubtypeName();
                }
            }
            // Setting the field and notifying under the same lock pairs with the check-then-wait
            // in acquireNetwork.
            synchronized (LOCK) {
                cellularNetwork = network;
                LOCK.notifyAll();
            }
        }

        @Override
        public final void onCapabilitiesChanged(Network network,
                                                NetworkCapabilities capabilities) {
            network.toString();
        }

        @Override
        public final void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
            network.toString();
        }

        @Override
        public final void onLosing(Network network, int maxMsToLive) {
            network.toString();
        }

        @Override
        public final void onLost(Network network) {
            network.toString();
            // Losing the network ends every session and request at once. The process binding is
            // cleared if any session was open, both counters are reset to zero, and waiters are
            // woken so acquireNetwork returns before the full timeout.
            synchronized (LOCK) {
                cellularNetwork = null;
                if (sessionCount > 0) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                        if (cm == null) {
                            return;
                        }
                        cm.bindProcessToNetwork(null);
                    } else {
                        try {
                            ConnectivityManager.setProcessDefaultNetwork(null);
                        } catch (IllegalStateException ise) {
                            Logger.error(TAG, ise);
                        }
                    }
                }
                defaultNetwork = null;
                sessionCount = 0;
                requestCount = 0;
                LOCK.notifyAll();
            }
        }
    }
}
