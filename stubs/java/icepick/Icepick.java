/*
 * Stand-in for Icepick (icepick.Icepick, a library not served by Maven Central): saves the
 * instance state fields of an object into a Bundle and restores them. Icepick saves the fields
 * marked @State, which it requires to be neither private nor static; this stand-in saves every
 * such field of the object's own class whose value a Bundle can hold (primitives, strings,
 * Parcelable and Serializable values, enums among them).
 */
package icepick;

import android.os.Bundle;
import android.os.Parcelable;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public final class Icepick {
    private Icepick() {
    }

    private static String key(Object target, Field field) {
        return "icepick:" + target.getClass().getName() + "." + field.getName();
    }

    private static boolean isState(Field field) {
        int modifiers = field.getModifiers();
        return !Modifier.isPrivate(modifiers) && !Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers)
                && !field.isSynthetic();
    }

    public static void saveInstanceState(Object target, Bundle state) {
        if (state == null) {
            return;
        }
        for (Field field : target.getClass().getDeclaredFields()) {
            if (!isState(field)) {
                continue;
            }
            try {
                field.setAccessible(true);
                Object value = field.get(target);
                if (value instanceof Parcelable) {
                    state.putParcelable(key(target, field), (Parcelable) value);
                } else if (value instanceof Serializable) {
                    state.putSerializable(key(target, field), (Serializable) value);
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static void restoreInstanceState(Object target, Bundle state) {
        if (state == null) {
            return;
        }
        for (Field field : target.getClass().getDeclaredFields()) {
            if (!isState(field) || !state.containsKey(key(target, field))) {
                continue;
            }
            try {
                field.setAccessible(true);
                field.set(target, state.get(key(target, field)));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
