package cn.alnozo.skyshield;

import android.os.Handler;
import android.os.Looper;

/**
 * The delayed release handler of SkyShield: SkyShield_restart sends it message 0 10 s later.
 */
class SkyShield$8 extends Handler {

    SkyShield$8(Looper looper) {
        super(looper);
    }
}
