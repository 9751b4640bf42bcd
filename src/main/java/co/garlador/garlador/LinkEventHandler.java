package co.garlador.garlador;

import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Hands what the API server says about this user to the SDK and the host: the user id the server
 * assigns (stored, given to the referral code provider and to the user id listener) and the
 * share-opened notifications. Link clicks go the same way to the host's {@link EventListener}.
 * Host callbacks are posted through FileUtils.runOnHandler.
 */
class LinkEventHandler implements ShareListener {
    /**
     * Changing this key makes every stored user id unreadable, so the next answer counts as a new
     * id.
     */
    private static final String USER_ID_KEY = "garlador-referral-link";

    private final ReferralCodeProvider referralCodeProvider;
    private final SharedPreferences preferences;
    @Nullable
    private final BaseEventListener listener;
    @Nullable
    private volatile Garlador$OnUserIdReceivedListener userIdListener;

    LinkEventHandler(@NonNull ReferralCodeProvider referralCodeProvider,
                     @NonNull SharedPreferences preferences,
                     @Nullable BaseEventListener listener) {
        this.referralCodeProvider = referralCodeProvider;
        this.preferences = preferences;
        this.listener = listener;
    }

    /**
     * The listener hears the user id once it is known: at once when it is already stored,
     * otherwise when the server assigns it.
     */
    synchronized void setUserIdListener(@NonNull Garlador$OnUserIdReceivedListener userIdListener) {
        BaseEventSource.handlerHolder.set(FileUtils.createMainHandler("OnUserIdReceivedListener"));
        this.userIdListener = userIdListener;

        // A listener set before any id arrives hears nothing here and waits for onReferralCode.
        String userId = preferences.getString(USER_ID_KEY, null);
        if (userId != null) {
            notifyUserId(userIdListener, userId);
        }
    }

    /**
     * Every events answer repeats the user id; the listener hears it only when it is new.
     * Synchronized with setUserIdListener, so a listener set meanwhile hears the id once.
     */
    @Override
    public synchronized void onReferralCode(@NonNull String userId) {
        String storedUserId = preferences.getString(USER_ID_KEY, null);
        // The provider gets the id on every answer, even an unchanged one, before a repeat is
        // dropped.
        referralCodeProvider.setUserId(userId);
        // A repeated id stops here, so the preference write and the listener run only when the id
        // changes.
        if (userId.equals(storedUserId)) {
            return;
        }

        // apply writes to disk in the background, but the in-memory preferences already hold the
        // id, so the next answer reads it as stored.
        preferences.edit().putString(USER_ID_KEY, userId).apply();
        Debugger.logDebugFormatted("Received user id %s", userId);

        // Read once, so the null test and the call use the same listener.
        final Garlador$OnUserIdReceivedListener userIdListener = this.userIdListener;
        if (userIdListener != null) {
            notifyUserId(userIdListener, userId);
        }
    }

    private void notifyUserId(@NonNull final Garlador$OnUserIdReceivedListener userIdListener,
                              @NonNull final String userId) {
        FileUtils.runOnHandler(userIdListener, new Runnable() {
            @Override
            public void run() {
                userIdListener.onUserIdReceived(userId);
            }
        });
    }

    @Override
    public void onSentShareOpened(@NonNull final SentShareOpenedEvent event) {
        final EventListener eventListener = eventListener();
        // Without an EventListener, share-opened notifications are dropped silently; only link
        // clicks are logged.
        if (eventListener == null) {
            return;
        }
        FileUtils.runOnHandler(eventListener, new Runnable() {
            @Override
            public void run() {
                eventListener.sentShareOpened(event);
            }
        });
    }

    @Override
    public void onReceivedShareOpened(@NonNull final ReceivedShareOpenedEvent event) {
        final EventListener eventListener = eventListener();
        if (eventListener == null) {
            return;
        }
        FileUtils.runOnHandler(eventListener, new Runnable() {
            @Override
            public void run() {
                eventListener.receivedShareOpened(event);
            }
        });
    }

    void dispatch(@NonNull final LinkClickedEvent event) {
        final EventListener eventListener = eventListener();
        if (eventListener == null) {
            Debugger.logDebugFormatted("No EventListener for %s", event);
            return;
        }
        FileUtils.runOnHandler(eventListener, new Runnable() {
            @Override
            public void run() {
                eventListener.linkClicked(event);
            }
        });
    }

    /**
     * Only an {@link EventListener} hears links and notifications; a plain
     * {@link BaseEventListener} hears share results only.
     */
    @Nullable
    private EventListener eventListener() {
        // instanceof is false for null, so a missing listener also gives null.
        if (listener instanceof EventListener) {
            return (EventListener) listener;
        }
        return null;
    }
}
