/*
 * Immutable holder for one MessagingClientEvent, built through a Builder whose setData can be
 * called repeatedly before build. build passes the builder's current event to the constructor.
 */
package app.message;

import com.google.android.gms.internal.firebase_messaging.zze;
import com.google.firebase.messaging.reporting.MessagingClientEvent;

public final class Message2 {

    public final static class Builder {
        private MessagingClientEvent data = null;

        Builder() {
        }

        public Message2 build() {
            return new Message2(this.data);
        }

        public Builder setData(MessagingClientEvent event) {
            this.data = event;
            return this;
        }
    }

        /**
         * Built without calling setData, so this instance holds a null event.
         */
        private static final Message2 EMPTY = new Builder().build();
        private final MessagingClientEvent data;

        Message2(MessagingClientEvent event) {
            this.data = event;
        }

        public static Builder builder() {
            return new Builder();
        }

        public MessagingClientEvent getData() {
            return this.data;
        }

        public byte[] toByteArray() {
            // Serialization is handed entirely to zze.zza with this instance.
            return zze.zza(this);
        }
}
