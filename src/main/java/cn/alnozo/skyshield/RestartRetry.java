package cn.alnozo.skyshield;

/**
 * Tries the restart again, once the SDK has started.
 */
class SkyShieldTool$16 implements Runnable {
    private final SkyShieldTool tool;

    SkyShieldTool$16(SkyShieldTool tool) {
        this.tool = tool;
    }

    @Override
    public void run() {
        if (tool.s) {
            SkyShield.getInstance().SkyShield_restart();
        }
    }
}
