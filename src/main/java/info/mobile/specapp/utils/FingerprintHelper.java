/*
 * Adapts the platform fingerprint callbacks to a two-method listener. startAuth begins a reading
 * tied to a new CancellationSignal, and cancel stops the latest one; before startAuth it does
 * nothing. Every outcome except success reaches authenticationFailed, with the system's text, or
 * an empty string for an unrecognised finger.
 */
package info.mobile.specapp.utils;

import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;

/**
 * Lanza la autenticación por huella del sistema y avisa al listener de cada resultado.
 */
public class FingerprintHelper extends FingerprintManager.AuthenticationCallback {

    private final FingerprintHelperListener listener;
    private CancellationSignal cancellationSignal;

    public FingerprintHelper(FingerprintHelperListener listener) {
        this.listener = listener;
    }

    public void startAuth(FingerprintManager manager, FingerprintManager.CryptoObject cryptoObject) {
        // Each call replaces the signal, so cancel reaches only the latest reading.
        cancellationSignal = new CancellationSignal();
        manager.authenticate(cryptoObject, cancellationSignal, 0, this, null);
    }

    /** Stops the reading started by startAuth, as when its dialog is cancelled. */
    public void cancel() {
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
        }
    }

    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {
        listener.authenticationFailed(String.valueOf(errString));
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        // Help messages are passed on like errors, although the reading goes on after them.
        listener.authenticationFailed(String.valueOf(helpString));
    }

    @Override
    public void onAuthenticationFailed() {
        // A finger was read but not recognised; the reading continues.
        listener.authenticationFailed("");
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        listener.authenticationSuccess(result);
    }

    public interface FingerprintHelperListener {
        void authenticationFailed(String error);

        void authenticationSuccess(FingerprintManager.AuthenticationResult result);
    }
}
