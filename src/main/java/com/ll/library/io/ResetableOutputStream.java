/*
 * Base output stream whose reset() drops everything written so far.
 */
package com.ll.library.io;

import java.io.OutputStream;

/**
 * 可重置的输出流: 下载失败时丢弃已写入的内容, 恢复到初始状态
 */
public abstract class ResetableOutputStream extends OutputStream {

	public abstract void reset();
}
