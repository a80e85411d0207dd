/*
 * Stand-in for the Radaee PDF renderer's page (com.radaee.pdf.Page, a vendor library, not to
 * be had here): only its annotation type, which the viewer's callbacks name.
 */
package com.radaee.pdf;

public class Page {
    public static class Annotation {
    }
}
