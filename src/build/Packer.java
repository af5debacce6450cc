import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Build step: writes each folder of the pack sources as NAME.pak in the format Pack reads.
 * Three big-endian ints (file length, info block length, entry count), then for each entry a
 * 4-byte size, its name and 0x0D, then the entries' bytes in the same order, stored as they are.
 * Usage: java Packer.java SOURCE_DIR OUTPUT_DIR
 */
public class Packer {
	public static void main(String[] args) throws IOException {
		File[] packs = new File(args[0]).listFiles(File::isDirectory);
		Arrays.sort(packs);
		for (File pack : packs) {
			File[] files = pack.listFiles(File::isFile);
			Arrays.sort(files);
			ByteArrayOutputStream info = new ByteArrayOutputStream();
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			for (File f : files) {
				byte[] b = Files.readAllBytes(f.toPath());
				if (b.length >= 32768)
					throw new IOException(f + " is not under 32768 bytes");
				new DataOutputStream(info).writeInt(b.length);
				info.write(f.getName().getBytes("UTF-8"));
				info.write(0x0D);
				data.write(b);
			}
			File out = new File(args[1], pack.getName() + ".pak");
			out.getParentFile().mkdirs();
			try (DataOutputStream o = new DataOutputStream(new FileOutputStream(out))) {
				o.writeInt(12 + info.size() + data.size());
				o.writeInt(info.size());
				o.writeInt(files.length);
				info.writeTo(o);
				data.writeTo(o);
			}
		}
	}
}
