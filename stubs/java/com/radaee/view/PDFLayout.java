/*
 * Stand-in for the Radaee PDF renderer's page layout (com.radaee.view.PDFLayout, a vendor
 * library, not to be had here): a type the viewer's callbacks name.
 */
package com.radaee.view;

public class PDFLayout {
}
