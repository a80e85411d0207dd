package com.belrazo.binder.ui.annotation.model;

/**
 * The annotation tools. An element reports the tool that makes it (AnnotationElement.getDrawStyle),
 * and a page asks for elements by the tool in use.
 */
public enum ShapeDrawStyle {
    Select,
    Eraser,
    LaserPointer,
    Line,
    Arrow,
    Text,
    Image,
    Signature,
    Sign,
    AudioBubble
}
