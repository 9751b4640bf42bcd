package co.garlador.garlador;

/**
 * Raw ThreadLocal, so callers cast; each thread builds its own IsoDateFormat.
 */
final class IsoDateFormatHolder extends ThreadLocal {
    @Override
    protected Object initialValue() {
        return createInstance();
    }

    /**
     * @return an instance initialized with the current default time zone.
     */
    protected IsoDateFormat createInstance() {
        // Captures the default time zone at creation on each thread.
        return new IsoDateFormat();
    }
}
