/*
 * Stand-in for the Radaee PDF renderer's document (com.radaee.pdf.Document, a vendor library
 * with a native part, not to be had here). Open reads the file and checks it as the renderer
 * does: 0 opened, -1 a password is needed, -2 an encryption it cannot open, -3 not a PDF,
 * -10 no readable file at the path. Pages are counted by their page objects.
 */
package com.radaee.pdf;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Document {
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![a-zA-Z])");

    private int pageCount = -1;

    public int Open(String path, String password) {
        File file = path == null ? null : new File(path);
        if (file == null || !file.isFile() || !file.canRead()) {
            return -10;
        }
        String text;
        try {
            text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
        } catch (IOException e) {
            return -10;
        }
        if (!text.startsWith("%PDF-")) {
            return -3;
        }
        if (text.contains("/Encrypt")) {
            return password == null || password.isEmpty() ? -1 : -2;
        }
        int count = 0;
        Matcher matcher = PAGE.matcher(text);
        while (matcher.find()) {
            count++;
        }
        pageCount = count;
        return 0;
    }

    /** The pages of the open document; -1 when none is open. */
    public int GetPageCount() {
        return pageCount;
    }

    public void Close() {
        pageCount = -1;
    }
}
