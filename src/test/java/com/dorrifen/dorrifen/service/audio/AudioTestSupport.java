package com.dorrifen.dorrifen.service.audio;

import static org.junit.Assert.fail;

import com.dorrifen.dorrifen.service.RealmProvider;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/** Small helpers shared by the audio tests. */
public final class AudioTestSupport {
    private AudioTestSupport() {}

    /** RealmProvider keeps its configuration (and so an earlier test's files folder) in a static field. */
    public static void resetRealm() throws ReflectiveOperationException {
        Field f = RealmProvider.class.getDeclaredField("realmConfiguration");
        f.setAccessible(true);
        f.set(null, null);
    }

    /** Polls every 10 ms for up to 5 s; counts rather than reads a clock, which Robolectric fakes. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            if (i == 500) fail("condition not met in 5 s");
            Thread.sleep(10);
        }
    }

    /**
     * Work already running when something stopped still ends, however late; then the value read
     * stays. Reads every periodMs until two reads agree, and fails after five periods.
     */
    public static void assertSettles(Supplier<?> read, long periodMs) throws InterruptedException {
        Object last = read.get();
        for (int i = 0; i < 5; i++) {
            Thread.sleep(periodMs);
            Object now = read.get();
            if (Objects.deepEquals(last, now)) return;
            last = now;
        }
        fail("still changing after " + 5 * periodMs + " ms");
    }

    /** Writes {@code <root>/<code>/<code>.bin}: header length, header text, then dataBytes zero bytes. */
    public static File writePackage(File root, String code, String header, int dataBytes) throws IOException {
        File bin = new File(root, code + "/" + code + ".bin");
        bin.getParentFile().mkdirs();
        byte[] text = header.getBytes(StandardCharsets.UTF_8);
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(bin))) {
            out.writeInt(text.length);
            out.write(text);
            out.write(new byte[dataBytes]);
        }
        return bin;
    }
}
