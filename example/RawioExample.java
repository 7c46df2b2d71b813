/*
 * Writes each command-line text into its own sector of the named file and prints the sectors back,
 * then reopens the file with its last sector mapped into memory, stores an int there, flushes it
 * and prints the value from memory and from the file's bytes.
 */
import java.nio.charset.StandardCharsets;

import org.seltanex.rawio.Baseio;
import org.seltanex.rawio.Rawio;
import org.seltanex.rawio.RawioInstance;
import org.seltanex.rawio.mapping.MappingOp;
import org.seltanex.rawio.mapping.Mappingio;

/**
 * rawio の使用例.
 * 
 * java -cp target/classes example/RawioExample.java ファイル名 テキスト...
 */
public class RawioExample {
	public static void main(String[] args) throws Exception {
		Baseio io = RawioInstance.open(args[0]);
		// テキスト1つにつき1セクタ.
		io.expansion(args.length - 1 - io.length());
		System.out.println("sector: " + io.getSector() + " length: " + io.length());
		for (int i = 1; i < args.length; i++) {
			io.write(args[i].getBytes(StandardCharsets.UTF_8), i - 1);
		}
		for (int i = 1; i < args.length; i++) {
			// trim drops the zero bytes that pad a short text out to a full sector.
			System.out.println((i - 1) + ": " + new String(io.read(i - 1), StandardCharsets.UTF_8).trim());
		}
		((Rawio) io).destroy();

		// マッピング: 最後のセクタをメモリに置き, int 値を書いて flush する.
		Mappingio map = (Mappingio) RawioInstance.open(true, args[0]);
		MappingOp op = map.addMapping(map.length() - 1, 1);
		op.writeInt(0x12345678, 8);
		map.flush();
		byte[] b = map.getBaseio().read(map.length() - 1);
		System.out.printf("mapping: %x file: %02x %02x %02x %02x%n", op.readInt(8), b[8], b[9], b[10], b[11]);
		((Rawio) map.getBaseio()).destroy();
	}
}
