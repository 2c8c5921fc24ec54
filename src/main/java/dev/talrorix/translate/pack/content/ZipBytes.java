package dev.talrorix.translate.pack.content;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Random access into an in-memory zip, without ZipFile.
 *
 * <p>The central directory is read directly when it is usable, and entries
 * are read from the archive bytes on request: stored entries are copied out,
 * deflated ones inflated. When the directory is absent or unusable, the
 * archive is unpacked once with ZipInputStream instead.
 *
 * <p>Thread-safe: nothing mutates after {@link #open}.
 */
public final class ZipBytes {

    private static final int EOCD_SIGNATURE = 0x06054b50;  // PK\5\6
    private static final int ZIP64_LOCATOR_SIGNATURE = 0x07064b50;  // PK\6\7
    private static final int ZIP64_EOCD_SIGNATURE = 0x06064b50;  // PK\6\6
    private static final int CENTRAL_SIGNATURE = 0x02014b50;  // PK\1\2
    private static final int LOCAL_SIGNATURE = 0x04034b50;  // PK\3\4

    public static final int MAX_ENTRIES = 100_000;

    public static final long MAX_ENTRY_BYTES = 64L * 1024 * 1024;

    public static final long MAX_TOTAL_BYTES = 4L * 1024 * 1024 * 1024;

    static final long MAX_STREAMED_BYTES = 256L * 1024 * 1024;

    static final long MAX_RATIO = 1100L;

    public static final class LimitException extends IOException {
        public LimitException(String message) {
            super(message);
        }
    }

    private record Entry(String name, int method,
                         long compressedSize, long size, long localOffset) {
    }

    /** The raw bytes, or null if the directory could not be used. */
    private final byte[] data;

    private final Map<String, Entry> entries;

    /** Streaming fallback: everything decoded at open. */
    private final Map<String, byte[]> unpacked;

    private ZipBytes(byte[] data, Map<String, Entry> entries,
                     Map<String, byte[]> unpacked) {
        this.data = data;
        this.entries = entries;
        this.unpacked = unpacked;
    }

    /** Streaming copies what it reads; it must not see more than
     *  {@link #MAX_STREAMED_BYTES}, so a bad central directory cannot
     *  blow up a big pack through the fallback. */
    public static ZipBytes open(byte[] data) throws IOException {
        return open(data, MAX_STREAMED_BYTES);
    }

    /**
     * Reads the archive through its own central directory, whose entry
     * count and declared total are held under {@link #MAX_ENTRIES} and
     * {@link #MAX_TOTAL_BYTES}. A LimitException propagates instead of
     * triggering the streaming fallback. Only when the directory is
     * absent, truncated or structurally unusable does this fall back to
     * streaming, and then the stream gets {@code maxStreamed} bytes at
     * most (never more than {@link #MAX_STREAMED_BYTES}).
     */
    public static ZipBytes open(byte[] data, long maxStreamed) throws IOException {
        try {
            return new ZipBytes(data, readCentralDirectory(data), null);
        } catch (LimitException e) {
            throw e;
        } catch (IOException | RuntimeException e) {
            return new ZipBytes(null, Map.of(),
                    unpackStreaming(data, Math.min(MAX_STREAMED_BYTES, maxStreamed)));
        }
    }

    /** True when this archive had to be unpacked by streaming rather
     *  than read through its central directory. */
    public boolean streamed() {
        return unpacked != null;
    }

    /** Bytes this archive keeps in memory: the raw archive, or the
     *  unpacked entries when it was streamed. */
    public long retainedBytes() {
        if (unpacked == null) {
            return data.length;
        }
        long total = 0;
        for (byte[] bytes : unpacked.values()) {
            total += bytes.length;
        }
        return total;
    }

    public static boolean looksLikeZip(byte[] data) {
        return data != null && data.length >= 4
                && le32(data, 0) == LOCAL_SIGNATURE;
    }

    // ---- inspection ---------------------------------------------------

    public List<String> names() {
        return unpacked != null
                ? List.copyOf(unpacked.keySet())
                : List.copyOf(entries.keySet());
    }

    public int size() {
        return unpacked != null ? unpacked.size() : entries.size();
    }

    /** The declared size of an entry, or -1 -- for sizing without
     *  reading. Streamed archives know sizes only after reading, so
     *  they answer by length. */
    public long sizeOf(String name) {
        if (unpacked != null) {
            byte[] bytes = unpacked.get(name);
            return bytes == null ? -1 : bytes.length;
        }
        Entry entry = entries.get(name);
        return entry == null ? -1 : entry.size;
    }

    // ---- reading ------------------------------------------------------

    /** The entry's bytes, or null when absent. A copy for stored
     *  entries, freshly inflated otherwise.
     *  @throws LimitException the entry is over {@link #MAX_ENTRY_BYTES}. */
    public byte[] read(String name) throws IOException {
        return read(name, MAX_ENTRY_BYTES);
    }

    /** The entry's bytes, but never more than {@code limit}: a caller
     *  reading content into memory sets the budget, and an entry over
     *  it throws here, on the declared size, before anything is
     *  inflated. */
    public byte[] read(String name, long limit) throws IOException {
        if (unpacked != null) {
            byte[] bytes = unpacked.get(name);
            if (bytes != null && bytes.length > limit) {
                throw new LimitException("entry over " + limit + " bytes: " + name);
            }
            // The map is unmodifiable but its arrays are not, so each caller gets its own copy.
            return bytes == null ? null : bytes.clone();
        }
        Entry entry = entries.get(name);
        if (entry == null) {
            return null;
        }
        // The entry is later allocated and indexed as an int; staying a few bytes under
        // Integer.MAX_VALUE keeps the array allocatable and every (int) cast below exact.
        if (entry.size > limit || entry.size > Integer.MAX_VALUE - 8) {
            throw new LimitException("entry over " + limit + " bytes: " + name);
        }
        // DEFLATE cannot honestly reach this ratio; a directory that declares
        // otherwise is the decompression-bomb shape, not an archive.
        if (entry.method == 8 && entry.size > entry.compressedSize * MAX_RATIO + 1024) {
            throw new LimitException("entry claims an impossible compression ratio: " + name);
        }

        long offset = entry.localOffset;
        // The local header's fixed part is 30 bytes; the name and extra lengths sit at 26 and 28.
        if (offset < 0 || offset + 30 > data.length
                || le32(data, (int) offset) != LOCAL_SIGNATURE) {
            throw new IOException("bad local header for " + name);
        }
        int nameLength = le16(data, (int) offset + 26);
        int extraLength = le16(data, (int) offset + 28);
        // The local header's name and extra lengths may differ from the central ones, so the data
        // start is computed from the local header.
        long start = offset + 30 + nameLength + extraLength;
        if (entry.compressedSize < 0 || start + entry.compressedSize > data.length) {
            throw new IOException("truncated entry " + name);
        }

        return switch (entry.method) {
            case 0 -> {  // stored
                if (entry.compressedSize != entry.size) {
                    throw new IOException("stored entry with two sizes: " + name);
                }
                byte[] out = new byte[(int) entry.size];
                System.arraycopy(data, (int) start, out, 0, out.length);
                yield out;
            }
            case 8 -> inflate(data, (int) start, (int) entry.compressedSize,
                    (int) entry.size, name);
            default -> throw new IOException("unsupported compression "
                    + entry.method + " for " + name);
        };
    }

    private static byte[] inflate(byte[] data, int start, int length,
                                  int expected, String name) throws IOException {
        // nowrap: zip entries hold raw DEFLATE data with no zlib header or checksum.
        Inflater inflater = new Inflater(true);
        try {
            inflater.setInput(data, start, length);
            byte[] out = new byte[expected];
            int written = 0;
            int stalls = 0;
            while (!inflater.finished() && written < expected) {
                int n = inflater.inflate(out, written, expected - written);
                if (n != 0) {
                    written += n;
                    continue;
                }
                // Input exhausted before the declared size: the loop ends and the shorter result
                // is trimmed below.
                if (inflater.needsInput()) {
                    break;
                }
                if (inflater.needsDictionary()) {
                    throw new IOException("zip entry needs a dictionary: " + name);
                }
                // Bounds a loop where inflate keeps returning 0 without asking for input or a
                // dictionary.
                if (++stalls > 16) {
                    throw new IOException("zip entry makes no progress: " + name);
                }
            }
            // One more byte out of a full buffer means the entry is larger than declared.
            if (written == expected && !inflater.finished() && !inflater.needsInput()) {
                byte[] probe = new byte[1];
                if (inflater.inflate(probe) > 0) {
                    throw new LimitException("entry inflates past its declared size: "
                            + name);
                }
            }
            return written == expected ? out : Arrays.copyOf(out, written);
        } catch (DataFormatException e) {
            throw new IOException("corrupt zip entry " + name + ": " + e.getMessage(), e);
        } finally {
            // Releases the inflater's native memory on every path, including the throws above.
            inflater.end();
        }
    }

    // ---- the directory ------------------------------------------------

    private static Map<String, Entry> readCentralDirectory(byte[] data) throws IOException {
        int eocd = findEndOfCentralDirectory(data);
        if (eocd < 0) {
            throw new IOException("no end of central directory");
        }
        long count = le16(data, eocd + 10);
        long dirSize = le32u(data, eocd + 12);
        long dirOffset = le32u(data, eocd + 16);

        // These all-ones values mean the real value lives in the zip64 end record.
        if (count == 0xFFFF || dirSize == 0xFFFFFFFFL || dirOffset == 0xFFFFFFFFL) {
            // The zip64 locator is 20 bytes and sits directly before this record.
            int locator = eocd - 20;
            if (locator >= 0 && le32(data, locator) == ZIP64_LOCATOR_SIGNATURE) {
                long zip64 = le64(data, locator + 8);
                // 56 bytes is the fixed part of the zip64 end record, which holds the count, size
                // and offset at 32, 40 and 48.
                if (zip64 < 0 || zip64 + 56 > data.length
                        || le32(data, (int) zip64) != ZIP64_EOCD_SIGNATURE) {
                    throw new IOException("bad zip64 record");
                }
                count = le64(data, (int) zip64 + 32);
                dirSize = le64(data, (int) zip64 + 40);
                dirOffset = le64(data, (int) zip64 + 48);
            }
        }

        // A 64-bit count with its top bit set reads as negative.
        if (count < 0 || count > MAX_ENTRIES) {
            throw new LimitException("archive lists " + count
                    + " entries (at most " + MAX_ENTRIES + ")");
        }
        if (dirOffset < 0 || dirSize < 0 || dirOffset + dirSize > data.length) {
            throw new IOException("central directory out of range");
        }

        Map<String, Entry> entries = new LinkedHashMap<>();
        long declared = 0;
        // Exact, since dirOffset was just bounded by data.length.
        int p = (int) dirOffset;
        for (long i = 0; i < count; i++) {
            // 46 bytes is the fixed part of a central directory record.
            if (p + 46 > data.length || le32(data, p) != CENTRAL_SIGNATURE) {
                throw new IOException("bad central directory entry");
            }
            int flags = le16(data, p + 8);
            int method = le16(data, p + 10);
            long compressed = le32u(data, p + 20);
            long size = le32u(data, p + 24);
            int nameLength = le16(data, p + 28);
            int extraLength = le16(data, p + 30);
            int commentLength = le16(data, p + 32);
            long localOffset = le32u(data, p + 42);
            if (p + 46 + nameLength > data.length) {
                throw new IOException("truncated name");
            }
            // Flag bit 11 declares UTF-8 names; without it, names are read as UTF-8 when they
            // decode cleanly and as ISO-8859-1 otherwise, which maps every byte.
            String rawName = new String(data, p + 46, nameLength,
                    (flags & 0x800) != 0 ? StandardCharsets.UTF_8 : utf8OrLatin(data, p + 46, nameLength));

            // The zip64 extra carries the real 64-bit values; take them
            // whenever a field overflowed.
            for (int extra = p + 46 + nameLength, extraEnd = extra + extraLength;
                 extra + 4 <= extraEnd && extraEnd <= data.length; ) {
                int id = le16(data, extra);
                int length = le16(data, extra + 2);
                if (id == 0x0001) {
                    int q = extra + 4;
                    // A zip64 extra holds only the fields whose 32-bit value overflowed, always in
                    // the order size, compressed size, local offset, so q advances only past a
                    // field that was actually taken.
                    if (size == 0xFFFFFFFFL && q + 8 <= extra + 4 + length) {
                        size = le64(data, q);
                        q += 8;
                    }
                    if (compressed == 0xFFFFFFFFL && q + 8 <= extra + 4 + length) {
                        compressed = le64(data, q);
                        q += 8;
                    }
                    if (localOffset == 0xFFFFFFFFL && q + 8 <= extra + 4 + length) {
                        localOffset = le64(data, q);
                    }
                }
                extra += 4 + length;
            }
            // Advanced before the skip checks below, so a skipped entry still moves p to the next
            // record.
            p += 46 + nameLength + extraLength + commentLength;

            String name = normalize(rawName);
            // Empty means the name held "..", a NUL, or nothing but separators and dots; a
            // trailing slash marks a directory.
            if (name.isEmpty() || rawName.endsWith("/") || rawName.endsWith("\\")) {
                continue;  // a directory, or one that escapes the pack root
            }
            if (size < 0 || compressed < 0) {
                throw new IOException("negative size for " + name);
            }
            // Only kept entries count toward the total; directories and skipped names add nothing.
            declared += size;
            if (declared > MAX_TOTAL_BYTES) {
                throw new LimitException("archive declares more than "
                        + MAX_TOTAL_BYTES + " bytes");
            }
            // After normalizing, "a\b" and "a/b" are the same key; the first one listed wins.
            entries.putIfAbsent(name, new Entry(name, method, compressed, size, localOffset));
        }
        return Collections.unmodifiableMap(entries);
    }

    private static Charset utf8OrLatin(byte[] data, int offset, int length) {
        CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder();
        try {
            decoder.decode(ByteBuffer.wrap(data, offset, length));
            return StandardCharsets.UTF_8;
        } catch (CharacterCodingException e) {
            return StandardCharsets.ISO_8859_1;
        }
    }

    private static int findEndOfCentralDirectory(byte[] data) {
        // The end record is 22 bytes plus a comment of up to 0xFFFF bytes, so it can start no
        // earlier than this. Scanning backward finds the match nearest the end; data under 22
        // bytes skips the loop and yields -1.
        int min = Math.max(0, data.length - 22 - 0xFFFF);
        for (int i = data.length - 22; i >= min; i--) {
            if (le32(data, i) == EOCD_SIGNATURE) {
                return i;
            }
        }
        return -1;
    }

    /** Streaming is for the files the directory could not be trusted
     *  on: it copies every byte into the heap, so it answers only
     *  within its own small budget. */
    private static Map<String, byte[]> unpackStreaming(byte[] data, long maxTotal)
            throws IOException {
        Map<String, byte[]> out = new LinkedHashMap<>();
        long total = 0;
        int count = 0;
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(data))) {
            // Directories and skipped names still count toward MAX_ENTRIES.
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                if (++count > MAX_ENTRIES) {
                    throw new LimitException("archive has more than "
                            + MAX_ENTRIES + " entries");
                }
                if (entry.isDirectory()) {
                    continue;
                }
                String name = normalize(entry.getName());
                if (name.isEmpty()) {
                    continue;
                }
                // One byte past the room is read so an overflow is visible. Example: maxTotal 100,
                // total 90 gives room 10 and reads up to 11; 11 bytes brings total to 101 and
                // throws.
                long room = Math.min(MAX_ENTRY_BYTES, maxTotal - total);
                byte[] bytes = in.readNBytes((int) Math.max(0, room) + 1);
                if (bytes.length > MAX_ENTRY_BYTES) {
                    throw new LimitException("entry over " + MAX_ENTRY_BYTES
                            + " bytes: " + name);
                }
                total += bytes.length;
                if (total > maxTotal) {
                    throw new LimitException("archive unpacks to more than "
                            + maxTotal + " bytes");
                }
                out.putIfAbsent(name, bytes);
            }
        } catch (IllegalArgumentException e) {
            throw new IOException("unreadable zip: " + e.getMessage(), e);
        }
        // An archive yielding only directories or escaping names is treated the same as no
        // archive.
        if (out.isEmpty()) {
            throw new IOException("not a zip archive");
        }
        return Collections.unmodifiableMap(out);
    }

    /** The pack-relative form of an entry name: no backslashes, no
     *  empty segments, no {@code .}, and no {@code ..} anywhere -- the
     *  zip-slip rule, since the name comes straight from the archive. */
    public static String normalize(String name) {
        if (name == null) {
            return "";
        }
        String n = name.replace('\\', '/');
        List<String> parts = new ArrayList<>();
        // split drops trailing empty strings; leading and doubled slashes produce empty parts,
        // which are skipped.
        for (String part : n.split("/")) {
            if (part.isEmpty() || part.equals(".")) {
                continue;
            }
            if (part.equals("..") || part.indexOf(0) >= 0) {
                return "";
            }
            parts.add(part);
        }
        return String.join("/", parts);
    }

    // ---- little-endian readers ----------------------------------------

    private static int le16(byte[] b, int i) {
        // Out-of-range reads yield 0 rather than throwing, so a signature check past the end
        // simply fails to match.
        if (i < 0 || i + 2 > b.length) {
            return 0;
        }
        return (b[i] & 0xFF) | ((b[i + 1] & 0xFF) << 8);
    }

    private static int le32(byte[] b, int i) {
        if (i < 0 || i + 4 > b.length) {
            return 0;
        }
        return (b[i] & 0xFF) | ((b[i + 1] & 0xFF) << 8)
                | ((b[i + 2] & 0xFF) << 16) | ((b[i + 3] & 0xFF) << 24);
    }

    private static long le32u(byte[] b, int i) {
        return le32(b, i) & 0xFFFFFFFFL;
    }

    private static long le64(byte[] b, int i) {
        // A value with its top bit set comes out negative; callers reject that.
        return le32u(b, i) | (le32u(b, i + 4) << 32);
    }
}
