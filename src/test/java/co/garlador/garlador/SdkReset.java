package co.garlador.garlador;

import java.lang.reflect.Field;

/**
 * Test support. All tests share one Robolectric sandbox and the SDK's classes are not
 * instrumented, so its statics outlive a test; each test class calls {@link #reset()} in its
 * {@code @Before} to start as a new process would, from no SDK instance.
 */
final class SdkReset {
    private SdkReset() {
    }

    /**
     * Any new static state the SDK keeps must be cleared here as well, or it carries into the next
     * test class.
     */
    static void reset() throws Exception {
        set(Garlador.class, null, "instance", null);
        set(Garlador.class, null, "pendingDeepLink", null);
        set(Garlador.class, null, "resetPending", false);
        set(ComponentFactory.class, null, "instance", null);
        set(Debugger.class, Debugger.instance, "sink", null);
        set(Debugger.class, Debugger.instance, "pendingDebugData", null);
        Garlador.setDebug(false);
        BaseEventSource.handlerHolder.set(null);
        HawkSigner.setServerTimeOffsetMs(0);
        set(ShareEvent.class, null, "hostVersion", null);
        set(RecordingFactory.class, null, "defaultCapturer", null);
        GifEncoder.defaultColorTable = GifColorTable.DYNAMIC;
        SharingManager.clearShareInProgress();
    }

    private static void set(Class<?> type, Object target, String name, Object value) throws Exception {
        // A renamed field throws NoSuchFieldException here, so reset fails loudly instead of
        // leaving state behind.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
