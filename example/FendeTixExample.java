/*
 * Writes three 24-byte record lines to a temporary folder, uploads them with FendeTix.sendFileData
 * in Gubun 0, downloads the same remote record with recvFileData, and prints each return code with
 * its message and whether both files hold identical bytes.
 */
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import fendetix.filedatacomm.FendeTix;

/**
 * 예제: 레코드 파일을 올리고(Gubun 0) 다시 받는다.
 * The stand-in file-transfer server must run in record mode on 127.0.0.1 (README). Argument: port (9100).
 */
public class FendeTixExample {

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 9100;
		File dir = Files.createTempDirectory("fendetix").toFile();
		File records = new File(dir, "records.txt");
		File received = new File(dir, "received.txt");
		Files.write(records.toPath(), Arrays.asList("0001 20261212 0000015000", "0002 20261212 0000003200", "0003 20261212 0000120000"));

		FendeTix ft = new FendeTix();
		int rc = ft.sendFileData(0, "127.0.0.1", port, 5000, records.getPath(), 'A', 24, "DPT0000001", 1, "261212");
		System.out.println("sendFileData: " + rc + " " + ft.getErrorMessage(rc));
		// Deposit code 01-1212-1212 and date 261212 name the upload of number 1, just as the
		// test's remote helper builds DPT0000001-01-1212-1212.261212.
		rc = ft.recvFileData(0, "127.0.0.1", port, 5000, received.getPath(), 'A', "DPT0000001", "01-1212-1212", 24, "261212");
		System.out.println("recvFileData: " + rc + " " + ft.getErrorMessage(rc));
		System.out.println("same records: " + Arrays.equals(Files.readAllBytes(records.toPath()), Files.readAllBytes(received.toPath())));
	}
}
