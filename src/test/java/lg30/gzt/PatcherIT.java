/*
 * Tests the real jars end to end, each started in its own JVM. Before any test, a fake image set
 * is written to a shared folder, and the builder jar named by the builder.jar system property
 * turns it into a patcher jar, a README and a zip. The tests then read those outputs, run the
 * patcher from the command line and check the rebuilt French set byte for byte, open the two
 * windows, and feed the patcher wrong sources. The static images, built and patcherJar fields are
 * only filled by the @BeforeAll step, so every test depends on it.
 */
package lg30.gzt;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.jar.JarFile;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs the packaged jar, and the patcher jar it makes, as a user starts them. */
class PatcherIT {
    static final int S = 2352;
    /**
     * If the builder.jar property is not set, getProperty returns null and the File constructor
     * throws, so the class fails to load.
     */
    static final File BUILDER_JAR = new File(System.getProperty("builder.jar"));

    /**
     * A static TempDir is made once for the whole class and shared by all tests, unlike tmp, which
     * is new for each test.
     */
    @TempDir
    static File shared;
    static File images;
    static File built;
    static File patcherJar;

    @TempDir
    File tmp;
    /**
     * Holds the merged output of the last run call, and is used as the message of failed
     * assertions.
     */
    String log;

    /** The USA and USA-FR sets of two discs of two tracks, in one folder. */
    static void writeImages(File dir) throws IOException {
        dir.mkdirs();
        // Two versions times two discs times two tracks gives eight bin files, plus four cue
        // files.
        for (String version : new String[]{"USA", "USA-FR"}) {
            for (int d = 1; d <= 2; d++) {
                StringBuilder cue = new StringBuilder();
                for (int t = 1; t <= 2; t++) {
                    String name = "Ground Zero Texas (" + version + ") (Disc " + d + ") (Track " + t + ").bin";
                    Files.write(new File(dir, name).toPath(), track(version, d, t));
                    // Each track is a separate FILE entry, with track 1 as MODE2/2352 data and
                    // track 2 as AUDIO, each starting at 00:00:00, with CRLF line ends.
                    cue.append("FILE \"").append(name).append("\" BINARY\r\n  TRACK 0").append(t)
                            .append(t == 1 ? " MODE2/2352" : " AUDIO").append("\r\n    INDEX 01 00:00:00\r\n");
                }
                Files.write(new File(dir, "Ground Zero Texas (" + version + ") (Disc " + d + ").cue").toPath(),
                        cue.toString().getBytes(StandardCharsets.ISO_8859_1));
            }
        }
    }

    /** A few random sectors; the USA-FR track 1 of disc 1 is the same, the others have a sector
     *  changed, and track 2 of disc 2 grows by two sectors. */
    static byte[] track(String version, int disc, int t) {
        // Track 1 is 4 sectors (9408 bytes) and track 2 is 5 sectors (11760 bytes).
        byte[] b = new byte[(3 + t) * S];
        // The seed depends only on disc and track, for example 21 for disc 2 track 1, so both
        // versions start from the same bytes.
        new Random(disc * 10 + t).nextBytes(b);
        if (version.equals("USA") || (disc == 1 && t == 1)) return b;
        // Flips 295 bytes in sector 1, from S+5 to S+299.
        for (int i = S + 5; i < S + 300; i++) b[i] ^= 0x33;
        if (disc == 2 && t == 2) {
            // Disc 2 track 2 grows from 5 to 7 sectors (16464 bytes), and the two new sectors are
            // all 7s.
            b = Arrays.copyOf(b, b.length + 2 * S);
            Arrays.fill(b, b.length - 2 * S, b.length, (byte) 7);
        }
        return b;
    }

    static File usa(String fileName) {
        return new File(images, "Ground Zero Texas (USA) " + fileName);
    }

    /** Starts a jar in a new JVM, waits for it, and keeps what it printed in log. */
    int run(File jar, String... args) throws Exception {
        // Uses the java binary of the JVM running the test, so the child runs on the same runtime.
        List<String> cmd = new ArrayList<>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(), "-jar", jar.getPath()));
        cmd.addAll(Arrays.asList(args));
        File out = new File(tmp, "log.txt");
        // Stderr is merged into stdout and written to log.txt in tmp, which each call overwrites.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(out).start();
        // Waits with no timeout, so a child that hangs also hangs the test.
        int status = p.waitFor();
        log = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
        return status;
    }

    @BeforeAll
    static void buildPatcher() throws Exception {
        images = new File(shared, "images");
        writeImages(images);
        built = new File(shared, "built");
        // run is an instance method that writes its log under tmp, so a throwaway instance points
        // tmp at the shared folder.
        PatcherIT it = new PatcherIT();
        it.tmp = shared;
        assertEquals(0, it.run(BUILDER_JAR, "--build", images.getPath(), built.getPath()), it.log);
        patcherJar = new File(built, "GroundZeroTexasPatcher.jar");
    }

    @Test
    void buildWritesPatcherJarReadmeAndZip() throws Exception {
        try (JarFile jar = new JarFile(patcherJar)) {
            assertNotNull(jar.getEntry("data/manifest.txt"));
            assertNotNull(jar.getEntry("data/d2_t2.delta"));
            // Disc 1 track 1 is the same in both versions, so the build must not store a delta for
            // it.
            assertEquals(null, jar.getEntry("data/d1_t1.delta"), "identical track is copied");
            assertEquals(null, jar.getEntry("readme_template.txt"));
        }
        String readme = new String(Files.readAllBytes(new File(built, "README.txt").toPath()), StandardCharsets.UTF_8);
        // Any leftover {{ means a template placeholder was not filled in.
        assertFalse(readme.contains("{{"), readme);
        assertTrue(readme.contains(usa("(Disc 2) (Track 2).bin").getName()), readme);
        try (ZipFile zip = new ZipFile(new File(built, "Ground_Zero_Texas_FR_Patcher.zip"))) {
            assertNotNull(zip.getEntry("GroundZeroTexasPatcher/GroundZeroTexasPatcher.jar"));
            assertNotNull(zip.getEntry("GroundZeroTexasPatcher/README.txt"));
        }
        // The _travail work folder must be removed once the build ends.
        assertFalse(new File(built, "_travail").exists());
    }

    @Test
    void builderWindowBuildsFromTheDesktopFolder() throws Exception {
        writeImages(new File(tmp, "Desktop/Ground Zero Texas USA FR"));
        File out = new File(tmp, "Desktop/Ground Zero Texas USA FR/Patcher_genere");
        // With no arguments the builder opens its window, and user.home is set to tmp so that its
        // Desktop folder is the one written just above.
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Duser.home=" + tmp.getPath(), "-jar", BUILDER_JAR.getPath())
                .redirectErrorStream(true).redirectOutput(new File(tmp, "log.txt")).start();
        try {
            // Polls every 100 ms, for at most 600 rounds (about 60 s), until the zip exists and
            // _travail is gone.
            for (int i = 0; i < 600 && (!new File(out, "Ground_Zero_Texas_FR_Patcher.zip").isFile()
                    || new File(out, "_travail").exists()); i++) {
                assertTrue(p.isAlive(), "the builder window ended");
                Thread.sleep(100);
            }
            assertFalse(new File(out, "_travail").exists(), "build not finished");
            assertTrue(new File(out, "GroundZeroTexasPatcher.jar").isFile());
            // The window must still be open after the build is done.
            assertTrue(p.isAlive(), "the builder window ended");
        } finally {
            p.destroy();
        }
    }

    @Test
    void patchWritesTheFrenchSetFromTheDisc2Cue() throws Exception {
        String cue = usa("(Disc 2).cue").getPath();
        // Only the disc 2 cue is given, yet both discs must be written into a "Ground Zero Texas
        // FR (USA)" folder under tmp.
        assertEquals(0, run(patcherJar, "--cli", cue, tmp.getPath()), log);
        File made = new File(tmp, "Ground Zero Texas FR (USA)");
        for (int d = 1; d <= 2; d++) {
            for (int t = 1; t <= 2; t++) {
                String name = "(Disc " + d + ") (Track " + t + ").bin";
                assertArrayEquals(Files.readAllBytes(new File(images, "Ground Zero Texas (USA-FR) " + name).toPath()),
                        Files.readAllBytes(new File(made, "Ground Zero Texas FR (USA) " + name).toPath()), name);
            }
            String source = new String(Files.readAllBytes(usa("(Disc " + d + ").cue").toPath()), StandardCharsets.ISO_8859_1);
            // Each new cue must match the USA cue with only the name prefix changed.
            assertEquals(source.replace("Ground Zero Texas (USA)", "Ground Zero Texas FR (USA)"), new String(
                    Files.readAllBytes(new File(made, "Ground Zero Texas FR (USA) (Disc " + d + ").cue").toPath()),
                    StandardCharsets.ISO_8859_1));
        }

        // The first output folder already exists, so this run must write into a folder with a
        // "(2)" suffix.
        assertEquals(0, run(patcherJar, "--cli", cue, tmp.getPath(), "--noverify"), log);
        assertTrue(new File(tmp, "Ground Zero Texas FR (USA) (2)/Ground Zero Texas FR (USA) (Disc 2) (Track 2).bin").isFile());

        // The builder jar with --cli must exit with status 2, not 0.
        assertEquals(2, run(BUILDER_JAR, "--cli", cue, tmp.getPath()), log);
    }

    @Test
    void patcherWindowOpens() throws Exception {
        final List<Throwable> errors = new ArrayList<>();
        // Exceptions thrown on other threads, such as the event thread, would not fail the test on
        // their own, so they are collected here.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override public void uncaughtException(Thread t, Throwable e) {
                errors.add(e);
            }
        });
        // A null parent leaves only the bootstrap classes and the jar, so the packaged Main runs,
        // not the one on the test class path.
        try (URLClassLoader loader = new URLClassLoader(new URL[]{patcherJar.toURI().toURL()}, null)) {
            loader.loadClass("lg30.gzt.Main").getMethod("main", String[].class).invoke(null, (Object) new String[0]);
            Frame window = null;
            // Waits up to 10 s for a visible frame whose title contains "Patcher".
            for (int i = 0; i < 100 && window == null; i++) {
                Thread.sleep(100);
                for (Frame f : Frame.getFrames()) {
                    if (f.isVisible() && f.getTitle().contains("Patcher")) window = f;
                }
            }
            assertNotNull(window, "no patcher window");
            assertTrue(errors.isEmpty(), errors.toString());
            window.dispose();
        }
    }

    @Test
    void patcherRefusesWrongSources() throws Exception {
        File out = new File(tmp, "out");
        out.mkdirs();
        // A cue name with no "(Disc N)" part, holding disc 1's content, must be refused, and the
        // log must name the disc 1 cue.
        File noDisc = new File(images, "Ground Zero Texas (USA).cue");
        Files.copy(usa("(Disc 1).cue").toPath(), noDisc.toPath());
        assertNotEquals(0, run(patcherJar, "--cli", noDisc.getPath(), out.getPath()));
        assertTrue(log.contains("(Disc 1).cue"), log);
        // The shared images folder is used by other tests, so the extra cue is removed.
        Files.delete(noDisc.toPath());

        File alone = new File(tmp, "alone");
        alone.mkdirs();
        Files.copy(usa("(Disc 1).cue").toPath(), new File(alone, usa("(Disc 1).cue").getName()).toPath());
        assertNotEquals(0, run(patcherJar, "--cli", new File(alone, usa("(Disc 1).cue").getName()).getPath(), out.getPath()));
        // With disc 2 missing, the log must say that CD 2 cannot be found.
        assertTrue(log.contains("CD 2 est introuvable"), log);

        File fr = new File(images, "Ground Zero Texas (USA-FR) (Disc 1).cue");
        // The French disc 2 track 2 is two sectors longer than the USA one, so the size check must
        // fail with status 1.
        assertEquals(1, run(patcherJar, "--cli", fr.getPath(), out.getPath()), log);
        assertTrue(log.contains("La piste 2 du CD 2 n'a pas la taille attendue"), log);

        // A copy of the USA set whose disc 1 track 2 is the French one, of the same size.
        File other = new File(tmp, "other");
        writeImages(other);
        // Both files are 11760 bytes, so only a content check can find the swap.
        Files.copy(new File(other, "Ground Zero Texas (USA-FR) (Disc 1) (Track 2).bin").toPath(),
                new File(other, usa("(Disc 1) (Track 2).bin").getName()).toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        assertNotEquals(0, run(patcherJar, "--cli", new File(other, usa("(Disc 1).cue").getName()).getPath(), out.getPath()));
        assertTrue(log.contains("de l'image attendue"), log);
        // None of the four refused runs may leave anything in out.
        assertEquals(0, out.list().length, "nothing is written");
    }
}
