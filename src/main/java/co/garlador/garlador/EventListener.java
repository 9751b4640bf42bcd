package co.garlador.garlador;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

/**
 * Listens to share link clicks and to the server's notifications about opened shares, besides the
 * share outcomes of {@link BaseEventListener}. Set it with
 * {@link GarladorConfig#eventListener(EventListener)}.
 */
@Keep
public interface EventListener extends BaseEventListener {
    /**
     * Called when the app was opened from a share link.
     * @param event The link and its referral code.
     */
    void linkClicked(@NonNull LinkClickedEvent event);

    /**
     * Called when a share this user sent has been opened.
     * @param event The opened share.
     */
    void sentShareOpened(@NonNull SentShareOpenedEvent event);

    /**
     * Called when this user opened a share sent by someone else.
     * @param event The opened share.
     */
    void receivedShareOpened(@NonNull ReceivedShareOpenedEvent event);
}
