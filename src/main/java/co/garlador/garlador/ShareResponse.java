package co.garlador.garlador;

import androidx.annotation.Nullable;

import java.util.List;

/**
 * The "data" array maps to shares. "notifications" may be absent and left null.
 */
class ShareResponse {

    @JsonField(name = "data")
    List<Share> shares;

    @JsonField(name = "notifications")
    @Nullable
    List<NotificationEvent> notifications;

    private ShareResponse() {}
}
