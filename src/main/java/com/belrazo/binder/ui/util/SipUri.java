package com.belrazo.binder.ui.util;

/**
 * Reads SIP contacts such as {@code "Ann Lee" <sip:ann@example.org>}, {@code <sip:+15551234@pbx>}
 * or {@code sips:bob@example.org;transport=tls}.
 */
public class SipUri {
    /**
     * The parts of a contact; each is "" when the contact has none.
     */
    public static class ParsedSipContactInfos {
        public String displayName = "";
        public String userName = "";
        public String host = "";

        /**
         * "sip:user@host", "sip:host", or "" without a host.
         */
        public String getContactAddress() {
            if (host.isEmpty()) {
                return "";
            }
            return "sip:" + (userName.isEmpty() ? "" : userName + "@") + host;
        }
    }

    /**
     * Never null: a null or unreadable contact gives empty parts.
     */
    public static ParsedSipContactInfos parseSipContact(String contact) {
        ParsedSipContactInfos infos = new ParsedSipContactInfos();
        if (contact == null) {
            return infos;
        }
        String uri = contact.trim();
        int open = uri.indexOf('<');
        int close = uri.lastIndexOf('>');
        if (open >= 0 && close > open) {
            infos.displayName = unquote(uri.substring(0, open).trim());
            uri = uri.substring(open + 1, close).trim();
        }
        int colon = uri.indexOf(':');
        if (uri.startsWith("sip:") || uri.startsWith("sips:") || uri.startsWith("tel:")) {
            uri = uri.substring(colon + 1);
        }
        int params = uri.indexOf(';');
        if (params >= 0) {
            uri = uri.substring(0, params);
        }
        int at = uri.indexOf('@');
        if (at >= 0) {
            infos.userName = uri.substring(0, at);
            infos.host = uri.substring(at + 1);
        } else {
            infos.host = uri;
        }
        return infos;
    }

    private static String unquote(String name) {
        if (name.length() >= 2 && name.startsWith("\"") && name.endsWith("\"")) {
            return name.substring(1, name.length() - 1);
        }
        return name;
    }

    /**
     * The user part when it is a phone number (digits with an optional leading '+', and the
     * separators - . space ( )), else "".
     */
    public static String getPhoneNumber(ParsedSipContactInfos infos) {
        String user = infos == null ? "" : infos.userName;
        return user.matches("\\+?[0-9][0-9 .()\\-]*") ? user : "";
    }
}
