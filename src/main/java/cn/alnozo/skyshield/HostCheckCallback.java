/*
 * Turns many concurrent host checks into a single outcome. The constructor posts the timeout on
 * tool.handler, and whichever of a, b or that timeout first flips done delivers the result; the
 * others are ignored. Both a and b remove the pending timeout, so a late timer cannot report an
 * error after the result is in.
 */
package cn.alnozo.skyshield;

import cn.alnozo.skyshield.proxy.ProxyServer;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Ends one check of hosts: the first verified host, or the first error, or the timeout of
 * SkyShieldTool.timeout ms, whichever comes first, goes to the result callback. With proxy, the
 * verified host is saved as the last one and gets a local proxy, whose address is handed out.
 */
class HostCheckCallback implements DomainRequestManager.DomainCheckCallback {
    private final SkyShieldTool tool;
    private final SkyShieldResultCallBack result;
    private final ArrayList<String> domains;
    private final SkyShieldLogcatCallBack log;
    private final boolean proxy;
    /**
     * Set once by the first outcome; compareAndSet lets only one caller win when checks finish on
     * several threads at once.
     */
    private final AtomicBoolean done = new AtomicBoolean();
    /**
     * Runs through a, so a timeout is just another error and obeys the same once-only rule.
     */
    private final Runnable timeout = () -> a("No host verified within " + SkyShieldTool.timeout + " ms");

    HostCheckCallback(SkyShieldTool tool, SkyShieldResultCallBack result, ArrayList<String> domains, SkyShieldLogcatCallBack log, boolean proxy) {
        this.tool = tool;
        this.result = result;
        this.domains = domains;
        this.log = log;
        this.proxy = proxy;
        tool.handler.postDelayed(timeout, SkyShieldTool.timeout);
    }

    @Override
    public void a(String error) {
        if (done.compareAndSet(false, true)) {
            tool.handler.removeCallbacks(timeout);
            SkyShieldTool.log(log, error);
            result.onResult(SkyShield.SKY_RESULT_ERROR, SkyShield.SKY_RESULT_Type_Host, error);
        }
    }

    @Override
    public void b(String domain) {
        if (!done.compareAndSet(false, true)) {
            return;
        }
        tool.handler.removeCallbacks(timeout);
        SkyShieldTool.log(log, "Verified " + domain + " of " + domains.size() + " hosts");
        String address = domain;
        if (proxy) {
            SkyShieldTool.putString("HostUrl_last" + tool.appId, domain);
            // An earlier proxy for the same domain is stopped first, because startProxy only
            // replaces the map entry and would leave the old server listening.
            ProxyServer old = tool.proxies.remove(domain);
            if (old != null) {
                old.stop();
            }
            ProxyServer server = tool.startProxy(0, domain);
            tool.putInt("webapi", server.port);
            tool.lastHost = domain;
            address = server.address();
        }
        result.onResult(SkyShield.SKY_RESULT_OK, SkyShield.SKY_RESULT_Type_Host, address);
    }
}
