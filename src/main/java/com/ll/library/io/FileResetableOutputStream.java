/*
 * Writes bytes straight to one file through a FileOutputStream; reset() empties that same file in
 * place so later writes start a fresh file.
 */
package com.ll.library.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 写入文件的可重置输出流, 重置时清空文件
 */
public class FileResetableOutputStream extends ResetableOutputStream {

	private final FileOutputStream out;

	public FileResetableOutputStream(File file) throws FileNotFoundException {
		out = new FileOutputStream(file);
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
	public void flush() throws IOException {
		out.flush();
	}

	@Override
	public void reset() {
		// Works on the stream's channel, so the open file is truncated without reopening it; an
		// IOException is printed, not rethrown, because reset() declares none.
		try {
			out.getChannel().truncate(0);
			out.getChannel().position(0);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void close() throws IOException {
		out.close();
	}
}
