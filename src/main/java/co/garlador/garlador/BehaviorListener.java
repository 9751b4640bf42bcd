package co.garlador.garlador;

import androidx.annotation.Nullable;

import java.util.List;

/**
 * Hears the share behaviors the API server gives for this app, and whether it wants simple
 * sharing.
 */
interface BehaviorListener {
    /**
     * Must accept null, since the parameter is nullable.
     */
    void setShareBehaviors(@Nullable List<ShareBehavior> shareBehaviors);

    void setSimpleSharing(boolean simpleSharing);
}
