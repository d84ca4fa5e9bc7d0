/*
 * Bridges the remote-result and timeout callbacks to a single onTransferFinished hook. Callback2
 * declares the raw contract, and TransferCallback seals both methods final. It turns a result
 * bundle or a timeout code into a TransferResult and passes it on together with the arguments cast
 * to TransferArgs.
 */
package com.tencent.abcmouse.websocket;

import android.os.Bundle;

public class TransferCallbacks {

    public static abstract class Callback2 {
        public boolean isFinished() {
            return true;
        }

        public abstract boolean onRemoteCallback(TransferData extData, Bundle data);

        public abstract void onTimeout(TransferData extData, int wnsCode);
    }


    public static abstract class TransferCallback extends Callback2 {
        @Override
        public final boolean onRemoteCallback(TransferData extData, Bundle bundle) {
            TransferData.TransferResult ret;
            // Only OutOfMemoryError is caught here; any other exception from the constructor
            // propagates to the caller.
            try {
                ret = new TransferData.TransferResult(bundle);
            } catch (OutOfMemoryError e) {
                ret = null;
            }
            if (ret == null) {
                // the result could not be built, report it with a fixed wnsCode
                ret = new TransferData.TransferResult();
                ret.setTlv(false);
                ret.setWnsCode(528);
            }
            // extData must be a TransferArgs, or this cast throws ClassCastException.
            onTransferFinished((TransferData.TransferArgs) extData, ret);
            // Returning true marks the exchange as done. It is still open only when both tlv and
            // hasNext are true, as with a TLV result that has more parts to come.
            if ((!ret.getTlv() || !ret.getHasNext())) {
                return true;
            }
            return false;
        }

        @Override
        public final void onTimeout(TransferData extData, int wnsCode) {
            // On a timeout the result carries only wnsCode, so tlv, hasNext and the biz fields
            // read as false, 0 or null.
            TransferData.TransferResult ret = new TransferData.TransferResult();
            ret.setWnsCode(wnsCode);
            onTransferFinished((TransferData.TransferArgs) extData, ret);
        }

        public abstract void onTransferFinished(TransferData.TransferArgs transferArgs, TransferData.TransferResult transferResult);
    }

}
