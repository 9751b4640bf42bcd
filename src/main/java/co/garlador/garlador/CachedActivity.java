/*
 * Cached record of one activity, keyed as package/activity, holding its label and icon plus a
 * recency timestamp, type flags and an optional score. Equality and hashing use the key alone,
 * while ordering puts the latest lastUsed first.
 */
package co.garlador.garlador;

import androidx.annotation.NonNull;

class CachedActivity implements Comparable {
    private final String key;
    private final CharSequence label;
    private final int icon;
    private volatile long lastUsed = 0;
    private volatile int flags;
    private volatile Integer score;

    /**
     * Casts its argument, so comparing with anything other than a CachedActivity throws
     * ClassCastException.
     */
    @Override
    public int compareTo(@NonNull Object o) {
        return compareByRecency((CachedActivity)o);
    }

    /**
     * The copy carries the flags too, since the hidden check and the default behavior (getScore)
     * read them from the copies ActivityCache hands out.
     */
    CachedActivity(CachedActivity other) {
        label = other.getLabel();
        key = other.getKey();
        icon = other.getIcon();
        lastUsed = other.getLastUsed();
        flags = other.getFlags();
        score = other.score;
    }

    CachedActivity(String activityName, CharSequence label, String packageName, int iconResId) {
        this.label = label;
        this.key = packageName + "/" + activityName;
        this.icon = iconResId;
        flags = 0;
    }

    static String makeKey(String packageName, String activityName) {
        return packageName + "/" + activityName;
    }

    String getKey() {
        return key;
    }

    @Override
    public boolean equals(Object obj) {
        return (obj instanceof CachedActivity)
            && getKey().equals(((CachedActivity)obj).getKey());
    }

    @Override
    public int hashCode() {
        return getKey().hashCode();
    }

    /**
     * Orders by descending lastUsed and breaks ties by key, e.g. lastUsed 200 sorts before 100,
     * and equal times put "a/x" before "b/y".
     */
    public int compareByRecency(@NonNull CachedActivity other) {
        if (other.getLastUsed() < getLastUsed()) {
            return -1;
        } else if (other.getLastUsed() == getLastUsed()) {
            return getKey().compareTo(other.getKey());
        }
        return 1;
    }

    /**
     * A score set through setScore takes precedence; otherwise the flag bits serve as the score.
     */
    int getScore() {
        return score != null ? score : flags;
    }

    int getFlags() {
        return flags;
    }

    void addFlag(int f) {
        flags |= f;
    }

    void setScore(int score) {
        this.score = score;
    }

    /**
     * A value already in the past becomes now plus three days. A value already ahead gains three
     * days shrunk by 0.97 per day of lead beyond three, e.g. five days ahead adds 3 * 0.97^2,
     * about 2.82 days, and the gain never drops below 1 ms.
     */
    void updateLastUsed(long currentTimeMs) {
        synchronized (this) {
            if (lastUsed < currentTimeMs) {
                lastUsed = currentTimeMs + 3 * 24 * 60 * 60 * 1000;
            } else {
                final long days = (lastUsed - currentTimeMs) / (24 * 60 * 60 * 1000);
                final double boost = 3 * 24 * 60 * 60 * 1000 * Math.pow(0.97f, Math.max(days - 3, 0));
                lastUsed += Math.max(1.0, boost);
            }
        }
    }

    void touch() {
        updateLastUsed(HawkSigner.getAdjustedTimeMs());
    }

    synchronized long getLastUsed() {
        return lastUsed;
    }

    synchronized void setLastUsed(long lastUsed) {
        this.lastUsed = lastUsed;
    }

    /**
     * Both name getters split the key at its first slash.
     */
    String getActivityName() {
        return key.substring(key.indexOf("/") + 1);
    }

    int getIcon() {
        return icon;
    }

    CharSequence getLabel() {
        return label;
    }

    String getPackageName() {
        return key.substring(0, key.indexOf("/"));
    }
}
