package info.fenrivio.mobile.util;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;

/**
 * Reads the family name of a TrueType or OpenType font from the font file's name table.
 */
public class TTFAnalyzer {
    private static final int TAG_NAME = 0x6E616D65; // "name"
    private static final int NAME_ID_FAMILY = 1;
    private static final int PLATFORM_WINDOWS = 3;

    /**
     * Returns the font's family name, or null when the file can't be read as a font or has no
     * family name.
     */
    public String getTtfFontName(String fontFilename) {
        try (RandomAccessFile file = new RandomAccessFile(fontFilename, "r")) {
            int version = file.readInt();
            // TrueType outlines (1.0 or "true") or CFF outlines ("OTTO").
            if (version != 0x00010000 && version != 0x74727565 && version != 0x4F54544F) {
                return null;
            }
            int numTables = file.readUnsignedShort();
            file.skipBytes(6);

            for (int i = 0; i < numTables; i++) {
                int tag = file.readInt();
                file.skipBytes(4);
                long offset = file.readInt() & 0xFFFFFFFFL;
                file.skipBytes(4);
                if (tag == TAG_NAME) {
                    return readFamilyName(file, offset);
                }
            }
        } catch (IOException | RuntimeException e) {
            // Not a font, or a damaged one.
        }
        return null;
    }

    private String readFamilyName(RandomAccessFile file, long tableOffset) throws IOException {
        file.seek(tableOffset + 2);
        int count = file.readUnsignedShort();
        long storage = tableOffset + file.readUnsignedShort();

        for (int i = 0; i < count; i++) {
            file.seek(tableOffset + 6 + i * 12L);
            int platformId = file.readUnsignedShort();
            file.skipBytes(4);
            int nameId = file.readUnsignedShort();
            int length = file.readUnsignedShort();
            int offset = file.readUnsignedShort();

            if (nameId == NAME_ID_FAMILY) {
                byte[] bytes = new byte[length];
                file.seek(storage + offset);
                file.readFully(bytes);
                // Windows and Unicode names are UTF-16BE; Macintosh names are single bytes.
                String charset = (platformId == PLATFORM_WINDOWS || platformId == 0) ? "UTF-16BE" : "ISO-8859-1";
                return new String(bytes, Charset.forName(charset));
            }
        }
        return null;
    }
}
