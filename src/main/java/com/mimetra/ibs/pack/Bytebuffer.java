/*
 * Collects appended bytes in an array that grows in steps of extSize. length counts the bytes
 * written so far, and getByteArray returns a copy trimmed to that length, so later appends leave
 * an array already returned unchanged.
 */
package com.mimetra.ibs.pack;

/**
 * 缓存
 */
public class Bytebuffer {

	private byte[] arr;
	private int length;
	private int initSize = 1024;
	private int extSize = 1024;

	public Bytebuffer() {
		this.arr = new byte[this.initSize];
	}

	public Bytebuffer(int initSize) {
		this.initSize = initSize;
		this.arr = new byte[initSize];
	}

	public Bytebuffer(int initSize, int extSize) {
		this.initSize = initSize;
		this.extSize = extSize;
		this.arr = new byte[Math.max(initSize, 0)];
	}

	public int getLength() {
		return this.length;
	}

	public byte[] getByteArray() {
		byte[] rtn = new byte[this.length];
		System.arraycopy(this.arr, 0, rtn, 0, this.length);
		return rtn;
	}

	public void append(byte[] src) {
		this.append(src, 0, src.length);
	}

	public void append(byte[] src, int offset, int count) {
		if (this.arr.length < this.length + count) {
			// Grows to the next multiple of extSize strictly above the needed size. For example,
			// with length 1000, count 100 and extSize 1024, 1100/1024 = 1, plus 1, gives 2048.
			byte[] tmp = new byte[this.extSize * ((this.length + count) / this.extSize + 1)];
			System.arraycopy(this.arr, 0, tmp, 0, this.length);
			this.arr = tmp;
		}
		System.arraycopy(src, offset, this.arr, this.length, count);
		this.length += count;
	}

	public void append(byte b) {
		byte[] src = new byte[] { b };
		this.append(src, 0, 1);
	}

}
