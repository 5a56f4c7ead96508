/*
 * Passes phone ringing events from the telephony service to a Reag object by calling its
 * reaguoti_i_skambuti method; idle and off-hook states do nothing.
 */
package eu.alrebex.newtestament;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

public class ManoPhoneStateListener extends PhoneStateListener {
    private Reag reactor;

    public ManoPhoneStateListener(Reag r){
        reactor=r;
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        super.onCallStateChanged(state, incomingNumber);
        switch (state){
            case TelephonyManager.CALL_STATE_RINGING:
                reactor.reaguoti_i_skambuti();
                break;
        }
    }
}
