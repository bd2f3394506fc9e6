/*
 * Growable in-memory byte buffer addressed by long positions and stored as 512-byte chunks, where
 * a position maps to chunk position >> 9 at offset position & 0x1FF. Bytes come in by appending
 * from an InputStream or by writing at a position, which extends the length to cover the last byte
 * written. They go out through single-byte reads, chunk-bounded copies or streaming a range to an
 * OutputStream. dispose nulls whole chunks before a position, and clear resets everything.
 */
package app.stream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public final class ByteStore {
	/**
	 * Every shift by 9 and mask with 0x01FF in this class assumes this value is 512, so changing
	 * it means changing those too.
	 */
	private static final int MAX_BUFFER_SIZE = 0x200; 

	private ArrayList<byte[]> chuncks = new ArrayList<>();
	private long len;
	private int firstChunck = 0;

	public ByteStore() {}

	// Adds chunks until position N is addressable and sets the length to N + 1
	private void extend(long N) {
		// Example: with no chunks, N = 1023 gives 1 - 0 + 1 = 2 new chunks; a count of zero or
		// less adds none.
		int
			reqChuncks = (int) (N >> 9) - chuncks.size() + 1;

		for(int
			i = 0;
			i < reqChuncks;
			i++)
			chuncks.add(
				new byte[MAX_BUFFER_SIZE]
			);

		len = N + 1;
	}

	public int readFrom(InputStream in, int N) throws IOException {
		if(N <= 0) return 0;

		long
			firstPosition = len;
		extend(len + N - 1);

		int
			iPart = (int) (firstPosition >> 9),
			iByte = (int) (firstPosition & 0x01FF),
			iCount = 0;

		while(N > 0) {
			byte[]
				part = chuncks.get(iPart);
			int
				L = Math.min(MAX_BUFFER_SIZE - iByte, N);
			N -= L;
			iCount += L;

			while(L > 0) {
				int x = in.read(part, iByte, L);
				if(x < 0) {
					// At end of stream, removes the unread rest of this chunk (L) and of the later
					// chunks (N) from the length, and returns only the bytes actually read.
					// Example: appending N = 600 to an empty store when the stream ends after 552
					// bytes leaves both len and the result at 552.
					len -= (N + L);
					return iCount - L;
				}
				L -= x;
				iByte += x;
			}

			iPart++;
			iByte = 0;
		}

		return iCount;
	}

	public void clear() {
		this.chuncks.clear();
		this.len = 0;
		this.firstChunck = 0;
	}

	public void dispose(long position) {
		int
			i = (int) (position >> 9);

		// firstChunck only moves forward; disposing at a position in or before the current first
		// chunk does nothing.
		if(i <= firstChunck) return;

		for(int
			j = firstChunck;
			j < i;
			j++)
			chuncks.set(j, null);

		firstChunck = i;
	}

	public int byteAt(long position) {
		if(position >= len)
			return -1;

		byte[]
			part = chuncks.get((int) (position >> 9));
		return part[
			(int) (position & 0x01FF)
		] & 0x00FF;
	}

	public int readAt(byte[] dst, int offset, int count, long position) {
		if((count > (dst.length - offset)) ||
		   (count < 0) ||
		   (offset < 0)
		  ) throw new IndexOutOfBoundsException();
		if(count == 0) return 0;
		if(position >= len) return -1;

		// Clamps the count to the stored length; the copy below still stops at the chunk end, so a
		// result smaller than count does not mean the end was reached.
		if((count + position) > len) count = (int) (len - position);


		byte[]
			part = chuncks.get((int) (position >> 9));
		int
			index = (int) (position & 0x01FF);
		int
			L = Math.min(count, MAX_BUFFER_SIZE - index);
		System.arraycopy(part, index, dst, offset, L);
		return L;
	}

	public void writeTo(OutputStream out, int count, long position) throws IOException {
		if((count + position) > len)
			throw new IndexOutOfBoundsException("Argument out of cache");
		int
			iPart = (int) (position >> 9),
			iByte = (int) (position & 0x01FF);

		if(iPart < firstChunck)
			throw new IndexOutOfBoundsException("The requested data are already disposed");

		while(count > 0) {
			byte[]
				part = chuncks.get(iPart);
			int
				L = Math.min(MAX_BUFFER_SIZE - iByte, count);

			out.write(part, iByte, L);
	
			iPart++;
			count -= L;
			iByte = 0;
		}
	}

	public long getLength() { return len; }

	public void writeByte(int b, long position) {
		if(position >= len) extend(position);

		byte[]
			part = chuncks.get((int) (position >> 9));
		part[
			(int) (position & 0x01FF)
		] = (byte) b;
	}

	public void writeAt(byte[] src, int off, int count, long position) {
		if((count > (src.length - off)) ||
		   (count < 0) ||
		   (off < 0)
		  ) throw new IndexOutOfBoundsException();
		if(count == 0) return;

		long
			lastPosition = position + count - 1;
		if(lastPosition >= len) extend(lastPosition);

		while(count > 0) {
			byte[]
				part = chuncks.get((int) (position >> 9));
			int
				i = (int) (position & 0x01FF),
				L = Math.min(MAX_BUFFER_SIZE - i, count);

			System.arraycopy(src, off, part, i, L);

			position += L;
			count -= L;
			off += L;
		}
	}
}
