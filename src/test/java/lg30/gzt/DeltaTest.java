/*
 * Checks that a delta built by Delta.diff from an old file to a new one, then applied by
 * Delta.apply to the same old file, rebuilds the new bytes exactly, for tracks whose sectors stay,
 * change, move or shrink. It also checks that apply rejects input that is not a delta. Sizes are
 * counted in raw CD sectors of S bytes, and the data comes from seeded random bytes.
 */
package lg30.gzt;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.DeflaterOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DeltaTest {
    static final int S = 2352;

    /**
     * JUnit gives each test method a fresh folder, so the two files written by roundTrip never
     * outlive a test.
     */
    @TempDir
    File tmp;

    /** Diffs old against new, applies the delta to old and returns the rebuilt bytes. */
    private byte[] roundTrip(byte[] oldBytes, byte[] newBytes) throws IOException {
        File oldFile = new File(tmp, "old.bin");
        File newFile = new File(tmp, "new.bin");
        Files.write(oldFile.toPath(), oldBytes);
        Files.write(newFile.toPath(), newBytes);
        ByteArrayOutputStream delta = new ByteArrayOutputStream();
        // The progress and tick callbacks do nothing here; only the bytes written to the streams
        // are checked.
        Delta.diff(oldFile, newFile, delta, new Core.Progress() {
            @Override public void set(double f, String m) {}
        }, "test");
        ByteArrayOutputStream rebuilt = new ByteArrayOutputStream();
        Delta.apply(oldFile, new ByteArrayInputStream(delta.toByteArray()), rebuilt, new Core.Tick() {
            @Override public void add(long n) {}
        });
        return rebuilt.toByteArray();
    }

    /**
     * A fixed seed gives the same bytes on every run, so a failure can be reproduced.
     */
    private static byte[] random(int length, long seed) {
        byte[] b = new byte[length];
        new Random(seed).nextBytes(b);
        return b;
    }

    @Test
    void roundTripsIdenticalChangedGrownAndShrunkTracks() throws IOException {
        byte[] old = random(8 * S, 1);
        assertArrayEquals(old, roundTrip(old, old.clone()));

        byte[] changed = old.clone();
        // Flips 390 bytes, from 3*S+10 = 7066 to 7455, all inside sector 3, and leaves the length
        // at 8 sectors.
        for (int i = 3 * S + 10; i < 3 * S + 400; i++) changed[i] ^= 0x5A;
        assertArrayEquals(changed, roundTrip(old, changed));

        // Grown: 100 new bytes inside sector 2, so the later sectors move off their boundaries,
        // and a partial sector appended at the end.
        byte[] grown = new byte[old.length + 100 + 1000];
        System.arraycopy(old, 0, grown, 0, 2 * S + 50);
        System.arraycopy(random(100, 2), 0, grown, 2 * S + 50, 100);
        // The old data after the insert point lands 100 bytes later, at 2*S+150 = 4854.
        System.arraycopy(old, 2 * S + 50, grown, 2 * S + 150, old.length - 2 * S - 50);
        // 1000 bytes is not a multiple of 2352, so the file ends in a partial sector.
        System.arraycopy(random(1000, 3), 0, grown, old.length + 100, 1000);
        assertArrayEquals(grown, roundTrip(old, grown));

        // Drops the first sector and ends 7 bytes into old sector 5, so the new file is 4*S+7 =
        // 9415 bytes long.
        byte[] shrunk = Arrays.copyOfRange(old, S, 5 * S + 7);
        assertArrayEquals(shrunk, roundTrip(old, shrunk));
    }

    @Test
    void applyRefusesDataWithoutTheHeader() throws IOException {
        File old = new File(tmp, "old.bin");
        Files.write(old.toPath(), random(S, 4));
        ByteArrayOutputStream garbage = new ByteArrayOutputStream();
        // Random bytes go inside a well-formed deflate stream, so the input is valid compressed
        // data that still lacks the delta format's header.
        try (DeflaterOutputStream out = new DeflaterOutputStream(garbage)) {
            out.write(random(64, 5));
        }
        assertThrows(IOException.class, () -> Delta.apply(old, new ByteArrayInputStream(garbage.toByteArray()),
                new ByteArrayOutputStream(), new Core.Tick() {
                    @Override public void add(long n) {}
                }));
    }
}
