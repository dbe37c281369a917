package cn.alnozo.skyshield;

import cn.alnozo.skyshield.proxy.ProxyServer;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Ends one check of hosts: the first verified host, or the first error, or the timeout of
 * SkyShieldTool.t ms, whichever comes first, goes to the result callback. With proxy, the
 * verified host is saved as the last one and gets a local proxy, whose address is handed out.
 */
class SkyShieldTool$15 implements DomainRequestManager.DomainCheckCallback {
    private final SkyShieldTool tool;
    private final SkyShieldResultCallBack result;
    private final ArrayList<String> domains;
    private final SkyShieldLogcatCallBack log;
    private final boolean proxy;
    private final AtomicBoolean done = new AtomicBoolean();
    private final Runnable timeout = () -> a("No host verified within " + SkyShieldTool.t + " ms");

    SkyShieldTool$15(SkyShieldTool tool, SkyShieldResultCallBack result, ArrayList<String> domains, SkyShieldLogcatCallBack log, boolean proxy) {
        this.tool = tool;
        this.result = result;
        this.domains = domains;
        this.log = log;
        this.proxy = proxy;
        tool.q.postDelayed(timeout, SkyShieldTool.t);
    }

    @Override
    public void a(String error) {
        if (done.compareAndSet(false, true)) {
            tool.q.removeCallbacks(timeout);
            SkyShieldTool.log(log, error);
            result.onResult(SkyShield.SKY_RESULT_ERROR, SkyShield.SKY_RESULT_Type_Host, error);
        }
    }

    @Override
    public void b(String domain) {
        if (!done.compareAndSet(false, true)) {
            return;
        }
        tool.q.removeCallbacks(timeout);
        SkyShieldTool.log(log, "Verified " + domain + " of " + domains.size() + " hosts");
        String address = domain;
        if (proxy) {
            SkyShieldTool.b("HostUrl_last" + tool.k, domain);
            ProxyServer old = tool.h.remove(domain);
            if (old != null) {
                old.c();
            }
            ProxyServer server = tool.a(0, domain);
            tool.a("webapi", server.c);
            tool.c = domain;
            address = server.a();
        }
        result.onResult(SkyShield.SKY_RESULT_OK, SkyShield.SKY_RESULT_Type_Host, address);
    }
}
