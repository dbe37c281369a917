/*
 * A Handler bound to the looper it is given, with no message handling of its own.
 */
package cn.alnozo.skyshield;

import android.os.Handler;
import android.os.Looper;

/**
 * The delayed release handler of SkyShield: SkyShield_restart sends it message 0 10 s later.
 */
class ReleaseHandler extends Handler {

    ReleaseHandler(Looper looper) {
        super(looper);
    }
}
