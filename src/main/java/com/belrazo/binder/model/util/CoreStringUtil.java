package com.belrazo.binder.model.util;

/**
 * Name helpers of the model.
 */
public class CoreStringUtil {
    /**
     * "first last" from the parts that are set; without both, the e-mail; without it, the
     * fallback.
     */
    public static String getFullName(String firstName, String lastName, String email, String fallback) {
        StringBuilder name = new StringBuilder();
        if (firstName != null && !firstName.trim().isEmpty()) {
            name.append(firstName.trim());
        }
        if (lastName != null && !lastName.trim().isEmpty()) {
            if (name.length() > 0) {
                name.append(' ');
            }
            name.append(lastName.trim());
        }
        if (name.length() > 0) {
            return name.toString();
        }
        return email != null && !email.isEmpty() ? email : fallback;
    }
}
