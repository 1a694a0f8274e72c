/*
 * Builds the distributable patcher from two sets of disc images in one folder, the USA set and the
 * USA-FR set, each found through its two cue sheets. For each track pair, run hashes both files.
 * When they differ it writes a delta, replays that delta into a discarding stream and checks the
 * SHA-1 against the French track. It records one manifest line per track. It then copies the
 * entries of its own running jar into a new patcher jar and adds the manifest and the uncompressed
 * deltas. Finally it fills the README template with measured values and zips the jar and the
 * README together.
 */
package lg30.gzt;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Construit le patcher distribuable à partir des images USA et USA-FR. */
final class Builder {

    /** Empreintes d'un fichier : taille, CRC32, MD5 et SHA-1. */
    static final class Hashes {
        /**
         * Sum of the byte counts returned by each read, so it equals the number of bytes hashed.
         */
        long size;
        /**
         * The case matters: run compares sha1 values to each other and to Core.hex output, and
         * Core compares them to manifest values, and all of these use the lowercase form.
         */
        String md5, sha1, crc32; // crc32 et md5 en majuscules, sha1 en minuscules
    }

    /**
     * Receives the human-readable status lines that run emits for each track and at the end.
     */
    interface Log { void line(String s); }

    /** Taille + CRC32 + MD5 + SHA-1 en une seule lecture ; progress = octets. */
    static Hashes hashes(File f, Core.Tick progress) throws Exception {
        // All three digests are fed from the same 1 MiB buffer, so the file is read only once.
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        CRC32 crc = new CRC32();
        byte[] buf = new byte[1 << 20];
        Hashes h = new Hashes();
        int r;
        try (InputStream in = new FileInputStream(f)) {
            while ((r = in.read(buf)) > 0) {
                md5.update(buf, 0, r);
                sha1.update(buf, 0, r);
                crc.update(buf, 0, r);
                h.size += r;
                // Progress is optional; run passes null and reports its progress per track
                // instead.
                if (progress != null) progress.add(r);
            }
        }
        // %08X left-pads to eight uppercase hex digits, e.g. a CRC of 0x1A2B gives "00001A2B".
        h.crc32 = String.format("%08X", crc.getValue());
        h.md5 = Core.hex(md5.digest()).toUpperCase();
        h.sha1 = Core.hex(sha1.digest());
        return h;
    }

    /** Localise les fichiers du jeu d'une version donnée. result[disque][piste] */
    static File[][] findTracks(File dir, String version) throws IOException {
        // Sized 3 so discs are indexed 1 and 2 directly; slot 0 stays null.
        File[][] result = new File[3][];
        for (int disc = 1; disc <= 2; disc++) {
            // For version "USA" and disc 1 this is "Ground Zero Texas (USA) (Disc 1).cue".
            File cue = new File(dir, "Ground Zero Texas (" + version + ") (Disc " + disc + ").cue");
            if (!cue.isFile()) throw new IOException("Fichier introuvable : " + cue.getName()
                    + "\n(dans " + dir + ")");
            // Index i of the resulting array is track i+1, in the order of the FILE lines in the
            // cue sheet.
            List<String> names = Core.cueFiles(Core.readText(cue));
            result[disc] = new File[names.size()];
            for (int i = 0; i < names.size(); i++) {
                File f = new File(dir, names.get(i));
                if (!f.isFile()) throw new IOException("Fichier introuvable : " + names.get(i));
                result[disc][i] = f;
            }
        }
        return result;
    }

    static String spaced(long n) {
        // US grouping gives commas, which are then turned into spaces, e.g. 1234567 becomes "1 234
        // 567".
        return String.format(Locale.US, "%,d", n).replace(',', ' ');
    }

    /** Le JAR du constructeur lui-même (refuse de s'exécuter comme classes brutes). */
    static File ownJar() throws IOException {
        try {
            // When the classes run from a directory, this location is a folder, so the isFile test
            // fails. Any exception raised while resolving the location ends in the same
            // IOException.
            File f = new File(Builder.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            if (f.isFile() && f.getName().endsWith(".jar")) return f;
        } catch (Exception ignored) {}
        throw new IOException("Le constructeur doit être lancé depuis son fichier .jar.");
    }

    /** Génère le patcher : manifeste + différentiels + JAR + README + zip final.
     *  Vérifie chaque différentiel en le réappliquant.
     *  @return le fichier .jar du patcher produit */
    static File run(File dir, File outDir, Core.Progress progress, Log log)
            throws Exception {
        // Both image sets are located before anything is written, so a missing file fails the run
        // early.
        File[][] usa = findTracks(dir, "USA");
        File[][] usaFr = findTracks(dir, "USA-FR");
        if (!outDir.isDirectory() && !outDir.mkdirs())
            throw new IOException("Impossible de créer " + outDir);
        // Holds the delta files until they are packed into the jar.
        File work = new File(outDir, "_travail");
        work.mkdirs();

        StringBuilder manifest = new StringBuilder();
        // Core.manifest skips the "#" line and the "version" line, because it keeps only lines
        // that begin with "track".
        manifest.append("# Ground Zero Texas FR - manifeste du patch\n")
                .append("version ").append(Core.VERSION).append('\n');
        StringBuilder data = new StringBuilder(); // liste des pistes pour le README
        long grandTotalDest = 0;
        List<File> deltaFiles = new ArrayList<>();
        List<String> deltaEntries = new ArrayList<>();

        int total = 0, done = 0;
        // The progress denominator counts USA tracks on both discs; the per-disc count check below
        // ensures that the USA-FR set matches.
        for (int d = 1; d <= 2; d++) total += usa[d].length;

        for (int d = 1; d <= 2; d++) {
            if (usa[d].length != usaFr[d].length)
                throw new IOException("Le CD " + d + " n'a pas le même nombre de pistes en "
                        + "USA et en USA-FR.");
            for (int t = 1; t <= usa[d].length; t++, done++) {
                String label = "CD " + d + ", piste " + t;
                File srcFile = usa[d][t - 1];
                File dstFile = usaFr[d][t - 1];
                log.line("== " + label + " : " + srcFile.getName());

                // Tracks share 0 to 0.9: with 20 tracks, the fifth one (done = 4) starts at 0.18
                // and spans 0.045.
                final double off = (double) done / total * 0.9;
                final double span = 0.9 / total;
                progress.set(off, label + " : empreintes");
                Hashes sh = hashes(srcFile, null);
                Hashes dh = hashes(dstFile, null);
                grandTotalDest += dh.size;
                // Identical tracks get no delta and are marked "same" in the manifest, so the
                // patcher copies them.
                boolean same = sh.size == dh.size && sh.sha1.equals(dh.sha1);

                // The README lists the original (USA) track's values; track 1 is labelled data and
                // the others audio, and SHA-1 is uppercased for display only.
                data.append("CD ").append(d).append(" - Piste ").append(t)
                    .append(t == 1 ? " (données)" : " (audio)").append('\n')
                    .append("  Nom :    ").append(srcFile.getName()).append('\n')
                    .append("  Taille : ").append(spaced(sh.size)).append(" octets\n")
                    .append("  CRC32 :  ").append(sh.crc32).append('\n')
                    .append("  MD5 :    ").append(sh.md5).append('\n')
                    .append("  SHA-1 :  ").append(sh.sha1.toUpperCase()).append("\n\n");

                File deltaFile = null;
                if (same) {
                    log.line("   piste identique à l'original (copie simple)");
                } else {
                    // The name d<disc>_t<track>.delta matches Entry.resName, which the patcher
                    // uses to find the embedded resource.
                    deltaFile = new File(work, "d" + d + "_t" + t + ".delta");
                    try (OutputStream out = new FileOutputStream(deltaFile)) {
                        Delta.diff(srcFile, dstFile, out,
                                new Core.Progress() {
                                    public void set(double f, String t2) {
                                        // Scales the diff's own 0..1 fraction into the first 80%
                                        // of this track's span; with off 0.18 and span 0.045, f =
                                        // 0.5 reports 0.198.
                                        progress.set(off + span * 0.8 * f, t2);
                                    }
                                }, label);
                    }
                    // Vérification binaire : le delta redonne bien la piste FR
                    MessageDigest check = MessageDigest.getInstance("SHA-1");
                    // Discards every byte, so the delta can be checked by digest alone without
                    // writing a second copy of the track.
                    OutputStream sink = new OutputStream() {
                        public void write(int b) {}
                        @Override public void write(byte[] b, int off2, int len) {}
                    };
                    DigestOutputStream dos = new DigestOutputStream(sink, check);
                    try (InputStream in = new FileInputStream(deltaFile)) {
                        Delta.apply(srcFile, in, dos, new Core.Tick() {
                            public void add(long n) {}
                        });
                    }
                    // Core.hex gives lowercase hex, the same form as dh.sha1, so equal tracks
                    // compare equal.
                    if (!Core.hex(check.digest()).equals(dh.sha1))
                        throw new IOException("Vérification interne échouée pour " + label
                                + " : le différentiel ne redonne pas la piste française.");
                    log.line("   différentiel : " + Core.human(deltaFile.length())
                            + " (piste française " + Core.human(dh.size) + ") ; vérifié : OK");
                    deltaFiles.add(deltaFile);
                    // Kept in step with deltaFiles by index; the loop that writes the jar pairs
                    // them up.
                    deltaEntries.add("data/d" + d + "_t" + t + ".delta");
                }
                // Eight whitespace-separated fields, the exact layout Core.manifest parses, e.g.
                // "track 1 2 <srcSize> <srcSha1> <dstSize> <dstSha1> delta".
                manifest.append("track ").append(d).append(' ').append(t).append(' ')
                        .append(sh.size).append(' ').append(sh.sha1).append(' ')
                        .append(dh.size).append(' ').append(dh.sha1).append(' ')
                        .append(same ? "same" : "delta").append('\n');
                // Track work fills progress from 0 to 0.9; jar assembly and zipping take the rest.
                progress.set((double) (done + 1) / total * 0.9, label + " : terminé");
            }
        }

        // --- Assemblage du patcher : classes réutilisées + data/ ---
        File patcherJar = new File(outDir, "GroundZeroTexasPatcher.jar");
        progress.set(0.92, "Assemblage du patcher");
        try (JarFile src = new JarFile(ownJar());
             JarOutputStream out = new JarOutputStream(
                     new BufferedOutputStream(new FileOutputStream(patcherJar), 1 << 20))) {
            byte[] buf = new byte[65536];
            Enumeration<JarEntry> en = src.entries();
            while (en.hasMoreElements()) {
                JarEntry e = en.nextElement();
                // Any data/ entries and the template already in this jar are dropped, so the
                // patcher holds only this run's data, and the manifest and delta entries added
                // below do not collide with copied names.
                if (e.getName().startsWith("data/") || e.getName().equals("readme_template.txt"))
                    continue;
                // A fresh entry carrying only the name lets the stream pick the method and compute
                // sizes itself.
                out.putNextEntry(new JarEntry(e.getName()));
                try (InputStream in = src.getInputStream(e)) {
                    int r; while ((r = in.read(buf)) > 0) out.write(buf, 0, r);
                }
                out.closeEntry();
            }
            out.putNextEntry(new JarEntry("data/manifest.txt"));
            // Written in UTF-8, the charset Core.manifest uses to read it.
            out.write(manifest.toString().getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
            for (int i = 0; i < deltaFiles.size(); i++) {
                File f = deltaFiles.get(i);
                // A STORED entry needs its size, compressed size and CRC before putNextEntry, so
                // each delta is read once for its CRC and again for its bytes.
                CRC32 crc = new CRC32();
                try (InputStream in = new FileInputStream(f)) {
                    int r; while ((r = in.read(buf)) > 0) crc.update(buf, 0, r);
                }
                ZipEntry e = new ZipEntry(deltaEntries.get(i));
                e.setMethod(ZipEntry.STORED); // stocké sans compression
                e.setSize(f.length());
                e.setCompressedSize(f.length());
                e.setCrc(crc.getValue());
                out.putNextEntry(e);
                try (InputStream in = new FileInputStream(f)) {
                    int r; while ((r = in.read(buf)) > 0) out.write(buf, 0, r);
                }
                out.closeEntry();
            }
        }

        // --- README final : modèle + valeurs mesurées ---
        String template;
        // The template comes from the builder's own classpath, even though it is left out of the
        // patcher jar.
        try (InputStream t = Builder.class.getResourceAsStream("/readme_template.txt")) {
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            byte[] b = new byte[8192]; int r;
            while ((r = t.read(b)) > 0) o.write(b, 0, r);
            template = new String(o.toByteArray(), StandardCharsets.UTF_8);
        }
        // Total French bytes in GiB with a French decimal comma, e.g. 1288490189 bytes gives "1,2
        // Go"; any no-break spaces the locale emits become plain spaces.
        String space = String.format(Locale.FRANCE, "%.1f Go", grandTotalDest / (1024.0 * 1024 * 1024))
                .replace('\u202f', ' ').replace('\u00a0', ' ');
        String readme = template
                .replace("{{VERSION}}", Core.VERSION)
                .replace("{{TRACKS}}", data.toString().replaceAll("\\s+$", ""))
                .replace("{{SPACE}}", space);
        try (OutputStream out = new FileOutputStream(new File(outDir, "README.txt"))) {
            out.write(readme.getBytes(StandardCharsets.UTF_8));
        }

        // --- Zip de distribution : JAR du patcher + README ---
        File zip = new File(outDir, "Ground_Zero_Texas_FR_Patcher.zip");
        try (ZipOutputStream zo = new ZipOutputStream(
                new BufferedOutputStream(new FileOutputStream(zip), 1 << 20))) {
            // Both entries go under a GroundZeroTexasPatcher/ folder inside the zip.
            zo.setLevel(Deflater.BEST_SPEED);
            byte[] buf = new byte[65536];
            for (File f : new File[]{patcherJar, new File(outDir, "README.txt")}) {
                zo.putNextEntry(new ZipEntry("GroundZeroTexasPatcher/" + f.getName()));
                try (InputStream in = new FileInputStream(f)) {
                    int r; while ((r = in.read(buf)) > 0) zo.write(buf, 0, r);
                }
                zo.closeEntry();
            }
        }
        log.line("Zip final : " + zip + " (" + Core.human(zip.length()) + ")");
        // Ménage
        for (File f : deltaFiles) f.delete();
        work.delete();
        progress.set(1.0, "Terminé");
        log.line("Patcher créé : " + patcherJar + " (" + Core.human(patcherJar.length()) + ")");
        return patcherJar;
    }
}
