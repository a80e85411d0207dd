/*
 * Closes a resource without losing an exception that is already propagating. With no pending
 * cause, a close failure is thrown as is; with a cause, it is attached to that cause as
 * suppressed. Anything thrown leaves through sneakyThrow unchecked.
 */
package app.io;

import java.io.Closeable;
import kotlin.ExceptionsKt;

public abstract class Closeables {
    public static final void closeAndSuppress(Closeable closeable, Throwable cause) {
        try {
            if (closeable != null) {
                // Without a pending cause there is nothing to attach to, so a close failure
                // escapes directly.
                if (cause == null) {
                    closeable.close();
                    return;
                }
                try {
                    closeable.close();
                } catch (Throwable closeException) {
                    ExceptionsKt.addSuppressed(cause, closeException);
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable is rethrown unchanged and
        // nothing is returned.
        throw (T) thrown;
    }
}
