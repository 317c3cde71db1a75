/*
 * Gzip-compresses one file into another and expands it back, streaming through a 1 KB buffer. Any
 * exception is printed and not rethrown, so the caller gets no result telling it whether the
 * output file is complete.
 */
package fendetix.filedatacomm;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * GZIP 파일 압축/압축풀기
 *
 */
class zlibCompression {

	//압축
	public void compressGzipFile(String file, String gzipFile) {
		// Closing the GZIPOutputStream at the end of this block writes the gzip trailer.
		try (InputStream in = new FileInputStream(file);
				OutputStream out = new GZIPOutputStream(new FileOutputStream(gzipFile))) {
			copy(in, out);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//압축풀기
	public void decompressGzipFile(String gzipFile, String newFile) {
		try (InputStream in = new GZIPInputStream(new FileInputStream(gzipFile));
				OutputStream out = new FileOutputStream(newFile)) {
			copy(in, out);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void copy(InputStream in, OutputStream out) throws Exception {
		byte[] buffer = new byte[1024];
		int len;
		while ((len = in.read(buffer)) > 0) {
			out.write(buffer, 0, len);
		}
	}
}
