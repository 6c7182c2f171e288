/*
 * Finds live hosts on the local IPv4 subnet and probes an HTTP service on one chosen host. The
 * constructor turns the NetInfo address and a prefix length into an inclusive numeric range.
 * scan(boolean) submits one ScanWorker per address to a thread pool and blocks until they finish.
 * Each worker reports through hostFound, which fills in the hostname and MAC and forwards the host
 * to the HostScannerCallback. scan() without arguments only replays the hosts NetworkInitializer
 * already holds and calls the callback directly, so setCallback must come first. pingTargetHost
 * sends one HTTP request and wraps the reply as an Apache HttpResponse.
 */
package com.cydero.remot.wifi.network.discovery;

import com.cydero.remot.wifi.NetworkInitializer;
import com.cydero.remot.wifi.network.HostBean;
import com.cydero.remot.wifi.network.MacAddress;
import com.cydero.remot.wifi.network.NetInfo;
import com.cydero.remot.wifi.network.NetworkRateControl;
import com.cydero.remot.wifi.util.Debug;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolVersion;
import org.apache.http.StatusLine;
import org.apache.http.auth.Credentials;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;
import org.apache.http.util.EntityUtils;

public class HostScanner {
    private final String TAG = "HostScanner";

    /**
     * How long scan(boolean) waits for queued and running workers after shutdown before it forces
     * shutdownNow.
     */
    private static final int TIMEOUT_SCAN = 3600; // seconds
    /**
     * Grace period given to workers after shutdownNow has interrupted them.
     */
    private static final int TIMEOUT_SHUTDOWN = 10; // seconds
    /**
     * Timeout in milliseconds used for connects and reachability checks when rate control is off.
     */
    private static final int NET_DEFAULT_RATE = 500;
    private static final int mRateMult = 2;

    /**
     * Direction of the next back-and-forth launch: 1 steps backward from the own address, 2 steps
     * forward; it starts at 2, so the first probe goes just above the own address.
     */
    private int pt_move = 2;
    private HostScannerCallback callback;
    private ExecutorService executorService;
    private NetInfo net;
    /**
     * When nonzero, workers test only a TCP connect to this port instead of ARP and reachability.
     */
    private int prefferedPort = 0;
    private boolean doRateControl;

    /**
     * The device's own address as an unsigned long; workers compare against it to skip probing
     * themselves.
     */
    protected long ip;
    /**
     * Counts every finished probe, including misses reported as null, so workers can adapt the
     * rate on every second completion.
     */
    protected int hostsDone = 0;
    /**
     * Inclusive bounds of the addresses to probe.
     */
    protected long startIp = 0, endIp = 0;
    protected long size = 0;
    /**
     * Shared by all workers; its rate becomes the timeout once getRate is asked with rate control
     * on.
     */
    private NetworkRateControl rateControl = new NetworkRateControl();

    public HostScanner(NetInfo net, boolean doRateControl, int mask) {
        this.net = net;
        long ip = NetInfo.getUnsignedLongFromIp(net.ip);
        long startIp = 0;
        long endIp = 0;

        // The mask argument overrides the prefix and is written back into the shared NetInfo, so
        // later readers see the prefix actually scanned.
        if (net.cidr != mask) {
            net.cidr = mask;
        }

        int shift;
        // Number of host bits; /24 gives 8.
        shift = (32 - net.cidr);

        if (net.cidr < 31) {
            startIp = (ip >> shift << shift) + 1;
            endIp = (ip | ((1 << shift) - 1)) - 1;
        } else {
            startIp = (ip >> shift << shift);
            endIp = (ip | ((1 << shift) - 1));
        }

        setNetwork(ip, startIp, endIp);

        this.doRateControl = doRateControl;
    }

    /**
     * Scans the /24 around the device with the fixed default timeout.
     */
    public HostScanner(NetInfo net) {
        this(net, false, 24);
    }

    public void setPrefferedPort(int port) {
        this.prefferedPort = port;
    }

    public void scan() throws InterruptedException {
        ArrayList<HostBean> hosts = NetworkInitializer.getComputersOnNetwork();
        for (HostBean host : hosts) callback.onHostFound(host);
    }

    /**
     * Blocks the calling thread until every worker ends, the scan timeout expires, or the thread
     * is interrupted.
     */
    public void scan(boolean xx) throws InterruptedException {
        // Ten core threads take work first, then up to 20 tasks queue. When the queue stays full
        // for 500 ms, an extra thread is added, up to 40. Past that, execute throws
        // RejectedExecutionException.
        executorService = new ThreadPoolExecutor(10, 40, 600, TimeUnit.SECONDS,
                new WaitingBlockingQueue<Runnable>(20, 500));

        if (ip <= endIp && ip >= startIp) {
            Debug.i(TAG, "Back and forth scanning");

            // The range start is launched once up front; the loop below then runs size-1 times and
            // covers the rest.
            launch(startIp);

            // With start .1, end .254 and own address .37, launches go .38, .37, .39, .36, and so
            // on. Once the backward pointer reaches .1 only forward steps follow, and once forward
            // passes .254 only backward steps. The own address is launched but its worker does
            // nothing.
            long pt_backward = ip;
            long pt_forward = ip + 1;
            long size_hosts = size - 1;

            for (int i = 0; i < size_hosts; i++) {
                if (pt_backward <= startIp) {
                    pt_move = 2;
                } else if (pt_forward > endIp) {
                    pt_move = 1;
                }

                if (pt_move == 1) {
                    launch(pt_backward);
                    pt_backward--;
                    pt_move = 2;
                } else if (pt_move == 2) {
                    launch(pt_forward);
                    pt_forward++;
                    pt_move = 1;
                }
            }
        } else {
            Debug.i(TAG, "Sequential scanning");
            // Used when the own address lies outside the range, for example after setNetwork was
            // given another network.
            for (long i = startIp; i <= endIp; i++) {
                launch(i);
            }
        }

        // No new tasks are accepted, but tasks already queued still run.
        executorService.shutdown();

        try {
            // Checks and clears the interrupt flag before waiting. The catch below then interrupts
            // the workers and rethrows.
            if (Thread.interrupted()) {
                throw new InterruptedException();

            } else if (!executorService.awaitTermination(TIMEOUT_SCAN, TimeUnit.SECONDS)) {
                // Interrupts running workers and drops tasks still queued.
                executorService.shutdownNow();
                Debug.e(TAG, "Shutting down pool");

                if (!executorService.awaitTermination(TIMEOUT_SHUTDOWN, TimeUnit.SECONDS)) {
                    Debug.e(TAG, "Pool did not terminate");
                }
            }

        } catch (InterruptedException e) {
            Debug.e(TAG, e.getMessage());
            // Rethrown so the caller knows the scan was cancelled rather than finished.
            executorService.shutdownNow();

            throw e;
        }
    }

    /**
     * Can be called from another thread while scan(boolean) blocks. launch then skips the
     * remaining addresses, and awaitTermination returns once the workers stop.
     */
    public void stop() {
        Debug.e(TAG, "<<<< HOST SCANNER STOP >>>>");

        if (executorService != null) {
            executorService.shutdownNow();

        }
    }

    public void setCallback(HostScannerCallback fpc) {
        callback = fpc;
    }

    /**
     * Bounds are inclusive, so start .1 and end .254 give size 254.
     */
    public void setNetwork(long inputIp, long inputStartIp, long inputEndIp) {
        ip = inputIp;
        startIp = inputStartIp;
        endIp = inputEndIp;
        size = (int) (endIp - startIp + 1);
    }

    /**
     * Does nothing once the pool is shut down. A rejection shuts the pool and propagates out of
     * scan(boolean) before the termination wait.
     */
    private void launch(long lngIp) {
        Debug.d("LAUNCH IP " + NetInfo.getIpFromLongUnsigned(lngIp));
        if (!executorService.isShutdown()) {
            try {
                executorService.execute(new ScanWorker(NetInfo.getIpFromLongUnsigned(lngIp)));
            } catch (RejectedExecutionException e) {
                executorService.shutdown();
                throw e;
            }
        }

    }

    /**
     * Timeout in milliseconds used by every probe, and reported as each host's responseTime.
     */
    public int getRate() {

        return doRateControl ? rateControl.rate : NET_DEFAULT_RATE;
    }

    public NetInfo getNet() {
        return net;
    }

    /**
     * Called once per finished probe, with null for a miss, so hostsDone counts probes rather than
     * hosts.
     */
    private void hostFound(HostBean host) {
        synchronized (this) {
            hostsDone++;
        }

        if (host != null) {
            // The gateway is marked with deviceType 0, which also keeps it from reaching the
            // callback below.
            if (net.gatewayIp.equals(host.ipAddress)) {
                host.deviceType = 0;
            }

            try {
                // For an address with no reverse entry, getCanonicalHostName returns the address
                // text itself.
                host.hostname = InetAddress.getByName(host.ipAddress).getCanonicalHostName();
            } catch (UnknownHostException e) {
                Debug.e(TAG, e.getMessage());
            }

            if (host.deviceType != 0) {
                // A MAC still equal to the all-zero placeholder gets one more lookup before the
                // host is reported.
                if ("00:00:00:00:00:00".equals(host.hardwareAddress)) {
                    host.hardwareAddress = MacAddress.getHardwareAddress(host.ipAddress);

                    if (!"00:00:00:00:00:00".equals(host.hardwareAddress)) {
                        Debug.e(TAG, "found MAC using arp in #hostFound " + host.ipAddress + " [" + host.hardwareAddress + "] ");
                    }
                }

                if (callback != null) {
                    callback.onHostFound(host);
                }
            }
        }
    }

    /**
     * Probes a single address on a pool thread and always goes through hostFound unless it is the
     * device's own address or the port mode fails.
     */
    private class ScanWorker implements Runnable {
        private String addr;

        ScanWorker(String addr) {
            this.addr = addr;
        }

        @Override
        public void run() {
            // The own address is skipped without calling hostFound, so it is not counted in
            // hostsDone.
            if (!addr.equals(NetInfo.getIpFromLongUnsigned(ip))) {
                Debug.e(TAG, "run=" + addr);
                if (prefferedPort != 0) {

                    // Attempt to establish a connection here
                    Socket s = new Socket();
                    try {
                        // If the code makes it this far without an exception it means
                        // something is listening on the port.
                        s.bind(null);
                        // Returns only if something accepted the connection within the rate
                        // timeout; refusals and timeouts throw.
                        s.connect(new InetSocketAddress(addr, prefferedPort), getRate());
                        HostBean host = new HostBean();
                        // The timeout is recorded as the response time; the time is not measured.
                        host.responseTime = getRate();
                        host.ipAddress = addr;
                        s.close();
                        hostFound(host);
                        Debug.v(TAG, "found using TCP connect " + addr + " on port=" + prefferedPort);
                    } catch (IOException e) {
                        Debug.e(TAG, "error TCP connect " + addr + " on port=" + prefferedPort + " | " + e.getMessage());
                    } catch (IllegalArgumentException e) {
                        Debug.e(TAG, "IllegalArgumentException error TCP connect " + addr + " on port=" + prefferedPort + " | " + e.getMessage());
                    }
                    finally {
                        // Closes the socket on the exception paths, where the close above was not
                        // reached.
                        if (!s.isClosed()) {
                            try {
                                s.close();
                            } catch (Exception e) {
                                Debug.e(TAG, "error socket close " + addr + " on port=" + prefferedPort + " | " + e.getMessage());
                            }
                        }
                    }


                } else {
                    try {
                        // A literal IPv4 string is parsed without a DNS query.
                        InetAddress h = InetAddress.getByName(addr);

                        // Once an indicator host exists, the rate is re-tuned whenever the
                        // completed count is even.
                        if (doRateControl && rateControl.indicator != null && (hostsDone % 2) == 0) {
                            rateControl.adaptRate();
                        }

                        // First check: an existing hardware address for the IP marks the host as
                        // present without waiting on a reachability timeout.
                        if (!"00:00:00:00:00:00".equals(MacAddress.getHardwareAddress(addr))) {
                            HostBean host = new HostBean();
                            host.responseTime = getRate();
                            host.ipAddress = addr;
                            host.hardwareAddress = MacAddress.getHardwareAddress(addr);
                            Debug.e(TAG, "found using arp #1 " + addr);
                            hostFound(host);
                            return;
                        } else if (h.isReachable(getRate())) {
                            // we got success on the ping, host is there
                            HostBean host = new HostBean();
                            host.responseTime = getRate();
                            host.ipAddress = addr;

                            Debug.v(TAG, "found using InetAddress ping " + addr);

                            hostFound(host);

                            if (doRateControl) {
                                // The first host that answers becomes the reference that
                                // rateControl adapts against.
                                if (rateControl.indicator == null) {
                                    rateControl.indicator = addr;
                                    rateControl.adaptRate();
                                }
                            }
                            return;
                        } else if (!"00:00:00:00:00:00".equals(MacAddress.getHardwareAddress(addr))) {
                            HostBean host = new HostBean();
                            host.responseTime = getRate();
                            host.ipAddress = addr;
                            host.hardwareAddress = MacAddress.getHardwareAddress(addr);

                            Debug.v(TAG, "found using arp #2 " + addr);

                            hostFound(host);
                            return;
                        }

                        // Host lookup failed

                    } catch (UnknownHostException ex) {
                        Debug.e(TAG, "Unknown host on InetAddress.getByName " + addr + " | " + ex.getMessage());
                    } catch (IOException ex) {
                        Debug.e(TAG, "IO error ICMP connect " + addr + " | " + ex.getMessage());
                    }

                    // Misses and exceptions still report, so hostsDone advances for every probed
                    // address.
                    hostFound(null);
                }
            }
        }
    }


    /**
     * Reports a response through onReachable whatever its status code. Only an exception leads to
     * onUnreachable, which gets a new IOException rather than the caught one.
     */
    public void pingTargetHost(final String hostIpAddr, final int port,
                               final String serviceCheckPath,
                               final HostRequestCallback callback,
                               Credentials credentials) {
        Debug.i(TAG, "Pinging target host: " + hostIpAddr + " [" + port + "] ");

        try {
            // A bad URL becomes IllegalArgumentException, which the outer catch turns into
            // onUnreachable.
            URL url = createUrl("http", hostIpAddr, port, serviceCheckPath);

            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(getRate());
            // The read timeout is twice the connect timeout, 1000 ms at the default rate.
            connection.setReadTimeout(getRate() * 2);

            try {
                if (credentials != null) {
                    // Sends Basic credentials preemptively in UTF-8 as an origin header, not a
                    // proxy header.
                    Header authHeader = BasicScheme.authenticate(credentials, "UTF-8", false);
                    connection.setRequestProperty(authHeader.getName(), authHeader.getValue());
                }

                int responseCode = connection.getResponseCode();

                Debug.i(TAG, "Pinging target host: " + hostIpAddr + " connection.responseCode: " + responseCode + " [" + getRate() + "ms] ");

                String responseMessage = connection.getResponseMessage();

                // Any status other than 200, including other 2xx codes, is read from the error
                // stream.
                InputStream inputStream = responseCode == HttpURLConnection.HTTP_OK ?
                        connection.getInputStream() :
                        connection.getErrorStream();

                try {
                    // The length is -1 when the server sends none, which the entity treats as
                    // unknown.
                    int size = connection.getContentLength();

                    Debug.i(TAG, "Pinging target host: " + hostIpAddr + " connection.contentLength: " + size + " [" + responseMessage + "] ");

                    InputStreamEntity entity = new InputStreamEntity(inputStream, size);
                    entity.setContentType(connection.getContentType());

                    // Reads the whole body into a string before the response object is built.
                    String data = EntityUtils.toString(entity);

                    // The status line always claims HTTP/1.1, whatever version the server used.
                    ProtocolVersion protocolVersion = new ProtocolVersion("HTTP", 1, 1);
                    StatusLine statusLine = new BasicStatusLine(protocolVersion, responseCode, responseMessage);
                    HttpResponse response = new BasicHttpResponse(statusLine);
                    // A Host header in the reply overwrites this value in the loop below.
                    response.setHeader("Host", hostIpAddr + ":" + port);

                    // The null key skipped here is HttpURLConnection's status-line entry.
                    for (String key : connection.getHeaderFields().keySet()) {
                        if (key != null) {
                            List<String> values = connection.getHeaderFields().get(key);
                            for (String value : values) {
                                // setHeader replaces the earlier value, so with two Set-Cookie
                                // headers only the second stays.
                                response.setHeader(key, value);
                            }
                        }
                    }

                    String charset = EntityUtils.getContentCharSet(entity);
                    // Without a charset in the content type, the body is encoded as ISO-8859-1.
                    StringEntity responseBody = new StringEntity(data, charset != null ? charset : "ISO-8859-1");
                    responseBody.setContentType(connection.getContentType());
                    response.setEntity(responseBody);

                    callback.onReachable(response);
                } finally {
                    // The stream is closed before disconnect, because this inner finally runs
                    // first.
                    inputStream.close();
                }
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            callback.onUnreachable(hostIpAddr, new IOException("waz null"));
        }
    }

    private static URL createUrl(String scheme, String host, int port, String path) {
        try {
            return new URL(scheme, host, port, path);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public interface HostScannerCallback {
        void onHostFound(HostBean host);
    }

    public interface HostRequestCallback {
        void onReachable(HttpResponse response);

        void onUnreachable(String ipAddress, IOException error);
    }

    /**
     * ThreadPoolExecutor hands work to the queue through offer. This override waits up to
     * timeoutMS for space, so a burst of launches slows the submitting thread instead of being
     * rejected at once. On interrupt it restores the flag and returns false, which makes the pool
     * try an extra thread or reject.
     */
    public class WaitingBlockingQueue<E> extends ArrayBlockingQueue<E> {
        private final long timeoutMS;

        public WaitingBlockingQueue(int size, long timeoutMS) {
            super(size);
            this.timeoutMS = timeoutMS;
        }

        @Override
        public boolean offer(E e) {
            boolean offered = false;
            try {
                offered = super.offer(e, timeoutMS, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e1) {
                Thread.currentThread().interrupt();
            }
            return offered;
        }

    }
}
