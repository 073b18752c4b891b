/*
 * Builds a map from each absolute font file path to the name TTFAnalyzer reads from that file,
 * scanning only the system font folder. A file counts when its lowercased name ends in "ttf" or
 * "otf", and files that yield no name are left out.
 */
package info.fenrivio.mobile.util;

import java.io.File;
import java.util.HashMap;

public class FontManager {
    public static HashMap<String, String> enumerateFonts()
    {
        TTFAnalyzer analyzer = new TTFAnalyzer();
        String[] fontDirs = {"/system/fonts"};
        HashMap<String, String> fontlist = new HashMap<String, String>();

        for (String dir : fontDirs) {
            File d = new File(dir);

            if (d.exists()) {
                File[] flist = d.listFiles();
                if (flist == null) continue;

                for (File file : flist) {
                    if (file.getName().toLowerCase().endsWith("ttf") || file.getName().toLowerCase().endsWith("otf")) {
                        String fontName = analyzer.getTtfFontName(file.getAbsolutePath());

                        if (fontName != null) {
                            fontlist.put(file.getAbsolutePath(), fontName);
                        }
                    }
                }
            }
        }

        // Returns null rather than an empty map when nothing was found, so callers must check for
        // null.
        return fontlist.isEmpty() ? null : fontlist;
    }
}
