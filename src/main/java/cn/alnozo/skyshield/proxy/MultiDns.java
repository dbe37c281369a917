/*
 * Chains several resolvers into one okhttp3.Dns, so a host resolves if any one of them can resolve
 * it.
 */
package cn.alnozo.skyshield.proxy;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

import okhttp3.Dns;

/**
 * Asks each Dns in turn; the first answer wins. Fails only when every one fails.
 */
public class MultiDns implements Dns {
    private final List<Dns> dnsList;

    public MultiDns(List<Dns> dnsList) {
        this.dnsList = dnsList;
    }

    @Override
    public List<InetAddress> lookup(String hostname) throws UnknownHostException {
        // Created before the loop so each resolver's UnknownHostException can be attached as
        // suppressed; with an empty dnsList it is thrown at once.
        UnknownHostException failure = new UnknownHostException("No DNS resolved " + hostname);
        for (Dns dns : dnsList) {
            try {
                List<InetAddress> addresses = dns.lookup(hostname);
                // An empty answer moves on to the next resolver without being recorded.
                if (!addresses.isEmpty()) {
                    return addresses;
                }
            } catch (UnknownHostException e) {
                failure.addSuppressed(e);
            }
        }
        throw failure;
    }
}
