package co.garlador.garlador;

/**
 * Keeps track of request timings.
 */
interface DnsTimer {
    /**
     * @param host The host to get the dns lookup time of.
     * @return The dns lookup time for the given host, in nanoseconds.
     */
    long dnsLookupNanos(String host);
}
