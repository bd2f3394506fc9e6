package app.stream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ByteStoreTest {

    /**
     * Byte i holds i & 0xFF, so the values wrap every 256 bytes.
     */
    private static byte[] bytes(int n) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) {
            b[i] = (byte) i;
        }
        return b;
    }

    @Test
    public void readsWritesAndDisposesAcrossChunks() throws Exception {
        ByteStore store = new ByteStore();

        // A short stream: 700 of the 1000 requested bytes arrive, the length follows what was read.
        assertEquals(700, store.readFrom(new ByteArrayInputStream(bytes(700)), 1000));
        assertEquals(700, store.getLength());
        // byteAt returns the unsigned value: 699 & 0xFF = 187.
        assertEquals(699 & 0xFF, store.byteAt(699));
        // Reading at the length, or past it, gives -1.
        assertEquals(-1, store.byteAt(700));

        // One read copies at most up to the end of a 512-byte chunk.
        byte[] dst = new byte[300];
        // Starting at 400, the read stops at the chunk end 512: 512 - 400 = 112 of the 300 bytes
        // asked.
        assertEquals(112, store.readAt(dst, 0, 300, 400));
        assertEquals(400 & 0xFF, dst[0] & 0xFF);

        // A write across the chunk border, then one past the end that grows the store.
        store.writeAt(new byte[] {9, 9, 9, 9, 9, 9, 9, 9, 9, 9}, 0, 10, 505);
        // Writing at 710 with length 700 grows the store to 711. The gap 700..709 reads as zeros.
        store.writeByte(7, 710);
        assertEquals(711, store.getLength());

        byte[] expected = bytes(711);
        for (int i = 505; i < 515; i++) {
            expected[i] = 9;
        }
        // These are the gap bytes left by growing the store, not data from bytes(711).
        for (int i = 700; i < 710; i++) {
            expected[i] = 0;
        }
        expected[710] = 7;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Writes all 711 bytes from position 0.
        store.writeTo(out, 711, 0);
        assertArrayEquals(expected, out.toByteArray());

        // Disposing releases the chunks before the given position; the rest stays readable.
        store.dispose(600);
        // 600 lies in the chunk 512..1023, which is kept. Byte 512 still holds the 9 written
        // across the border.
        assertEquals(9, store.byteAt(512));
        try {
            // Position 0 is in the released first chunk, so writing it out throws.
            store.writeTo(new ByteArrayOutputStream(), 10, 0);
            org.junit.Assert.fail("disposed data must not be written out");
        } catch (IndexOutOfBoundsException expectedException) {
        }
    }
}
