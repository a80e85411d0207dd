/*
 * Models whether constraints are satisfied as a closed set of two cases: the single shared
 * ConstraintsMet instance, or a ConstraintsNotMet carrying an int reason. ConstraintsNotMet
 * compares, hashes and prints by its reason, so two instances with the same reason are equal,
 * while ConstraintsMet relies on identity.
 */
package app.state;

import kotlin.jvm.internal.DefaultConstructorMarker;

public abstract class ConstraintState {

    public static final class ConstraintsMet extends ConstraintState {
        /**
         * Created once in the static block; the private constructor keeps it the only instance.
         */
        public static final ConstraintState.ConstraintsMet INSTANCE;

        private ConstraintsMet() {
            super(null);
        }

        static {
            ConstraintState.ConstraintsMet instance = new ConstraintState.ConstraintsMet();
            INSTANCE = instance;
        }
    }

    public static final class ConstraintsNotMet extends ConstraintState {
        private final int reason;

        public ConstraintsNotMet(int reason) {
            super(null);
            this.reason = reason;
        }

        public final int getReason() {
            return this.reason;
        }

        /**
         * Equal only to another ConstraintsNotMet with the same reason, which matches hashCode.
         */
        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            } else if (!(other instanceof ConstraintState.ConstraintsNotMet)) {
                return false;
            } else {
                ConstraintState.ConstraintsNotMet that = (ConstraintState.ConstraintsNotMet) other;
                return this.reason == that.reason;
            }
        }

        @Override
        public int hashCode() {
            return Integer.hashCode(this.reason);
        }

        @Override
        public String toString() {
            return "ConstraintsNotMet(reason=" + this.reason + ")";
        }
    }

    private ConstraintState() {
    }

    /**
     * Subclasses pass null for the marker, which only routes the call to the private constructor.
     */
    public ConstraintState(DefaultConstructorMarker marker) {
        this();
    }
}
