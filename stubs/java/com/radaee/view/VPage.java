/*
 * Stand-in for the Radaee PDF renderer's page on screen (com.radaee.view.VPage, a vendor
 * library, not to be had here): a type the viewer's callbacks name.
 */
package com.radaee.view;

public class VPage {
}
