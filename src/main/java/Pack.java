/*
 * Reads a resource archive whose header is three big-endian ints (total size, index length, file
 * count), followed by an index and then the file bodies laid end to end. The constructor parses
 * the index into names, sizes and running offsets, and loads the bodies only when isLoad is true.
 * loadImage, loadString and getBytes find an entry through getIndex and slice it out of data.
 * getBytes also expands entries that begin with F_PACK_MAGIC through uncompress.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class Pack {
	/**
	 * Shared archive slot; it is never assigned in this class.
	 */
	static Pack pakInfo = null;
	private byte[][] fileNameByte;
	private short[] fileSize;
	public int[] offStart;
	private byte[] data;
	private int infoBytes;
	private int fileCount;
	private int size;
	private static final int HEAD_SIZE = 12;
	
	public static final byte[] F_PACK_MAGIC = {10, 11, 12, 33};
	public static final byte[] F_NOPACK_MAGIC = {10, 11, 12, 46};
	/**
	 * Any IOException is swallowed, which leaves the tables partly filled; data stays null unless
	 * isLoad is set.
	 */
	public Pack(String PackName, boolean isLoad) {
		try {
			DataInputStream packFile = new DataInputStream("o".getClass().getResourceAsStream(PackName));
			byte[] b1 = new byte[4];
			packFile.readFully(b1);
			size = byteToInt(b1);
			packFile.readFully(b1);
			infoBytes = byteToInt(b1);
			packFile.readFully(b1);
			fileCount = byteToInt(b1);
			byte[] b = new byte[infoBytes];
			packFile.readFully(b);
			fileNameByte = new byte[fileCount][];
			offStart = new int[fileCount];
			fileSize = new short[fileCount];
			int begin = 0, n = 0, f_offstart = 0, fl = 0;
			System.out.println(PackName);
			// Each index record is a 4-byte size followed by the name bytes, and it ends at 0x0d
			// or at the last byte; spans of 4 bytes or fewer are skipped.
			for (int i = 0; i < b.length; i++) {
				// 每条记录：4字节长度 + 文件名，以0x0d分隔
				if ((b[i] == 0x0d || i == b.length - 1) && i - begin - 4 > 0) {
					// Only the low 16 bits of the size are kept in the short.
					fileSize[n] = (short) ((b[begin] << 24 & 0xff000000)
							| (b[begin + 1] << 16 & 0xff0000)
							| ((b[begin + 2] << 8) & 0xff00) | (b[begin + 3] & 0xff));
					// Offsets are running sums of the sizes, e.g. sizes 100 and 50 give offsets 0,
					// 100 and 150.
					offStart[n] = f_offstart;
					f_offstart += fileSize[n];
					fl = i - begin - 4;
					fileNameByte[n] = new byte[fl];
					for (int j = 0; j < fl; j++) {
						fileNameByte[n][j] = b[begin + 4 + j];
					}
					begin = i + 1;
					n++;
				}
			}
			if (isLoad) {
				// The body length is the total size minus the index and the 12-byte header.
				data = new byte[size - infoBytes - HEAD_SIZE];
				packFile.readFully(data);
			}
			packFile.close();
			System.gc();
		} catch (IOException e) {
		}
	}

	/**
	 * Big-endian, e.g. {0, 0, 1, 2} gives 258.
	 */
	private int byteToInt(byte[] b) {
		return (b[0] & 0xff) << 24 | (b[1] & 0xff) << 16 | (b[2] & 0xff) << 8
				| (b[3] & 0xff);
	}

	public Image loadImage(String ImageName) {
		Image img = null;
		int index = getIndex(ImageName);
		if (index == -1)
			return null;
		try {
			// Returns null when the bytes are not a decodable image.
			img = Image.createImage(data, offStart[index], fileSize[index]);

		} catch (Exception e) {
		}
		return img;
	}

	// 按UTF-8解码文本文件
	public String loadString(String FileName) {
		int index = getIndex(FileName);
		int off = offStart[index];
		int len = fileSize[index];
		// Every char uses at least one byte, so len chars would already be enough.
		char[] infoStr = new char[len * 2];
		int i = 0;
		char ch;
		int charCount = 0;
		while (i < len) {
			// The lead byte picks the sequence length: high bit clear is 1 byte, 110xxxxx is 2,
			// 1110xxxx is 3; e.g. E4 B8 AD gives 0x4000 + 0xE00 + 0x2D = 0x4E2D.
			if ((data[i + off] & 0x80) != 0) {
				if ((data[i + off] & 0x20) != 0) {
					ch = (char) ((data[i + off] & 0x0f) << 12);
					ch += (char) ((data[i + 1 + off] & 0x3f) << 6);
					ch += (char) ((data[i + 2 + off] & 0x3f));
					i += 3;
				} else {
					ch = (char) ((data[i + off] & 0x1f) << 6);
					ch += (char) ((data[i + 1 + off] & 0x3f));
					i += 2;
				}
			} else {
				ch = (char) data[i + off];
				i += 1;
			}
			infoStr[charCount++] = ch;
		}
		return new String(infoStr, 0, charCount);
	}

	public InputStream getInputStream(String FileName) {
		try {
			return new ByteArrayInputStream(getBytes(FileName));
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Returns the raw copy, header included, unless all four leading bytes equal F_PACK_MAGIC; in
	 * that case the stream, already past those four bytes, is decompressed.
	 */
	public byte[] getBytes(String FileName) {
		int index = getIndex(FileName);
		byte[] b = new byte[fileSize[index]];
		System.arraycopy(data, offStart[index], b, 0, b.length);
		
		boolean bad = false;
		ByteArrayInputStream in = new ByteArrayInputStream(b);
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		try {
			byte[] magic = new byte[4];
			in.read(magic);
			for (int i = 2; i >= 0; i--) {
				if (magic[i] != F_PACK_MAGIC[i]) {
					bad = true;
					break;
				}
			}
			//检测压缩或者不压缩
			if(!bad && magic[3] != F_PACK_MAGIC[3]){
				if(magic[3] == F_NOPACK_MAGIC[3])
					bad = true;
				else
					bad = true;
			}
			if(!bad){
				uncompress(in, out, 0, 1);
				b = out.toByteArray();
			}
		} catch (Exception e) {}
		return b;
	}

	// 获取文件数据下标
	public int getIndex(String FileName) {
		// The first byte of the name is ignored by compareFileName, so stored names lack it.
		if (FileName == null)
			return -1;
		
		byte[] b = FileName.getBytes();
		for (int i = 0; i < offStart.length; i++) {
			if (compareFileName(i, b)){
				return i;
			}
		}
		return -1;
	}

	// 比较文件名，忽略传入名称的首字节
	private boolean compareFileName(int index, byte[] f) {
		// A match needs the stored name to be exactly one byte shorter than the request and to
		// equal its tail.
		if (fileNameByte[index].length != f.length - 1)
			return false;
		for (int i = 1; i < f.length; i++) {
			if (fileNameByte[index][i - 1] != f[i])
				return false;
		}
		return true;
	}

	// 解压缩
		public final int uncompress(ByteArrayInputStream in,
				ByteArrayOutputStream out, int bufi, int s) {

			// LZSS with a 4096-byte ring buffer and matches of 3 to 18 bytes; the ring starts
			// zeroed, with its write position at N - F.
			int N = 4096;
			int F = 18;
			int THRESHOLD = 2;

			int i = 0;
			int j = 0;
			int k = 0;
			int r = 0;
			int c = 0;
			byte[] text_buf = new byte[N + F - 1];
			int flags = 0;
			int size = 0;

			int state = 0;

			if (state == 0) {
				r = N - F;
				flags = 0;
			}

			while (true) {
				// State 2 copies j + 1 bytes from ring position i onward, writing them back into
				// the ring as well as to the output.
				if (state == 2 && k <= j) {// 复制已解出的重复串
					c = text_buf[(i + k) & (N - 1)];
					text_buf[r++] = (byte) c;
					out.write((byte) c);
					bufi++;
					r &= (N - 1);
					k++;
					size++;
					continue;
				}
				// Each flag byte is ORed with 0xff00, so bit 8 stays set until its eight flags are
				// shifted out and a new one is read.
				flags >>>= 1;// >>>为无符号右移
				if ((flags & 256) == 0) {

					if ((c = in.read()) == -1)
						break;
					flags = c | 0xff00; /* uses higher byte cleverly */
				}
				// Flag 1 is a literal byte; flag 0 is a two-byte reference whose position is 12
				// bits and whose length is the low nibble plus 2.
				if ((flags & 1) == 1) {
					if ((c = in.read()) != -1) {
						text_buf[r++] = (byte) c;
						r &= (N - 1);
						out.write((byte) c);
						bufi++;
						size++;
						state = 1;
						continue;
					}
				} else {
					if ((i = in.read()) != -1) {
						if ((j = in.read()) != -1) {
							// E.g. bytes 0x34, 0x52 give position 0x534 and j = 4, so 5 bytes are
							// copied.
							i |= ((j & 0xf0) << 4);
							j = (j & 0x0f) + THRESHOLD;
							k = 0;
							state = 2;
							continue;
						}
					}
				}
				break;
			}
			// Returns the number of bytes written, or -1 when the input held none.
			if (size == 0) {// 没有解出数据
				return -1;
			} else {
				return size;
			}
		}
	}
