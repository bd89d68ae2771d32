/*
 * Writes into a ByteArrayOutputStream owned by the caller; reset() empties that buffer so the
 * caller sees no partial data.
 */
package com.ll.library.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * 写入内存缓冲区的可重置输出流
 */
public class MemoryResetableOutputStream extends ResetableOutputStream {

	private final ByteArrayOutputStream out;

	public MemoryResetableOutputStream(ByteArrayOutputStream out) {
		this.out = out;
	}

	@Override
	public void write(int b) throws IOException {
		out.write(b);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		out.write(b, off, len);
	}

	@Override
	public void reset() {
		// Sets the buffer's count to zero and keeps its allocated array, so the next write starts
		// at index 0.
		out.reset();
	}

	@Override
	public void close() throws IOException {
		out.close();
	}
}
