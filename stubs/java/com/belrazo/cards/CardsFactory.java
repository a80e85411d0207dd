/*
 * Stand-in for the card renderer of the collaboration SDK (com.belrazo.cards), a separate vendor
 * module not to be had here. It shows a card's JSON as plain rows: each text value of the card
 * (and of the objects and arrays in it) as one line, "label: value" where the object has a label.
 */
package com.belrazo.cards;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.Iterator;

public final class CardsFactory {
    private static int sBrandingColor;

    private CardsFactory() {
    }

    public static void setBrandingColor(int color) {
        sBrandingColor = color;
    }

    /**
     * The card as rows of text; an unreadable card gives one row with its text. An editable card
     * shows its rows in the branding colour.
     */
    public static View createDetailView(Context context, String cardJson, boolean editable, Object listener) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        try {
            addRows(context, layout, new JSONTokener(cardJson).nextValue(), editable);
        } catch (JSONException e) {
            addRow(context, layout, cardJson, editable);
        }
        return layout;
    }

    private static void addRows(Context context, LinearLayout layout, Object value, boolean editable) {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            String label = object.optString("label", null);
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object child = object.opt(key);
                if ("label".equals(key)) {
                    continue;
                }
                if (child instanceof JSONObject || child instanceof JSONArray) {
                    addRows(context, layout, child, editable);
                } else if (label != null) {
                    addRow(context, layout, label + ": " + child, editable);
                } else {
                    addRow(context, layout, String.valueOf(child), editable);
                }
            }
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) {
                addRows(context, layout, array.opt(i), editable);
            }
        } else if (value != null) {
            addRow(context, layout, String.valueOf(value), editable);
        }
    }

    private static void addRow(Context context, LinearLayout layout, String text, boolean editable) {
        TextView row = new TextView(context);
        row.setText(text);
        if (editable) {
            row.setTextColor(sBrandingColor);
        }
        layout.addView(row);
    }
}
