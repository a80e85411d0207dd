package app.message;

import com.google.android.gms.internal.firebase_messaging.zze;

public final class Message2 {

    public final static class Builder {
        private MessageEvent data = null;

        Builder() {
        }

        public Message2 build() {
            return new Message2(this.data);
        }

        public Builder setData(MessageEvent event) {
            this.data = event;
            return this;
        }
    }

        /**
         * Built with no data, so getData() on this instance returns null.
         */
        private static final Message2 EMPTY = new Builder().build();
        private final MessageEvent data;

        Message2(MessageEvent event) {
            this.data = event;
        }

        public static Builder builder() {
            return new Builder();
        }

        public MessageEvent getData() {
            return this.data;
        }

        /**
         * Serialization is delegated entirely to zze.zza.
         */
        public byte[] toByteArray() {
            return zze.zza(this);
        }
}
