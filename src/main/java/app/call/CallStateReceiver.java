/*
 * Hangs up the current session when the device starts an outgoing phone call or a phone call goes
 * off hook. A ringing phone alone changes nothing, and neither does a broadcast when there is no
 * session or the session is Idle.
 */
package app.call;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

/**
 * A phone call dialled or taken on the device hangs up the running call.
 */
public class CallStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean phoneInUse = Intent.ACTION_NEW_OUTGOING_CALL.equals(intent.getAction())
                || TelephonyManager.EXTRA_STATE_OFFHOOK.equals(intent.getStringExtra(TelephonyManager.EXTRA_STATE));
        CallEngine.CallSession session = CallEngine.getInstance().getCurrentSession();
        if (phoneInUse && session != null && session.getState() != CallEngine.CallState.Idle) {
            session.hangUp();
        }
    }
}
