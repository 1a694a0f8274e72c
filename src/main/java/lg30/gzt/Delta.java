/*
 * Produces and replays a compressed binary patch that rebuilds a new disc image from an old one,
 * working in 2352-byte sectors. diff hashes every full sector of the old image, then streams the
 * new image: each sector found verbatim in the old image becomes a copy, while runs of unmatched
 * sectors are buffered and passed to byteDiff, which looks for shorter byte-level matches near the
 * expected location and writes the rest as literals. Both paths feed one Writer that merges
 * adjacent copies and counts output bytes, all through a single Deflater stream. apply inflates
 * that stream, checks the header, replays the ops in order and checks the produced length against
 * the stored target size.
 */
package lg30.gzt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * Format differentiel RAW (.bin) <-> RAW (.bin), par secteurs de 2352 octets.
 *
 *   - un secteur identique a un secteur de l'original devient un COPY ;
 *   - un bloc sans correspondance secteur a secteur est compare OCTET PAR OCTET
 *     a l'original autour de l'emplacement probable, decoupe en sous-copies et
 *     en insertions.
 *
 * Format (entier = 4 octets big-endian ; decompresse : MAGIC(4), taille cible
 * (8), puis ops RAW) :
 *   OP_COPY src(varlong) len(varlong) : len octets copies depuis l'image
 *                                       originale a l'offset src
 *   OP_LIT len(varlong) + octets      : octets litteraux de l'image cible
 *   OP_END                            : fin
 * varlong = base 128, poids faible d'abord, bit 7 = suite.
 *
 * Le tout est compresse en DEFLATE.
 */
final class Delta {
    static final int S = 2352;
    static final int MAGIC = 0x475A5431; // "GZT1"
    static final int OP_END = 0;
    static final int OP_COPY = 1;
    static final int OP_LIT = 2;

    private static final int ROLL_WINDOW = 24;     // octets pour le hash de reperage grossier
    private static final int STRIDE = 8;           // une position indexee sur 8 dans l'original
    private static final int MIN_MATCH = 32;       // longueur minimale d'une copie octet par octet
    private static final int MARGIN_SECTORS = 512; // marge de recherche autour de l'emplacement probable
    /**
     * Multiplier of the polynomial rolling hash in byteDiff; the arithmetic wraps modulo 2^64 in
     * the same way during indexing and scanning, so equal windows always get equal hashes.
     */
    private static final long HASH_PRIME = 1_099_511_628_211L;

    /**
     * Emits 7 bits per byte, low bits first, and sets bit 7 while higher bits remain; for example,
     * 300 becomes 0xAC then 0x02. The unsigned shift makes a negative value end after ten bytes
     * instead of looping forever.
     */
    static void putVar(OutputStream out, long v) throws IOException {
        while ((v & ~0x7FL) != 0) {
            out.write((int) ((v & 0x7F) | 0x80));
            v >>>= 7;
        }
        out.write((int) v);
    }

    /**
     * Reverses putVar by OR-ing each 7-bit group in at a growing shift; an end of stream in the
     * middle of a number raises EOFException, and a shift past 63 (more than ten bytes) is
     * rejected as invalid data.
     */
    static long getVar(DataInputStream in) throws IOException {
        long result = 0;
        int shift = 0;
        while (true) {
            final int b = in.read();
            if (b < 0) throw new EOFException("données de patch tronquées");
            result |= (long) (b & 0x7F) << shift;
            if ((b & 0x80) == 0) break;
            shift += 7;
            if (shift > 63) throw new IOException("données de patch invalides");
        }
        return result;
    }

    /**
     * Turns copy and literal requests into ops on the raw stream. A pending copy is held in
     * copySrc/copyLen so touching ranges merge into one op, and it must be flushed before any
     * literal and at the end, or target order would break. total counts every target byte
     * requested, and diff compares it with the new image length.
     */
    private static final class Writer {
        final OutputStream out;
        long copySrc, copyLen, total;

        Writer(OutputStream out) {
            this.out = out;
        }

        void copy(long src, long len) throws IOException {
            if (len <= 0) return;
            // Merges only when the new range starts exactly where the pending one ends: copy(0,
            // 2352) followed by copy(2352, 2352) yields a single copy of 4704 bytes.
            if (copyLen > 0 && copySrc + copyLen == src) {
                copyLen += len; // fusionne les copies contigues
            } else {
                flushCopy();
                copySrc = src;
                copyLen = len;
            }
            total += len;
        }

        void lit(byte[] src, int off, int len) throws IOException {
            if (len <= 0) return;
            // Flushing first keeps ops in target order, because the pending copy comes before
            // these bytes.
            flushCopy();
            out.write(OP_LIT);
            putVar(out, len);
            out.write(src, off, len);
            total += len;
        }

        void flushCopy() throws IOException {
            if (copyLen > 0) {
                out.write(OP_COPY);
                putVar(out, copySrc);
                putVar(out, copyLen);
                copyLen = 0;
            }
        }

        void end() throws IOException {
            flushCopy();
            out.write(OP_END);
        }
    }

    /**
     * Mixes the sector as 294 big-endian 64-bit words with multiply and xor-shift steps and
     * assumes the array holds exactly S bytes. Equal hashes are only candidates: callers confirm
     * them with a byte comparison.
     */
    static long hashSector(byte[] sector) {
        final ByteBuffer bb = ByteBuffer.wrap(sector);
        long h = 0x9E3779B97F4A7C15L;
        for (int i = 0; i + 8 <= S; i += 8) {
            h = (h ^ bb.getLong(i)) * 0xFF51AFD7ED558CCDL;
            h ^= h >>> 32;
        }
        h *= 0xC4CEB9FE1A85EC53L;
        return h ^ (h >>> 29);
    }

    /** Index hash de secteur (complet) -> premier indice de secteur, gere les collisions. */
    private static final class SecIndex {
        /**
         * Open-addressing table with linear probing; a vals entry of -1 marks an empty slot, so
         * stored values must be non-negative. Capacity is the first power of two at or above
         * 2n+16, so n=1000 gives 2048 and the load stays under one half.
         */
        final long[] keys;
        final int[] vals;
        final int mask;

        SecIndex(int n) {
            int c = 16;
            while (c < n * 2L + 16) c <<= 1;
            keys = new long[c];
            vals = new int[c];
            Arrays.fill(vals, -1);
            mask = c - 1;
        }

        void putIfAbsent(long key, int value) {
            // Keeps the first value seen for a repeated hash; since diff inserts sectors in
            // ascending order, this is the lowest sector index. Probing wraps through the mask and
            // ends because the table is never full.
            int i = (int) (key ^ (key >>> 31)) & mask;
            while (vals[i] != -1) {
                if (keys[i] == key) return;                   // deja present : garde le premier
                i = (i + 1) & mask;
            }
            keys[i] = key;
            vals[i] = value;
        }

        /**
         * Follows the same probe sequence as putIfAbsent and returns -1 if it reaches an empty
         * slot first.
         */
        int get(long key) {
            int i = (int) (key ^ (key >>> 31)) & mask;
            while (vals[i] != -1) {
                if (keys[i] == key) return vals[i];
                i = (i + 1) & mask;
            }
            return -1;
        }
    }

    /** Ecrit le differentiel compresse oldIso -> newIso. */
    static void diff(File oldIso, File newIso, OutputStream rawOut, Core.Progress progress, String label) throws IOException {
        // Only whole sectors of the old image are hashed and read, so bytes after the last full
        // old sector never serve as a copy source; the partial last sector of the new image is
        // handled separately as a tail.
        final long oldLen = oldIso.length();
        final long newLen = newIso.length();
        final int numSec = (int) (oldLen / S);
        final long newSec = newLen / S;
        final int newTail = (int) (newLen % S);

        final Deflater deflater = new Deflater(6);
        final DeflaterOutputStream compressed = new DeflaterOutputStream(new BufferedOutputStream(rawOut, 1 << 20),
                deflater, 1 << 16);
        final DataOutputStream dos = new DataOutputStream(compressed);
        // The big-endian header goes out before any op, matching the first values apply reads.
        dos.writeInt(MAGIC);
        dos.writeLong(newLen);
        // The Writer writes ops into the same deflate stream, directly after the header.
        final Writer w = new Writer(compressed);

        // 1) indexation de l'original : hash de chaque secteur, et premier
        //    indice de secteur pour chaque hash.
        final long[] oldHash = new long[numSec];
        final SecIndex index = new SecIndex(numSec);
        // This random-access handle serves same and byteDiff during the scan and is closed in the
        // finally block.
        final RandomAccessFile oldRaf = new RandomAccessFile(oldIso, "r");
        try {
            try (InputStream in = new BufferedInputStream(new FileInputStream(oldIso), 1 << 20)) {
                final byte[] s = new byte[S];
                for (int i = 0; i < numSec; i++) {
                    readFully(in, s);
                    oldHash[i] = hashSector(s);
                    index.putIfAbsent(oldHash[i], i);
                    // Progress updates every 16384 sectors, and indexing fills the first 15% of
                    // the range.
                    if ((i & 0x3FFF) == 0) {
                        progress.set(0.15 * i / Math.max(1, numSec), label + " : indexation de l'original");
                    }
                }
            }
            final byte[] sec = new byte[S];
            // Growable buffer of consecutive unmatched new-image bytes; startSector records the
            // new-image sector where the current run began and is used as a location hint when no
            // match has been seen yet.
            class Lit {
                byte[] buf = new byte[1 << 20];
                int len = 0;
                long startSector = 0;

                void add(byte[] src, int length, long sector) {
                    if (len == 0) startSector = sector;
                    if (len + length > buf.length) buf = Arrays.copyOf(buf, Math.max(buf.length * 2, len + length));
                    System.arraycopy(src, 0, buf, len, length);
                    len += length;
                }
            }
            final Lit lit = new Lit();
            // Old sector expected to follow the last match, or -1 before any match and after a
            // forced flush.
            long windowHint = -1;
            // res[0] adds up literal bytes and res[1] copied bytes, across both sector copies and
            // byteDiff.
            final long[] res = new long[2];
            // 2) balayage de l'image modifiee
            try (InputStream in = new BufferedInputStream(new FileInputStream(newIso), 1 << 20)) {
                final byte[] nsec = new byte[S];
                for (long j = 0; j < newSec; j++) {
                    readFully(in, nsec);
                    final long h = hashSector(nsec);
                    int match = -1;
                    // Candidates are tried in this order: the sector after the previous match
                    // (follows shifted runs), the same index as in the new image (unchanged
                    // positions), then the first old sector with this hash. Each candidate is
                    // confirmed by reading its old bytes, so a hash collision cannot produce a
                    // wrong copy.
                    if (windowHint >= 0 && windowHint < numSec && oldHash[(int) windowHint] == h
                            && same(oldRaf, (int) windowHint, nsec, sec)) {
                        match = (int) windowHint;
                    }
                    if (match < 0 && j < numSec && oldHash[(int) j] == h && same(oldRaf, (int) j, nsec, sec)) {
                        match = (int) j;
                    }
                    if (match < 0) {
                        final int c = index.get(h);
                        if (c >= 0 && same(oldRaf, c, nsec, sec)) match = c;
                    }
                    if (match >= 0) {
                        // Pending unmatched bytes are diffed and written before this copy so the
                        // ops stay in target order.
                        if (lit.len > 0) {
                            byteDiff(oldRaf, numSec, lit.buf, lit.len, windowHint >= 0 ? windowHint : lit.startSector, w, res);
                            lit.len = 0;
                        }
                        w.copy(match * (long) S, S);
                        // After a match at old sector 500, old sector 501 is tried first for the
                        // next new sector.
                        windowHint = match + 1L;                  // secteur attendu ensuite
                        res[1] += S;
                    } else {
                        lit.add(nsec, S, j);
                        // At 32 MiB the buffered run is diffed early; clearing windowHint makes
                        // the next run use its own start sector as its hint.
                        if (lit.len >= 32 << 20) {               // borne la memoire : traite par gros blocs
                            byteDiff(oldRaf, numSec, lit.buf, lit.len, windowHint >= 0 ? windowHint : lit.startSector, w, res);
                            lit.len = 0;
                            windowHint = -1;
                        }
                    }
                    if ((j & 0x3FFF) == 0) {
                        progress.set(0.15 + 0.85 * j / Math.max(1, newSec), label + " : comparaison");
                    }
                }
                // The trailing newLen % S bytes join the pending run under sector index newSec, so
                // they are matched byte by byte or written as literals.
                if (newTail > 0) { // secteur final incomplet : passe par le byte-diff
                    final byte[] tail = new byte[newTail];
                    readFully(in, tail);
                    lit.add(tail, newTail, newSec);
                }
            }
            // Flushes the run still pending after the last full sector.
            if (lit.len > 0) {
                byteDiff(oldRaf, numSec, lit.buf, lit.len, windowHint >= 0 ? windowHint : lit.startSector, w, res);
                lit.len = 0;
            }
            w.end();
            // If the bytes described differ from the new length, the ops and the image disagree,
            // and the patch is refused before it is finished.
            if (w.total != newLen) {
                throw new IOException("différentiel incohérent : " + w.total + " != " + newLen);
            }
            // finish writes the remaining deflate data and leaves rawOut open for the caller;
            // deflater.end then releases the compressor's native resources, on failure too.
            compressed.finish();
            compressed.flush();
        } finally {
            oldRaf.close();
            deflater.end();
        }
    }

    /**
     * Reads old sector old into the scratch array sec and compares it fully with nsec; the long
     * multiplication keeps offsets past 2 GiB from overflowing.
     */
    private static boolean same(RandomAccessFile oldRaf, int old, byte[] nsec, byte[] sec) throws IOException {
        oldRaf.seek(old * (long) S);
        oldRaf.readFully(sec);
        return Arrays.equals(sec, nsec);
    }

    /**
     * Loops because InputStream.read may return fewer bytes than asked; reaching end of stream
     * before b is full raises EOFException.
     */
    private static void readFully(InputStream in, byte[] b) throws IOException {
        int pos = 0;
        while (pos < b.length) {
            final int r = in.read(b, pos, b.length - pos);
            if (r < 0) {
                throw new EOFException();
            }
            pos += r;
        }
    }

    /**
     * Bloc sans correspondance secteur a secteur : recherche octet-a-octet dans
     * l'original autour de l'emplacement probable (centre sur hintSector +
     * marge, etendu gauche/droite). Compare sur ROLL_WINDOW octets, verifie en
     * memoire, puis etend le match sans limite. Le reste = insertion.
     */
    private static void byteDiff(RandomAccessFile oldRaf, int numSec, byte[] src, int srcLen,
                                 long hintSector, Writer w, long[] res) throws IOException {
        // The search window runs from MARGIN_SECTORS before the hint to MARGIN_SECTORS plus the
        // run length after it, clamped to the old image: a hint of 1000 with a 5-sector run over
        // 10000 sectors loads sectors 488 to 1517, which is 2,422,560 bytes.
        final long hintSec = Math.max(0, Math.min(hintSector, numSec));
        final long aStart = Math.max(0, hintSec - MARGIN_SECTORS);
        final long aEnd = Math.min(numSec, hintSec + srcLen / S + MARGIN_SECTORS + 1);
        final int oldLen = (int) ((aEnd - aStart) * (long) S);
        // A run shorter than 56 bytes cannot hold an anchor plus a minimum match, and a window
        // shorter than one hash window cannot be indexed, so in either case the whole run becomes
        // one literal.
        if (srcLen < MIN_MATCH + ROLL_WINDOW || oldLen < ROLL_WINDOW) {
            w.lit(src, 0, srcLen);
            res[0] += srcLen;
            return;
        }
        final byte[] oldBuf = new byte[oldLen];
        oldRaf.seek(aStart * (long) S);
        oldRaf.readFully(oldBuf);
        final long oldBase = aStart * (long) S;
        // leavingWeight becomes HASH_PRIME to the power ROLL_WINDOW-1, the weight of the byte that
        // leaves the rolling window.
        long leavingWeight = 1;
        for (int i = 0; i < ROLL_WINDOW - 1; i++) leavingWeight *= HASH_PRIME;

        // Power of two at least twice the number of indexed positions plus 16.
        int tableSize = 16;
        while (tableSize < (oldLen / STRIDE) * 2 + 16) tableSize <<= 1;
        final int[] tablePos = new int[tableSize];
        final long[] tableHash = new long[tableSize];
        final int tableMask = tableSize - 1;

        {
            // Indexes every STRIDE-th window start in the old buffer. tablePos stores position+1
            // so that zero marks an empty slot; a window whose probe finds its slot and the next
            // eight all occupied is dropped, and an occupied slot is never overwritten, so earlier
            // positions win.
            long h = 0;
            for (int i = 0; i < ROLL_WINDOW; i++) h = h * HASH_PRIME + (oldBuf[i] & 0xFF);
            int pos = 0;
            while (true) {
                if (pos % STRIDE == 0) {
                    int slot = (int) (h ^ (h >>> 29)) & tableMask;
                    int c = 0;
                    while (tablePos[slot] != 0 && c < 8) {
                        slot = (slot + 1) & tableMask;
                        c++;
                    }
                    if (tablePos[slot] == 0) {
                        tablePos[slot] = pos + 1;
                        tableHash[slot] = h;
                    }
                }
                // Stops before the next window would pass oldLen; otherwise the hash rolls by one
                // byte: subtract the leaving byte times leavingWeight, multiply by HASH_PRIME, then add
                // the entering byte.
                if (pos + ROLL_WINDOW >= oldLen) break;
                h = (h - (oldBuf[pos] & 0xFF) * leavingWeight) * HASH_PRIME + (oldBuf[pos + ROLL_WINDOW] & 0xFF);
                pos++;
            }
        }

        // rescan de la cible
        int pos = 0;
        int litStart = 0;
        long h = 0;
        // Hash of the first target window; srcLen is at least 56 here, so these reads stay in
        // bounds.
        for (int i = 0; i < ROLL_WINDOW; i++) h = h * HASH_PRIME + (src[i] & 0xFF);
        scan:
        while (pos + ROLL_WINDOW <= srcLen) {
            // The lookup probes the same slots as insertion and takes the first whose stored hash
            // matches and whose 24 bytes compare equal.
            int slot = (int) (h ^ (h >>> 29)) & tableMask;
            int c = 0;
            int cand = -1;
            while (tablePos[slot] != 0 && c < 8) {
                if (tableHash[slot] == h) {
                    final int p = tablePos[slot] - 1;
                    if (eq(oldBuf, p, src, pos, ROLL_WINDOW)) {
                        cand = p;
                        break;
                    }
                }
                slot = (slot + 1) & tableMask;
                c++;
            }
            if (cand >= 0) {
                // ancre confirmee : etend sans limite, puis a gauche, dans l'image de l'original en memoire
                int e = ROLL_WINDOW;
                while (pos + e < srcLen && cand + e < oldLen && src[pos + e] == oldBuf[cand + e]) e++;
                int b = 0;
                while (pos - b > litStart && cand - b > 0 && src[pos - b - 1] == oldBuf[cand - b - 1]) b++;
                // Since e is at least 24, a confirmed anchor needs eight more matching bytes in
                // total; for example, e=30 and b=2 reach 32, so the literal gap is written,
                // followed by a copy from oldBase+cand-b.
                if (e + b >= MIN_MATCH) {
                    w.lit(src, litStart, pos - b - litStart);
                    res[0] += pos - b - litStart;
                    w.copy(oldBase + cand - b, e + b);
                    res[1] += e + b;
                    pos += e;
                    litStart = pos;
                    // The hash is rebuilt at the new position because rolling cannot skip e bytes;
                    // if fewer than 24 bytes remain, the loop ends and those bytes become the
                    // final literal.
                    if (pos + ROLL_WINDOW <= srcLen) {
                        h = 0;
                        for (int i = 0; i < ROLL_WINDOW; i++) h = h * HASH_PRIME + (src[pos + i] & 0xFF);
                    }
                    continue scan;
                }
            }
            // The last window has no entering byte, so scanning stops here.
            if (pos + ROLL_WINDOW >= srcLen) break;
            h = (h - (src[pos] & 0xFF) * leavingWeight) * HASH_PRIME + (src[pos + ROLL_WINDOW] & 0xFF);
            pos++;
        }
        w.lit(src, litStart, srcLen - litStart);
        res[0] += srcLen - litStart;
    }

    /**
     * Callers keep both n-byte ranges inside their arrays: pos+24 is at most srcLen, and indexed
     * positions leave a full window in oldBuf.
     */
    private static boolean eq(byte[] a, int ap, byte[] b, int bp, int n) {
        for (int i = 0; i < n; i++) {
            if (a[ap + i] != b[bp + i]) return false;
        }
        return true;
    }

    /** Applique le patch sur l'image originale a la volee, ecrit le resultat. */
    static long apply(File oldIso, InputStream patch, OutputStream result, Core.Tick tick) throws IOException {
        final Inflater inflater = new Inflater();
        final DataInputStream in = new DataInputStream(new BufferedInputStream(
                new InflaterInputStream(patch, inflater, 1 << 16), 1 << 20));
        if (in.readInt() != MAGIC) {
            inflater.end();
            throw new IOException("données de patch invalides");
        }
        final long expectedSize = in.readLong();
        long written = 0;
        final RandomAccessFile oldRaf = oldIso != null ? new RandomAccessFile(oldIso, "r") : null;
        final byte[] scratch = new byte[1 << 20];
        try {
            while (true) {
                final int op = in.read();
                if (op == OP_END) {
                    break;
                }
                if (op == OP_COPY) {
                    long src = getVar(in);
                    long len = getVar(in);
                    // A copy must lie entirely inside the old file; with no original, any copy is
                    // rejected here.
                    if (oldRaf == null || src < 0 || src + len > oldRaf.length()) {
                        throw new IOException("copie hors de l'image originale");
                    }
                    oldRaf.seek(src);
                    while (len > 0) {
                        final int chunk = (int) Math.min(scratch.length, len);
                        oldRaf.readFully(scratch, 0, chunk);
                        result.write(scratch, 0, chunk);
                        len -= chunk;
                        written += chunk;
                        tick.add(chunk);
                    }
                } else if (op == OP_LIT) {
                    long len = getVar(in);
                    while (len > 0) {
                        final int chunk = (int) Math.min(scratch.length, len);
                        in.readFully(scratch, 0, chunk);
                        result.write(scratch, 0, chunk);
                        len -= chunk;
                        written += chunk;
                        tick.add(chunk);
                    }
                } else {
                    throw new IOException("opération de patch inconnue : " + op);
                }
                // Checked after each op, so an oversized patch fails as soon as it goes past the
                // target size.
                if (written > expectedSize) {
                    throw new IOException("données de patch incohérentes");
                }
            }
        } finally {
            inflater.end();
            if (oldRaf != null) {
                oldRaf.close();
            }
        }
        // A patch that ends early leaves written below expectedSize and is rejected.
        if (written != expectedSize) {
            throw new IOException("taille produite incorrecte : " + written + " au lieu de " + expectedSize);
        }
        return written;
    }
}
