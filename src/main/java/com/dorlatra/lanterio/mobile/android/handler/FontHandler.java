/*
 * Loads typefaces from the app's "fonts" asset folder by type name and keeps them in a table
 * shared with the Global singleton, keyed by "fonts/<type>.ttf". getTypeface stores the caller's
 * context in a static field before creating the typeface, and getFont reads assets through that
 * field, so getTypeface has to run before getFont is used on its own. On a cache miss,
 * createTypeface asks getFont for "<type>.ttf". A missing file or an asset I/O error gives
 * Typeface.DEFAULT instead of failing.
 */
package com.dorlatra.lanterio.mobile.android.handler;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;

import com.dorlatra.lanterio.mobile.android.global.Global;

import java.io.IOException;
import java.util.Hashtable;

public class FontHandler {
    private static Hashtable typefaceCache;
    private static Context context;
    private static Typeface typeface;

    static {
        // The table reference is taken once, when the class loads, and is never reassigned here,
        // so this class keeps using that table from then on.
        typefaceCache = Global.getInstance().typefaceCache;
    }

    /**
     * Returns a loaded custom font based on the given type param.
     *
     * @param type The type of the font to load.
     */
    private static Typeface createTypeface(String type) {
        String fontPath;
        String fontName;
        fontPath = getfontPath(type);
        fontName = getfontName(type);
        // Example: type "Roboto" gives the cache key "fonts/Roboto.ttf" and the asset name
        // "Roboto.ttf".
        if (!typefaceCache.containsKey(fontPath)) {
            try {
                if (fontName == null) {
                    return Typeface.DEFAULT;
                } else {
                    // When getFont finds no file, it returns Typeface.DEFAULT and that result is
                    // cached too, so later calls for the same type skip the asset lookup.
                    typefaceCache.put(fontPath, getFont(fontName));
                }
            } catch (Exception e) {
                return Typeface.DEFAULT;
            }
        }
        return (Typeface) typefaceCache.get(fontPath);
    }

    public static Object getFont(String fontName) {
        String fontPath = "fonts/";
        AssetManager assets = context.getAssets();
        boolean fileCheck = false;
        Typeface typeface = Typeface.DEFAULT;
        try {
            String files[] = assets.list("fonts");
            for (String file : files) {
                // The name is matched without regard to case, but the path is built from the name
                // as listed in assets, so "roboto.TTF" on disk still loads.
                if (file.equalsIgnoreCase(fontName)) {
                    fileCheck = true;
                    fontPath += file;
                    typeface = Typeface.createFromAsset(context.getAssets(), fontPath);
                    break;
                }
            }
            if (!fileCheck)
                return Typeface.DEFAULT;
            else
                return typeface;
        } catch (IOException e) {
            return Typeface.DEFAULT;
        }
    }

    private static String getfontPath(String type) {
        return "fonts/" + type + ".ttf";
    }

    private static String getfontName(String type) {
        return type + ".ttf";
    }


    public static Typeface getTypeface(Context contextTemp, String fontType) {
        // The context is kept in a static field, so it outlives this call and is replaced by the
        // next caller's context.
        context = contextTemp;
        return createTypeface(fontType);
    }


}
