/*
 * JUnit tests that drive FendeTix against two local FileTransferServer instances on free ports: a
 * record-mode one for Gubun 0 and 1, and a file-mode one for Gubun 2 and 3, each storing in its
 * own temporary folder. Before each test both servers start and a seeded 120-record input is
 * written, and after it they close. The send and recv helpers fix the address, a 5000 timeout,
 * mode 'A', DPT_ID and date 261212, and choose the server by Gubun; send always uses record size
 * 30.
 */
package fendetix.filedatacomm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FendeTixTest {

	private static final String IP = "127.0.0.1";
	private static final String DPT_ID = "DPT0000001";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private FileTransferServer recordServer, fileServer;
	private File input;

	/**
	 * install puts the StubKeys provider first for KeyFactory.RSA once per JVM; a second call
	 * finds it by name and does nothing.
	 */
	@BeforeClass
	public static void installStubKey() {
		StubKeys.install();
	}

	@Before
	public void startServers() throws IOException {
		recordServer = new FileTransferServer(0, tmp.newFolder("record"), false);
		fileServer = new FileTransferServer(0, tmp.newFolder("file"), true);
		recordServer.start();
		fileServer.start();
		input = records(120);
	}

	@After
	public void stopServers() throws IOException {
		recordServer.close();
		fileServer.close();
	}

	@Test
	public void roundTripInAllFourModes() throws IOException {
		for (int gubun = 0; gubun < 4; gubun++) {
			FendeTix ft = new FendeTix();
			File out = new File(tmp.getRoot(), "out" + gubun);
			assertEquals("upload, Gubun " + gubun, 0, send(ft, gubun, input, gubun));
			// The server must keep the uploaded bytes unchanged; for example, Gubun 2 is stored as
			// file/DPT0000001-02-1212-1212.261212.
			assertArrayEquals("stored, Gubun " + gubun, bytes(input), bytes(new File(folder(gubun), remote(gubun))));
			assertEquals("download, Gubun " + gubun, 0, recv(ft, gubun, out, gubun, 30));
			assertArrayEquals("received, Gubun " + gubun, bytes(input), bytes(out));
		}
	}

	@Test
	public void oneInstanceUploadsTwiceInARow() throws IOException {
		FendeTix ft = new FendeTix();
		// Numbers 1 and 2 give different remote names, so the only thing that could fail here is
		// state left over from the first upload.
		assertEquals(0, send(ft, 3, input, 1));
		assertEquals(0, send(ft, 3, records(5), 2));
	}

	@Test
	public void inputErrors() throws IOException {
		FendeTix ft = new FendeTix();
		int port = recordServer.port();
		assertEquals(FendeTix.ERROR_NUMBER, ft.sendFileData(0, IP, port, 5000, input.getPath(), 'A', 30, DPT_ID, -1, "261212"));
		assertEquals("순번 오류", ft.getErrorMessage(FendeTix.ERROR_NUMBER));
		// An eight-digit date is refused; the helpers pass six digits.
		assertEquals(FendeTix.ERROR_WORKING_DATE, ft.sendFileData(0, IP, port, 5000, input.getPath(), 'A', 30, DPT_ID, 1, "20261212"));
		assertEquals(FendeTix.ERROR_SIZE_OF_RECORD, ft.sendFileData(0, IP, port, 5000, input.getPath(), 'A', 20, DPT_ID, 1, "261212"));
		assertEquals(FendeTix.ERROR_FILE_READ, send(ft, 0, new File(tmp.getRoot(), "missing"), 1));
		assertEquals(FendeTix.ERROR_FILE_EXIST, recv(ft, 0, input, 1, 30));
		// 압축 수신도 받을 파일이 이미 있으면 덮어쓰지 않음
		assertEquals(0, send(ft, 3, input, 1));
		// The upload just before puts number 1 on the file server, so this download fails only
		// because records(5) already exists locally.
		assertEquals(FendeTix.ERROR_FILE_EXIST, recv(ft, 3, records(5), 1, 30));
		// Binding a server socket and then closing it yields a port that nothing listens on.
		int closedPort;
		try (ServerSocket s = new ServerSocket(0)) {
			closedPort = s.getLocalPort();
		}
		assertEquals(FendeTix.ERROR_CONNECTION, ft.sendFileData(0, IP, closedPort, 5000, input.getPath(), 'A', 30, DPT_ID, 1, "261212"));
		// 서버의 레코드 크기가 요청과 다름
		Files.copy(input.toPath(), new File(folder(0), remote(1)).toPath());
		// The copy before stores 30-byte records under number 1's name in the record folder.
		// Files.copy would throw if that name existed, and it does not, because no upload to the
		// record server succeeds earlier in this test. Asking for 20-byte records must then fail.
		assertEquals(FendeTix.ERROR_SIZE_OF_RECORD, recv(ft, 0, new File(tmp.getRoot(), "out"), 1, 20));
	}

	@Test
	public void serverRefusalsReturnTheirCode() throws IOException {
		FendeTix ft = new FendeTix();
		assertEquals(0, send(ft, 1, input, 1));
		// The server answers the repeated name with code 0005 in a T09 telegram.
		assertEquals(FendeTix.ERROR_SERVER_FILE_DUPLICATION, send(ft, 1, input, 1));
		// Number 99 was never uploaded, so the server answers R09 with code 0004.
		assertEquals(FendeTix.ERROR_SERVER_FILE_FOUND, recv(ft, 0, new File(tmp.getRoot(), "out"), 99, 30));
	}

	@Test
	public void logsEachTelegramAtLevelOneAndTwo() throws IOException {
		File logDir = new File(tmp.getRoot(), "log");
		String prefix = "FendeTix_" + new SimpleDateFormat("yyyyMMdd").format(new Date());
		FendeTix ft = new FendeTix();
		ft.SetLogPath(logDir.getPath());
		ft.EnableLog(1);
		assertEquals(0, send(ft, 0, input, 1));
		assertEquals(0, recv(ft, 0, new File(tmp.getRoot(), "out"), 1, 30));
		List<String> send = logLines(new File(logDir, prefix + "_Send.log"));
		// At level 1 only the 25-byte telegram head is logged: DPT_ID, a 7-digit number, a 4-digit
		// record size and the type. The 120 records go 33 per T02 at offsets 0, 33, 66 and 99, and
		// then T03 repeats the count 120.
		assertEquals(Arrays.asList("********** Start **********",
				"Send: DPT000000100001200030AT01", "Recv: DPT000000100001200030AT01",
				"Send: DPT000000100000000030AT02", "Recv: DPT000000100000000030AT02",
				"Send: DPT000000100000330030AT02", "Recv: DPT000000100000330030AT02",
				"Send: DPT000000100000660030AT02", "Recv: DPT000000100000660030AT02",
				"Send: DPT000000100000990030AT02", "Recv: DPT000000100000990030AT02",
				"Send: DPT000000100001200030AT03", "Recv: DPT000000100001200030AT03",
				"********** Finish **********", ""), send);
		List<String> recv = logLines(new File(logDir, prefix + "_Recv.log"));
		assertEquals("Recv: DPT000000100001200030AR13", recv.get(recv.size() - 5));
		assertEquals("********** Finish **********", recv.get(recv.size() - 2));

		ft.EnableLog(2);
		assertEquals(0, send(ft, 0, input, 2));
		send = logLines(new File(logDir, prefix + "_Send.log"));
		// Level 2 appends the data: the remote name on T01 and, on the first T02, 33 lines of 31
		// bytes with their newlines removed, which is 990 digits.
		assertTrue(send.contains("Send: DPT000000100001200030AT01" + remote(2)));
		assertTrue(send.contains("Send: DPT000000100000000030AT02" + new String(bytes(input), 0, 31 * 33).replace("\n", "")));
	}

	@Test
	public void waitsTheSleepTimeAfterEachExchange() throws IOException {
		FendeTix ft = new FendeTix();
		// With value 100000, the three exchanges T01, T02 and T03 must take at least 0.3 s, which
		// is 100 ms each.
		ft.SetSleepTime(100000);
		long start = System.nanoTime();
		assertEquals(0, send(ft, 0, records(3), 1)); // T01, T02, T03
		assertTrue(System.nanoTime() - start >= 300000000L);
	}

	@Test
	public void socketCommReceivesATelegramThatComesInParts() throws Exception {
		final ServerSocket server = new ServerSocket(0);
		// The 4-digit prefix holds 9000, the body length. The thread sends 4000 bytes, pauses 200
		// ms and then sends the rest, so recv must keep reading until the length is met.
		final byte[] telegram = new byte[4 + 9000]; //8KB보다 긴 전문
		Arrays.fill(telegram, (byte) 'x');
		System.arraycopy("9000".getBytes(), 0, telegram, 0, 4);
		new Thread(() -> {
			try (Socket s = server.accept()) {
				s.getOutputStream().write(telegram, 0, 4000);
				Thread.sleep(200);
				s.getOutputStream().write(telegram, 4000, telegram.length - 4000);
				// Reading one byte holds the connection open until the client disconnects.
				s.getInputStream().read();
			} catch (Exception e) {
			}
		}).start();
		SocketComm sock = new SocketComm();
		assertTrue(sock.connect(IP, server.getLocalPort(), 5000));
		assertArrayEquals(telegram, sock.recv());
		sock.disConnect();
		server.close();
	}

	private File records(int count) throws IOException {
		// Seeding with count makes each file reproducible; every line is 30 digits plus a newline,
		// 31 bytes.
		Random random = new Random(count);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count; i++) {
			for (int j = 0; j < 30; j++)
				sb.append(random.nextInt(10));
			sb.append('\n');
		}
		File file = tmp.newFile();
		Files.write(file.toPath(), sb.toString().getBytes());
		return file;
	}

	private int send(FendeTix ft, int gubun, File file, int number) {
		return ft.sendFileData(gubun, IP, server(gubun).port(), 5000, file.getPath(), 'A', 30, DPT_ID, number, "261212");
	}

	private int recv(FendeTix ft, int gubun, File file, int number, int sizeofRecord) {
		return ft.recvFileData(gubun, IP, server(gubun).port(), 5000, file.getPath(), 'A', DPT_ID,
				String.format("%02d-1212-1212", number), sizeofRecord, "261212");
	}

	private FileTransferServer server(int gubun) {
		return gubun == 0 || gubun == 1 ? recordServer : fileServer;
	}

	private File folder(int gubun) {
		return new File(tmp.getRoot(), gubun == 0 || gubun == 1 ? "record" : "file");
	}

	/**
	 * For example, remote(2) is DPT0000001-02-1212-1212.261212, which matches the deposit code
	 * recv builds for number 2.
	 */
	private static String remote(int number) {
		return DPT_ID + String.format("-%02d-1212-1212.261212", number);
	}

	private static byte[] bytes(File file) throws IOException {
		return Files.readAllBytes(file.toPath());
	}

	//시각을 뺀 로그 줄
	private static List<String> logLines(File log) throws IOException {
		List<String> lines = new ArrayList<String>();
		for (String line : Files.readAllLines(log.toPath(), StandardCharsets.ISO_8859_1))
			lines.add(line.replaceFirst("^\\[[0-9:]+\\]", ""));
		return lines;
	}
}
