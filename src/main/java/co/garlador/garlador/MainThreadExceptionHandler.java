/*
 * Handles uncaught exceptions on handler threads. A WrappedException is first passed to the main
 * thread's handler, and the exception is then reported through Debugger.
 */
package co.garlador.garlador;

import android.os.Looper;

final class MainThreadExceptionHandler implements Thread.UncaughtExceptionHandler {
    @Override
    public void uncaughtException(Thread t, Throwable e) {
        if (e instanceof WrappedException) {
            Looper.getMainLooper().getThread().getUncaughtExceptionHandler().uncaughtException(t, e);
        }
        Debugger.reportUncaught(e, t);
    }
}
