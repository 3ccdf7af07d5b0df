package com.myapp.utils;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

// Icon names of the dropdown menu as HTML entities of Unicode symbols (no icon font file ships).
public class IconFontUtils {
    /**
     * Returned for null and unknown names, so callers always get a glyph.
     */
    private static final String DEFAULT_GLYPH = "&#8226;";
    private static final Map<String, String> GLYPHS = new HashMap<>();

    static {
        // Filled once when the class loads and only read afterwards. The values are entities, so
        // they render only where HTML is parsed.
        GLYPHS.put("home", "&#8962;");
        GLYPHS.put("back", "&#8592;");
        GLYPHS.put("forward", "&#8594;");
        GLYPHS.put("refresh", "&#8635;");
        GLYPHS.put("scan", "&#9635;");
        GLYPHS.put("share", "&#8599;");
        GLYPHS.put("menu", "&#9776;");
        GLYPHS.put("more", "&#8943;");
    }

    // Nothing to load: the glyphs are plain Unicode symbols, so no font file is read.
    public static void init(Context context) {
    }

    // HTML of the glyph for an icon name; a bullet for unknown names.
    public static String getFontString(String icon) {
        String glyph = icon == null ? null : GLYPHS.get(icon);
        return glyph == null ? DEFAULT_GLYPH : glyph;
    }
}
