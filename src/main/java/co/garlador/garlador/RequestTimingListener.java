package co.garlador.garlador;

import java.net.InetAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Call;
import okhttp3.EventListener;

/**
 * Times the DNS lookups of the client's calls, per host. A host looked up more than once keeps
 * its latest time; one never looked up, for example because a pooled connection was reused,
 * gives 0.
 */
class RequestTimingListener extends EventListener implements DnsTimer {
    /**
     * Concurrent maps, as one listener can hear the calls of the client on several threads at
     * once.
     */
    private final Map<String, Long> dnsStartNanos = new ConcurrentHashMap<>();
    private final Map<String, Long> dnsLookupNanos = new ConcurrentHashMap<>();

    @Override
    public void dnsStart(Call call, String domainName) {
        // Keyed by host, not by call, so two lookups of one host at once share a start and the
        // later one wins.
        dnsStartNanos.put(domainName, System.nanoTime());
    }

    @Override
    public void dnsEnd(Call call, String domainName, List<InetAddress> inetAddressList) {
        // Removing the start pairs each end with at most one start; an end without a start records
        // nothing.
        Long startNanos = dnsStartNanos.remove(domainName);
        if (startNanos != null) {
            dnsLookupNanos.put(domainName, System.nanoTime() - startNanos);
        }
    }

    @Override
    public long dnsLookupNanos(String host) {
        Long nanos = dnsLookupNanos.get(host);
        return nanos != null ? nanos : 0;
    }
}
