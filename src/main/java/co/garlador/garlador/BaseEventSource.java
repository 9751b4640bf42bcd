package co.garlador.garlador;

import android.os.Handler;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Base of the callbacks a host hands to the SDK. Callbacks are posted to the Handler held here;
 * when it holds none they run on the thread that delivers them.
 */
public interface BaseEventSource {
    /**
     * One holder for every kind of callback, set where a callback is installed and read by
     * FileUtils.runOnHandler on other threads.
     */
    AtomicReference<Handler> handlerHolder = new AtomicReference<>();
}
