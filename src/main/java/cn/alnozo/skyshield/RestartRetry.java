/*
 * Calls SkyShield_restart again when run, but only if the tool has started by then; otherwise the
 * run does nothing and is not rescheduled.
 */
package cn.alnozo.skyshield;

/**
 * Tries the restart again, once the SDK has started.
 */
class RestartRetry implements Runnable {
    private final SkyShieldTool tool;

    RestartRetry(SkyShieldTool tool) {
        this.tool = tool;
    }

    @Override
    public void run() {
        if (tool.started) {
            SkyShield.getInstance().SkyShield_restart();
        }
    }
}
