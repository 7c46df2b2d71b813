import java.nio.charset.StandardCharsets;

import org.seltanex.rawio.Baseio;
import org.seltanex.rawio.Rawio;
import org.seltanex.rawio.RawioInstance;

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
			System.out.println((i - 1) + ": " + new String(io.read(i - 1), StandardCharsets.UTF_8).trim());
		}
		((Rawio) io).destroy();
	}
}
