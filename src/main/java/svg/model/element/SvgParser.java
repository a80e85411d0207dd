/*
 * Turns SVG markup into an SvgDocument with a pull parser. parse makes the input a single <svg>
 * root, and readChildren then reads one nesting level at a time. readElement builds the element
 * for each known tag and recurses into groups. readText and skip use up a tag's content, so every
 * reader stops on its own tag's end tag. Each element takes its attributes through readSvg and
 * then computes its bounds.
 */
package svg.model.element;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads SVG markup into elements: a whole {@code <svg>} document or the tags of its content.
 * {@code <image>}, {@code <audio>}, {@code <text>} (a {@code <tspan>} a line), {@code <line>} and
 * {@code <g>} are read; other tags are skipped with their content. Blank text between the tspans
 * of a text is layout, not text.
 */
public final class SvgParser {

    private SvgParser() {
    }

    public static SvgDocument parse(String svg) throws XmlPullParserException, IOException {
        SvgDocument document = new SvgDocument();
        String content = svg.trim();
        // Drops an XML declaration by keeping only what follows the first "?>".
        if (content.startsWith("<?xml")) {
            content = content.substring(content.indexOf("?>") + 2).trim();
        }
        // Bare fragments of content get a <svg> root, so the parser sees one root element.
        if (!content.startsWith("<svg")) {
            content = "<svg>" + content + "</svg>";
        }
        XmlPullParser parser = Xml.newPullParser();
        // With namespaces off, prefixed attributes keep names such as "xlink:href", which SvgImage
        // looks up.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(new StringReader(content));
        // Stops on the root start tag; its children go straight into the document, so the root
        // itself becomes no element.
        parser.nextTag();
        readChildren(parser, document.getElements());
        return document;
    }

    private static void readChildren(XmlPullParser parser, List<? super SvgElement> out)
            throws XmlPullParserException, IOException {
        // The parent's depth: its end tag is reported at that same depth and ends the loop.
        int depth = parser.getDepth();
        while (true) {
            int event = parser.next();
            if (event == XmlPullParser.END_DOCUMENT
                    || (event == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
                return;
            }
            if (event == XmlPullParser.START_TAG) {
                SvgElement element = readElement(parser);
                if (element != null) {
                    out.add(element);
                }
            }
        }
    }

    private static SvgElement readElement(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Attributes are captured now, while the parser is still on the start tag. LinkedHashMap
        // keeps their order, so unread attributes are written back in the same order.
        Map<String, String> attrs = new LinkedHashMap<>();
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            attrs.put(parser.getAttributeName(i), parser.getAttributeValue(i));
        }
        SvgElement element;
        switch (parser.getName()) {
            case "image":
                element = new SvgImage();
                // Uses up the tag's content, so the next event readChildren sees comes after this
                // tag's end.
                skip(parser);
                break;
            case "audio":
                element = new SvgAudio();
                skip(parser);
                break;
            case "line":
                element = new SvgLine();
                skip(parser);
                break;
            case "text":
                SvgText text = new SvgText();
                text.setText(readText(parser));
                element = text;
                break;
            case "g":
            case "svg":
                SvgGroup group = new SvgGroup();
                readChildren(parser, group.children);
                element = group;
                break;
            default:
                // Unknown tags are skipped together with all their content, and null keeps them
                // out of the list.
                skip(parser);
                return null;
        }
        element.readSvg(attrs);
        element.updateBounds();
        return element;
    }

    private static String readText(XmlPullParser parser) throws XmlPullParserException, IOException {
        StringBuilder sb = new StringBuilder();
        int depth = parser.getDepth();
        while (true) {
            int event = parser.next();
            if (event == XmlPullParser.END_DOCUMENT
                    || (event == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
                return sb.toString();
            }
            // A line break goes before each tspan once there is text, so
            // <tspan>a</tspan><tspan>b</tspan> gives "a\nb".
            if (event == XmlPullParser.START_TAG && "tspan".equals(parser.getName()) && sb.length() > 0) {
                sb.append('\n');
            } else if (event == XmlPullParser.TEXT && !(parser.getDepth() == depth && parser.isWhitespace())) {
                sb.append(parser.getText());
            }
        }
    }

    private static void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Depth of the skipped tag; it returns on that tag's matching end tag.
        int depth = parser.getDepth();
        while (true) {
            int event = parser.next();
            if (event == XmlPullParser.END_DOCUMENT
                    || (event == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
                return;
            }
        }
    }
}
