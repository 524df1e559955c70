/*
 * Seeds an example folder under a given root with files bundled in the app's assets. The
 * constructor creates the folder, then copies each listed asset into it. A file already on disk is
 * kept as is, and a failed copy removes its partial output, so later runs fill in only what is
 * missing.
 */
package com.jalnezo.karaokemaker2;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Artifacts {

	public Artifacts(Context context, File rootDir) {
		File exampleDir = new File(rootDir, "example");
		createDirs(exampleDir);
		copyImportArtifacts(context, exampleDir);
	}

	private void createDirs(File exampleDir) {
		if(!exampleDir.exists()) {
			exampleDir.mkdirs();
		}
	}

	private static void copyImportArtifacts(Context context, File exampleDir) {
		// import artifacts
		copyImportArtifact(context, "Mellow Dramatic Avenue - The town_part.txt", exampleDir, "/Mellow Dramatic Avenue - The town_part.txt");
		copyImportArtifact(context, "Mellow Dramatic Avenue - The town_part.mp3", exampleDir, "/Mellow Dramatic Avenue - The town_part.mp3");
		// The mp3 asset is copied twice, here under the name result.mp3.
		copyImportArtifact(context, "Mellow Dramatic Avenue - The town_part.mp3", exampleDir, "/result.mp3");
		copyImportArtifact(context, "result.json", exampleDir, "/result.json");
	}

	private static void copyImportArtifact(Context context, String inFileName, File outFileDir, String outFileName) {
		// A leading slash in outFileName still lands inside outFileDir, since File joins the two
		// paths.
		File outFile = new File(outFileDir, outFileName);
		if(!outFile.exists()) {
			AssetManager assetManager = context.getAssets();
			try (InputStream in = assetManager.open(inFileName); OutputStream out = new FileOutputStream(outFile)) {
				copy(in, out);
			} catch (IOException e) {
				// A part-written file goes, so that the next start copies it again.
				outFile.delete();
				e.printStackTrace();
			}
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[1024];
		int len;
		// read returns -1 at end of stream, which ends the loop.
		while ((len = in.read(buf)) > 0) {
			out.write(buf, 0, len);
		}
		in.close();
		out.close();
	}
}
