/*
 * Compresses one file into a zip archive with a single entry named after the input file's name,
 * copying through a 50000-byte buffer. zipFile returns true only if every step up to closing the
 * archive finishes without an IOException. Any failure prints the stack trace and returns false.
 */
package info.fenrivio.mobile.util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipFile {

    public static boolean zipFile(File inputFile, File outputFile) {
        final int BUFFER = 50000;

        boolean ret = false;

        ZipOutputStream out = null;
        FileInputStream bis = null;
        try {

            byte data[] = new byte[BUFFER];
            bis = new FileInputStream(inputFile);
            FileOutputStream dest = new FileOutputStream(outputFile);
            out = new ZipOutputStream(new BufferedOutputStream(dest));
            ZipEntry entry = new ZipEntry(inputFile.getName());
            out.putNextEntry(entry);
            int count;
            while (bis.available() > 0) {
                count = bis.read(data);
                out.write(data, 0, count);
            }

            out.closeEntry();
            // Closing writes the zip's closing records and flushes the buffered stream into the
            // output file, and only then is ret set to true.
            out.close();
            ret = true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Runs on success and failure alike. The close helpers skip null streams and only
            // print an IOException raised while closing.
            close(bis);
            close(out);
        }
        return ret;
    }


    private static void close(InputStream is) {
        try {
            if (is!=null)
                is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static void close(OutputStream os) {
        try {
            if (os!=null) os.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
