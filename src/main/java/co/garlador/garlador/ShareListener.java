package co.garlador.garlador;

import androidx.annotation.NonNull;

/**
 * Hears what the API server says about this user: the user id part of the referral code it
 * assigned, and the share-opened notifications of its events responses.
 */
interface ShareListener {
    void onReferralCode(@NonNull String referralCode);

    /**
     * Called when someone opened a share this user sent.
     */
    void onSentShareOpened(@NonNull SentShareOpenedEvent event);

    /**
     * Called when this user opened someone else's share.
     */
    void onReceivedShareOpened(@NonNull ReceivedShareOpenedEvent event);
}
