import java.io.File;

import com.dordera.aes.ZipFileUtil;

/**
 * Repacks an apk's classes.dex, then takes it back out of the new apk.
 * Usage: java -cp target/classes examples/Example.java path/to/app.apk outDir
 */
public class Example {
	public static void main(String[] args) throws Exception {
		File apk = new File(args[0]);
		ZipFileUtil.beginZipFile(apk.getPath());

		String name = apk.getName();
		File enApk = new File(apk.getParentFile(), ZipFileUtil.preStuff + name.substring(0, name.lastIndexOf('.')) + ".apk");
		ZipFileUtil.unzipFileByName(enApk.getPath(), "classes.dex", args[1]);

		System.out.println(enApk.getPath());
		System.out.println(new File(args[1], "classes.dex").getPath());
	}
}
