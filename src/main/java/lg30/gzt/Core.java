/*
 * Contains the patcher's runtime. Core.manifest parses the "track" lines that Builder.run embeds
 * as /data/manifest.txt, and every other step is driven by those entries. findSource starts from
 * one chosen cue sheet, finds the other disc's cue and every bin named in both, and checks the
 * track counts against the manifest. build first hashes every original track, then checks disk
 * space and creates a fresh output folder. It writes each French track by copying or applying the
 * embedded delta while hashing, rewrites both cue sheets to point at the new files, and can
 * re-hash everything at the end. Any failure after the folder is created deletes that folder.
 */
package lg30.gzt;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Ground Zero Texas FR (USA) - patcheur.
 * Crée la version française dans un dossier neuf, sans jamais toucher à l'image d'origine.
 * Le manifeste et les différentiels sont embarqués dans le JAR (ressources /data).
 */
final class Core {

    static final int SECTOR = 2352;
    static final String VERSION = "1.0.0";
    /**
     * Base name for the output folder, its bin files and its cue sheets.
     */
    static final String OUT_NAME = "Ground Zero Texas FR (USA)";

    /** Une ligne "track" du manifeste : taille et SHA-1 de la piste d'origine
     *  et de la piste française cible. */
    static final class Entry {
        /**
         * Each field maps one-to-one onto a manifest "track" line as parsed by manifest().
         */
        int disc, track;
        long srcSize, dstSize;
        String srcSha1, dstSha1;
        boolean same;

        /**
         * Same path as the data/d<disc>_t<track>.delta entry that Builder.run writes into the jar.
         */
        String resName() { return "/data/d" + disc + "_t" + track + ".delta"; }
        String label()   { return "CD " + disc + ", piste " + track; }
    }

    /** Fichiers source choisis par l'utilisateur. */
    static final class Source {
        /**
         * Discs are indexed 1 and 2; slot 0 is unused in both arrays.
         */
        final File[] cue = new File[3];        // [1], [2]
        final File[][] bin = new File[3][];    // bin[disc][track-1]
        /**
         * Needs bin[1] and bin[2] to be filled, as findSource does; it reads the current file
         * lengths.
         */
        long totalSize() {
            long s = 0;
            for (int d = 1; d <= 2; d++) for (File f : bin[d]) s += f.length();
            return s;
        }
    }

    /**
     * Progress takes a completed fraction from 0 to 1 and a label; Tick receives raw byte counts
     * to add.
     */
    interface Progress { void set(double fraction, String label); }
    interface Tick { void add(long n); }

    // ---------------------------------------------------------------- ressources
    static InputStream res(String name) throws IOException {
        // Turns the null that getResourceAsStream returns for an absent resource into an
        // IOException that names the resource.
        InputStream in = Core.class.getResourceAsStream(name);
        if (in == null)
            throw new IOException("ressource manquante dans le patcher : " + name);
        return in;
    }

    /** Le patcheur contient-il ses données de patch ? */
    static boolean hasData() {
        // True only for a jar that carries the manifest, which Builder.run adds when it assembles
        // a patcher.
        return Core.class.getResource("/data/manifest.txt") != null;
    }

    static List<Entry> manifest() throws IOException {
        // The manifest is re-read from the resource on every call; findSource, checkSizes,
        // estimatedBytes and build each call this method.
        List<Entry> list = new ArrayList<>();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(
                res("/data/manifest.txt"), StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                String[] f = line.split("\\s+");
                // Lines such as "version 1.0.0" and lines with fewer than eight fields are
                // ignored.
                if (!f[0].equals("track") || f.length < 8) continue;
                Entry e = new Entry();
                e.disc = Integer.parseInt(f[1]);
                e.track = Integer.parseInt(f[2]);
                e.srcSize = Long.parseLong(f[3]);
                e.srcSha1 = f[4];
                e.dstSize = Long.parseLong(f[5]);
                e.dstSha1 = f[6];
                // Any flag other than "same" marks a track whose bytes come from a delta.
                e.same = f[7].equals("same");
                list.add(e);
            }
        }
        return list;
    }

    // ---------------------------------------------------------------- cue / noms
    static String trackFileName(int disc, int track) {
        // For disc 1, track 2 this gives "Ground Zero Texas FR (USA) (Disc 1) (Track 2).bin".
        return OUT_NAME + " (Disc " + disc + ") (Track " + track + ").bin";
    }

    static String cueFileName(int disc) {
        return OUT_NAME + " (Disc " + disc + ").cue";
    }

    /**
     * Group 1 is everything up to the opening quote, group 2 is the file name, and group 3 is the
     * closing quote and the rest (such as " BINARY"); build swaps out group 2 only.
     */
    private static final Pattern FILE_LINE =
            Pattern.compile("^(\\s*FILE\\s+\")([^\"]*)(\".*)$");

    static String readText(File f) throws IOException {
        // The whole file is loaded with its length cast to int, so this only suits small files
        // such as cue sheets.
        byte[] data = new byte[(int) f.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(f))) {
            in.readFully(data);
        }
        // ISO-8859-1 maps each byte to one char, so writing back with the same charset reproduces
        // the bytes exactly, as build relies on.
        return new String(data, StandardCharsets.ISO_8859_1); // octet pour octet
    }

    static List<String> cueFiles(String content) {
        List<String> names = new ArrayList<>();
        // Accepts CRLF, CR or LF line endings; only FILE lines with a quoted name are collected.
        for (String line : content.split("\r\n|\r|\n")) {
            Matcher m = FILE_LINE.matcher(line);
            if (m.matches()) names.add(m.group(2));
        }
        return names;
    }

    // ---------------------------------------------------------------- sélection
    /** À partir d'un .cue quelconque, trouve tout : les deux .cue et leurs .bin. */
    static Source findSource(File chosen) throws IOException {
        // Only a "(Disc 1)" or "(Disc 2)" marker in the chosen name is accepted.
        Matcher dm = Pattern.compile("\\(Disc ([12])\\)").matcher(chosen.getName());
        if (!dm.find())
            throw new IOException("Choisissez le .cue du CD 1 ou du CD 2 de Ground Zero Texas (USA), "
                    + "nom du type « … (Disc 1).cue ».");
        int disc = Integer.parseInt(dm.group(1));
        // Gives the other disc: 1 becomes 2 and 2 becomes 1.
        int otherDisc = 3 - disc;
        File dir = chosen.getAbsoluteFile().getParentFile();

        Source s = new Source();
        s.cue[disc] = chosen.getAbsoluteFile();
        // Swaps the disc marker in the chosen name, e.g. "... (Disc 1).cue" becomes "... (Disc
        // 2).cue", in the same folder.
        s.cue[otherDisc] = new File(dir, chosen.getName().replace(
                "(Disc " + disc + ")", "(Disc " + otherDisc + ")"));
        if (!s.cue[otherDisc].isFile())
            throw new IOException("Le .cue du CD " + otherDisc + " est introuvable dans le même "
                    + "dossier :\n" + s.cue[otherDisc].getName());

        List<Entry> man = manifest();
        for (int d = 1; d <= 2; d++) {
            List<String> names = cueFiles(readText(s.cue[d]));
            int expected = 0;
            // The expected track count for a disc is the number of manifest entries for that disc.
            for (Entry e : man) if (e.disc == d) expected++;
            if (names.size() != expected)
                throw new IOException("Le .cue du CD " + d + " référence " + names.size()
                        + " piste(s) au lieu de " + expected + ".");
            s.bin[d] = new File[names.size()];
            for (int i = 0; i < names.size(); i++) {
                // Bin names are resolved against the folder of the chosen cue sheet, not the
                // working directory.
                File f = new File(dir, names.get(i));
                if (!f.isFile())
                    throw new IOException("Fichier introuvable pour le CD " + d + ", piste " + (i + 1)
                            + " :\n" + names.get(i)
                            + "\n(les .bin doivent porter les noms écrits dans le .cue "
                            + "et se trouver dans le même dossier)");
                s.bin[d][i] = f;
            }
        }
        return s;
    }

    /** Vérifie les tailles (rapide) des sources. Renvoie null si OK, sinon le message. */
    static String checkSizes(Source s) throws IOException {
        // A quick length-only check that returns the first mismatch in manifest order; s.bin must
        // hold an entry for every track number in the manifest.
        for (Entry e : manifest()) {
            File f = s.bin[e.disc][e.track - 1];
            if (f.length() != e.srcSize)
                return "La piste " + e.track + " du CD " + e.disc + " n'a pas la taille attendue ("
                        + f.length() + " au lieu de " + e.srcSize + " octets). Ce n'est pas "
                        + "l'image Ground Zero Texas (USA) d'origine.";
        }
        return null;
    }

    // ---------------------------------------------------------------- empreintes
    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        // Masking with 0xff stops sign extension, so byte -1 prints as "ff"; the output is always
        // lowercase.
        for (byte x : b) sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }

    /**
     * Returns lowercase hex, the same form as the manifest sums, and reports each chunk's size to
     * tick when one is given.
     */
    static String sha1(File f, Tick tick) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        byte[] buf = new byte[1 << 20];
        try (InputStream in = new FileInputStream(f)) {
            int r;
            while ((r = in.read(buf)) > 0) {
                md.update(buf, 0, r);
                if (tick != null) tick.add(r);
            }
        }
        return hex(md.digest());
    }

    // ---------------------------------------------------------------- construction
    static String human(long bytes) {
        // The threshold is 1 GiB, with a French decimal comma: 1610612736 gives "1,5 Go" and
        // 5242880 gives "5,0 Mo".
        return bytes >= (1L << 30)
                ? String.format(Locale.FRANCE, "%.1f Go", bytes / (double) (1L << 30))
                : String.format(Locale.FRANCE, "%.1f Mo", bytes / (double) (1 << 20));
    }

    /** Taille totale des pistes françaises produites par une construction. */
    static long estimatedBytes() throws IOException {
        long t = 0;
        // Sums dstSize over every manifest entry, which is the size of the French tracks that
        // build will write.
        for (Entry e : manifest()) t += e.dstSize;
        return t;
    }

    static void deleteTree(File d) {
        // listFiles returns null for a plain file, so that file is simply deleted; failed
        // deletions are ignored.
        File[] kids = d.listFiles();
        if (kids != null) for (File k : kids) deleteTree(k);
        d.delete();
    }

    /**
     * Construit l'image française, puis vérifie SHA-1 et taille de chaque piste.
     * N'écrit qu'après avoir prouvé que l'original est correct.
     *
     * @param src     image officielle choisie par l'utilisateur
     * @param parent  dossier de sortie
     * @param verify  vérification SHA-1 finale (décocher pour aller plus vite)
     * @return le dossier créé ("Ground Zero Texas FR (USA)")
     * @throws IOException si l'original est différent, l'espace insuffisant, etc.
     */
    static File build(Source src, File parent, boolean verify, Progress prog) throws Exception {
        List<Entry> man = manifest();
        // Progression globale : lecture originale + écriture cible + vérification.
        long totalSrc = 0, totalDst = 0;
        for (Entry e : man) { totalSrc += e.srcSize; totalDst += e.dstSize; }
        // Counts every source byte hashed in step 1, every byte written in step 3 and, when verify
        // is set, every byte re-read in step 5; e.g. 600 MB in and 650 MB out with verify gives
        // 1900 MB.
        final double totalWork = totalSrc + totalDst + (verify ? totalDst : 0);
        // Single-slot arrays let the anonymous Tick update the running total and read the current
        // step's label.
        final double[] done = {0};
        final String[] lastLabel = {""};
        Tick tick = new Tick() {
            public void add(long n) {
                done[0] += n;
                // Capped at 1.0 in case the ticks reported add up to more than the estimate.
                prog.set(Math.min(1.0, done[0] / totalWork), lastLabel[0]);
            }
        };

        // 1. Vérifier l'original une fois pour toutes (avant d'écrire quoi que ce soit).
        for (Entry e : man) {
            File f = src.bin[e.disc][e.track - 1];
            // The cheap length test runs first, so a wrong file is rejected before it is read in
            // full.
            if (f.length() != e.srcSize)
                throw new IOException("La piste " + e.track + " du CD " + e.disc
                        + " n'a pas la taille attendue.");
            lastLabel[0] = "Vérification de l'image officielle (" + e.label() + ")";
            if (!sha1(f, tick).equals(e.srcSha1))
                throw new IOException("La piste " + e.track + " du CD " + e.disc
                        + " est différente de l'image attendue.\n"
                        + "Votre image n'est pas Ground Zero Texas (USA) d'origine, ou elle a été "
                        + "modifiée. Rien n'a été écrit.");
        }

        // 2. Créer le dossier (avec suffixe numérique s'il existe déjà)
        File outDir = parent.getAbsoluteFile();
        while (outDir != null && !outDir.exists()) outDir = outDir.getParentFile();
        // The walk up from parent ends at the nearest existing folder, whose volume must hold the
        // French tracks plus a 64 MiB margin (64 << 20 bytes).
        if (outDir == null || outDir.getUsableSpace() < totalDst + (64 << 20))
            throw new IOException("Espace disque insuffisant : il faut environ "
                    + human(totalDst) + " dans le dossier de sortie.");
        // Never reuses an existing path: the first free name among "... FR (USA)", "... FR (USA)
        // (2)", "... FR (USA) (3)" and so on.
        outDir = new File(parent, OUT_NAME);
        for (int i = 2; outDir.exists(); i++)
            outDir = new File(parent, OUT_NAME + " (" + i + ")");
        if (!outDir.mkdirs() && !outDir.isDirectory())
            throw new IOException("Impossible de créer le dossier : " + outDir);

        // Everything from here on writes inside outDir, which this call just created, so the catch
        // can remove it whole.
        try {
            // 3. Pistes
            for (Entry e : man) {
                File origin = src.bin[e.disc][e.track - 1];
                File target = new File(outDir, trackFileName(e.disc, e.track));
                lastLabel[0] = "Création de la version française (" + e.label() + ")";
                MessageDigest md = MessageDigest.getInstance("SHA-1");
                try (OutputStream raw = new BufferedOutputStream(
                             new FileOutputStream(target), 1 << 20)) {
                    // The digest sees exactly the bytes written, so each track's SHA-1 is known
                    // without reading the file back.
                    OutputStream out = new DigestOutputStream(raw, md);
                    if (e.same) {
                        byte[] buf = new byte[1 << 20];
                        int r;
                        try (InputStream in = new FileInputStream(origin)) {
                            while ((r = in.read(buf)) > 0) {
                                out.write(buf, 0, r);
                                tick.add(r);
                            }
                        }
                    } else {
                        // Tracks marked delta are rebuilt from the original bin and the matching
                        // resource embedded in the jar.
                        try (InputStream delta = res(e.resName())) {
                            Delta.apply(origin, delta, out, tick);
                        }
                    }
                    // Pushes any remaining bytes down to the buffered file stream before the try
                    // block closes it.
                    out.flush();
                }
                // Checked after the file is closed, so the length reflects everything written.
                if (target.length() != e.dstSize || !Core.hex(md.digest()).equals(e.dstSha1))
                    throw new IOException("Le fichier créé pour le " + e.label()
                            + " ne correspond pas à la version attendue (patch ou image "
                            + "source altérés).");
            }
            // 4. Cue : mêmes lignes, les FILE pointent vers les .bin créés
            for (int d = 1; d <= 2; d++) {
                StringBuilder out = new StringBuilder();
                int t = 0;
                // The lookbehinds split after each LF, or CR not followed by LF, while keeping it,
                // so each line's original ending (CRLF, CR or LF) is written back unchanged.
                for (String raw : readText(src.cue[d]).split("(?<=\n)|(?<=\r)(?!\n)")) {
                    String line = raw.replaceAll("[\r\n]+$", "");
                    String eol = raw.substring(line.length());
                    Matcher m = FILE_LINE.matcher(line);
                    if (m.matches()) {
                        // The nth FILE line gets the name of track n, the same order in which
                        // cueFiles listed the source bins.
                        t++;
                        line = m.group(1) + trackFileName(d, t) + m.group(3);
                    }
                    out.append(line).append(eol);
                }
                try (OutputStream o = new FileOutputStream(new File(outDir, cueFileName(d)))) {
                    // Same charset as readText, so only the swapped file names differ from the
                    // source cue bytes.
                    o.write(out.toString().getBytes(StandardCharsets.ISO_8859_1));
                }
            }
            // 5. Vérification SHA-1 finale de tout ce qui a été créé
            if (verify) for (Entry e : man) {
                lastLabel[0] = "Vérification des fichiers créés (" + e.label() + ")";
                // Re-reads each track from disk, rather than relying on the digest taken while
                // writing in step 3.
                if (!sha1(new File(outDir, trackFileName(e.disc, e.track)), tick)
                        .equals(e.dstSha1))
                    throw new IOException("La vérification SHA-1 du " + e.label() + " a échoué.");
            }
        } catch (Exception ex) {
            // Removes the whole new folder with whatever was written so far, then rethrows the
            // original exception to the caller.
            deleteTree(outDir); // ne jamais laisser d'image partielle
            throw ex;
        }
        prog.set(1, "Terminé");
        return outDir;
    }
}
