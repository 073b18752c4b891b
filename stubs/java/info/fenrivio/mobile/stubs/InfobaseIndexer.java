// Stand-in infobase builder used by UpdateServer: reads the sample sources (stubs/data) and writes
// flat Lucene 4.7 indexes with the fields the app reads (Bible verse blocks, message blocks), then zips them.
package info.fenrivio.mobile.stubs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.analysis.util.CharArraySet;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field.Store;
import org.apache.lucene.document.FieldType;
import org.apache.lucene.document.IntField;
import org.apache.lucene.document.LongField;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;

public class InfobaseIndexer {
    public static final String BIBLE_SUFFIX = ".bible.txt";
    public static final String MESSAGE_SUFFIX = ".messages.txt";
    public static final String CANON_FILE = "bible_chapters.txt";
    /** Message ids are 100 + message number; block ids are messageId * 1000 + block. */
    public static final int MESSAGE_ID_BASE = 100;

    private static final Pattern VERSE_LINE = Pattern.compile("(\\d+):(\\d+)(?:-(\\d+))?\\s+(.*)");
    private static final Pattern CITATIONS = Pattern.compile("\\s*\\{([^}]*)\\}\\s*");
    // NumericQuery and the app's NumericRangeQuery calls use precision step 4.
    private static final FieldType INT = numeric(IntField.TYPE_STORED);
    private static final FieldType LONG = numeric(LongField.TYPE_STORED);

    private static FieldType numeric(FieldType base) {
        FieldType type = new FieldType(base);
        type.setNumericPrecisionStep(4);
        type.freeze();
        return type;
    }

    /** One source file: "key: value" header lines, then body lines ("#" lines and blank lines are skipped). */
    public static class Source {
        public final String type;
        public final Map<String, String> header = new LinkedHashMap<>();
        final List<String> copyright = new ArrayList<>();
        final List<String> body = new ArrayList<>();

        Source(File file) throws IOException {
            type = file.getName().endsWith(BIBLE_SUFFIX) ? "B" : "M";
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                if (line.trim().isEmpty() || line.startsWith("#")) continue;
                int colon = line.indexOf(':');
                if (body.isEmpty() && !line.startsWith("==") && colon > 0 && line.substring(0, colon).matches("[A-Za-z]+")) {
                    String key = line.substring(0, colon).trim(), value = line.substring(colon + 1).trim();
                    if (key.equals("copyright")) copyright.add(value); else header.put(key, value);
                } else {
                    body.add(line);
                }
            }
        }

        public String code() { return header.get("code"); }
        public String get(String key, String fallback) { return header.getOrDefault(key, fallback); }
        public int revision() { return Integer.parseInt(get("revision", "1")); }
    }

    /** One message block, parsed from a message source. */
    static class Block {
        int messageNum, block;
        long messageId, blockId;
        String refNum, title, location, date, oldTitle, text;
        List<Integer> verseIds = new ArrayList<>();
    }

    private final File dataDir;
    private final List<int[]> canon = new ArrayList<>();            // {bookId, verses} per canon chapter
    private final Map<Integer, int[]> chapters = new HashMap<>();   // bookId*1000+chapter -> {chapterId, verseIdBase}

    public InfobaseIndexer(File dataDir) throws IOException {
        this.dataDir = dataDir;
        int verseBase = 0, previousBook = 0, chapter = 0;
        // The canon table is the app's own asset, read from the project folder.
        for (String line : Files.readAllLines(new File("src/main/assets", CANON_FILE).toPath(), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#")) continue;
            String[] parts = line.split(",");
            int bookId = Integer.parseInt(parts[0].trim()), verses = Integer.parseInt(parts[1].trim());
            chapter = (bookId == previousBook) ? chapter + 1 : 1;
            previousBook = bookId;
            canon.add(new int[] {bookId, verses});
            chapters.put(bookId * 1000 + chapter, new int[] {canon.size(), verseBase});
            verseBase += verses;
        }
    }

    /** Bible sources first, then message sources, each sorted by file name. */
    public List<Source> sources() throws IOException {
        File[] files = dataDir.listFiles();
        Arrays.sort(files);
        List<Source> list = new ArrayList<>();
        for (String suffix : new String[] {BIBLE_SUFFIX, MESSAGE_SUFFIX}) {
            for (File file : files) {
                if (file.getName().endsWith(suffix)) list.add(new Source(file));
            }
        }
        return list;
    }

    /** Chapter id: running chapter index in the canon table, Genesis 1 = 1 (as BibleInfobase.chapterId reads the toc). */
    public int chapterId(int bookId, int chapter) { return canonChapter(bookId, chapter)[0]; }

    /** Verse id: running verse number in the canon table, Genesis 1:1 = 1. */
    public int verseId(int bookId, int chapter, int verse) {
        int[] c = canonChapter(bookId, chapter);
        if (verse < 1 || verse > canon.get(c[0] - 1)[1]) throw new IllegalArgumentException("no verse " + bookId + ":" + chapter + ":" + verse);
        return c[1] + verse;
    }

    private int[] canonChapter(int bookId, int chapter) {
        int[] c = chapters.get(bookId * 1000 + chapter);
        if (c == null) throw new IllegalArgumentException("no chapter " + bookId + ":" + chapter);
        return c;
    }

    /** Builds the flat index of one source into an empty folder; returns its title count (chapters or messages). */
    public int buildIndex(Source source, List<Source> all, File folder) throws IOException {
        IndexWriterConfig config = new IndexWriterConfig(Version.LUCENE_47,
            new StandardAnalyzer(Version.LUCENE_47, CharArraySet.EMPTY_SET));
        config.setOpenMode(IndexWriterConfig.OpenMode.CREATE);
        try (Directory dir = FSDirectory.open(folder); IndexWriter writer = new IndexWriter(dir, config)) {
            return source.type.equals("B") ? writeBible(writer, source, citations(all)) : writeMessages(writer, source);
        }
    }

    private int writeBible(IndexWriter writer, Source source, Map<Integer, List<Long>> citedBy) throws IOException {
        int bookId = 0, chapterNum = 0, lastChapter = 0;
        String bookName = null;
        for (String line : source.body) {
            if (line.startsWith("==")) {
                String[] parts = line.substring(2).trim().split("\\s+", 2);
                bookId = Integer.parseInt(parts[0]);
                bookName = parts[1];
                lastChapter = 0;
                continue;
            }
            Matcher m = VERSE_LINE.matcher(line);
            if (!m.matches() || bookName == null) throw new IOException("bad Bible line: " + line);
            int chapter = Integer.parseInt(m.group(1)), first = Integer.parseInt(m.group(2));
            int last = m.group(3) == null ? first : Integer.parseInt(m.group(3));
            if (chapter != lastChapter) chapterNum++;
            lastChapter = chapter;

            Document doc = new Document();
            List<Long> blockIds = new ArrayList<>();
            doc.add(new LongField("primaryKey", verseId(bookId, chapter, first), LONG));
            doc.add(new StringField("reference", bookName + " " + chapter + ":" + first + (last > first ? "-" + last : ""), Store.YES));
            doc.add(new TextField("content", m.group(4), Store.YES));
            for (int verse = first; verse <= last; verse++) {
                int verseId = verseId(bookId, chapter, verse);
                doc.add(new IntField("verseId", verseId, INT));
                for (long blockId : citedBy.getOrDefault(verseId, List.of())) {
                    if (!blockIds.contains(blockId)) blockIds.add(blockId);
                }
            }
            for (int verse = first; verse <= last; verse++) doc.add(new IntField("verse", verse, INT));
            doc.add(new IntField("bookId", bookId, INT));
            doc.add(new IntField("chapterId", chapterId(bookId, chapter), INT));
            doc.add(new IntField("chapterNum", chapterNum, INT));
            doc.add(new IntField("chapter", chapter, INT));
            doc.add(new StringField("bookName", bookName, Store.YES));
            doc.add(new StringField("testament", bookId > 39 ? "NT" : "OT", Store.YES));
            if (!blockIds.isEmpty()) doc.add(new TextField("blockIds", join(blockIds), Store.NO));
            doc.add(new IntField("blockIdCount", blockIds.size(), INT));
            writer.addDocument(doc);
        }

        // Special documents, found by their reference term; their content is stored only, so text searches skip them.
        StringBuilder toc = new StringBuilder();
        for (int i = 0, chapter = 0; i < canon.size(); i++) {
            chapter = (i > 0 && canon.get(i - 1)[0] == canon.get(i)[0]) ? chapter + 1 : 1;
            toc.append(canon.get(i)[0]).append(',').append(canon.get(i)[1]).append(',')
                .append(chapter).append(',').append(i + 1).append('\n');
        }
        writer.addDocument(special("toc", toc.toString()));
        writer.addDocument(special("copyright", String.join("\n", source.copyright)));
        return chapterNum;
    }

    private static Document special(String reference, String content) {
        Document doc = new Document();
        doc.add(new StringField("reference", reference, Store.YES));
        doc.add(new StoredField("content", content));
        return doc;
    }

    private int writeMessages(IndexWriter writer, Source source) throws IOException {
        int messages = 0;
        for (Block b : blocks(source)) {
            Document doc = new Document();
            doc.add(new LongField("primaryKey", b.blockId, LONG));
            doc.add(new StringField("reference", b.refNum + " #" + b.block, Store.YES));
            doc.add(new TextField("content", b.text, Store.YES));
            doc.add(new LongField("blockId", b.blockId, LONG));
            doc.add(new LongField("messageId", b.messageId, LONG));
            doc.add(new IntField("messageNum", b.messageNum, INT));
            doc.add(new IntField("block", b.block, INT));
            doc.add(new StringField("refNum", b.refNum, Store.YES));
            doc.add(new StringField("title", b.title, Store.YES));
            doc.add(new StringField("oldTitle", b.oldTitle, Store.YES));
            doc.add(new StringField("location", b.location, Store.YES));
            doc.add(new StringField("date", b.date, Store.YES));
            if (!b.verseIds.isEmpty()) doc.add(new TextField("verseIds", join(b.verseIds), Store.NO));
            doc.add(new IntField("verseIdCount", b.verseIds.size(), INT));
            writer.addDocument(doc);
            messages = b.messageNum;
        }
        return messages;
    }

    /** Verse id -> ids of the message blocks (in every message source) that cite it. */
    Map<Integer, List<Long>> citations(List<Source> all) throws IOException {
        Map<Integer, List<Long>> citedBy = new HashMap<>();
        for (Source source : all) {
            if (!source.type.equals("M")) continue;
            for (Block b : blocks(source)) {
                for (int verseId : b.verseIds) citedBy.computeIfAbsent(verseId, k -> new ArrayList<>()).add(b.blockId);
            }
        }
        return citedBy;
    }

    /** Parses a message source: "== refNum | title | location | date [| old title]" heads, one block per line. */
    List<Block> blocks(Source source) throws IOException {
        List<Block> list = new ArrayList<>();
        String[] head = null;
        int messageNum = 0, block = 0;
        for (String line : source.body) {
            if (line.startsWith("==")) {
                head = line.substring(2).split("\\|");
                if (head.length < 4) throw new IOException("bad message head: " + line);
                messageNum++;
                block = 0;
                continue;
            }
            if (head == null) throw new IOException("block before any message head: " + line);
            Block b = new Block();
            b.messageNum = messageNum;
            b.block = ++block;
            b.messageId = MESSAGE_ID_BASE + messageNum;
            b.blockId = b.messageId * 1000 + block;
            b.refNum = head[0].trim();
            b.title = head[1].trim();
            b.location = head[2].trim();
            b.date = head[3].trim();
            b.oldTitle = head.length > 4 ? head[4].trim() : "";
            Matcher m = CITATIONS.matcher(line);
            while (m.find()) {
                for (String ref : m.group(1).trim().split("\\s+")) {
                    String[] p = ref.split(":");
                    b.verseIds.add(verseId(Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2])));
                }
            }
            b.text = CITATIONS.matcher(line).replaceAll(" ").trim();
            list.add(b);
        }
        return list;
    }

    private static String join(List<? extends Number> ids) {
        StringBuilder sb = new StringBuilder();
        for (Number id : ids) sb.append(sb.length() > 0 ? " " : "").append(id);
        return sb.toString();
    }

    /** Zips the files of a flat folder (no subfolders; the lock file is left out) into zipFile. */
    public static void zipFlat(File folder, File zipFile, long time) throws IOException {
        File[] files = folder.listFiles();
        Arrays.sort(files);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile))) {
            for (File file : files) {
                if (!file.isFile() || file.getName().equals(IndexWriter.WRITE_LOCK_NAME)) continue;
                ZipEntry entry = new ZipEntry(file.getName());
                entry.setTime(time);
                out.putNextEntry(entry);
                try (InputStream in = new FileInputStream(file)) {
                    in.transferTo(out);
                }
                out.closeEntry();
            }
        }
    }
}
