package fendetix.filedatacomm;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;

/**
 * Stand-in for the VAN's file-transfer server, which can't be had here: one connection at a time on
 * 127.0.0.1, in record or file mode. It stores each upload as folder/(remote file name) and serves each
 * download from folder/(DPT_ID-depositCode.recvDate). An encrypted connection starts with the frame
 * 0129 0 + 128 bytes; its session key unwraps only under the stand-in key of StubKeys.
 * Start: main(port, folder, record|file); tests: new FileTransferServer(0, folder, fileMode) and start().
 */
public class FileTransferServer extends StubServer {

	private final File folder;
	private final boolean fileMode;

	//한 접속의 상태
	private byte[] key;
	private File target;
	private ByteArrayOutputStream received;
	private int records;
	private List<byte[]> lines;
	private byte[] gzip;
	private int gzipOffset;

	public FileTransferServer(int port, File folder, boolean fileMode) throws IOException {
		super(port);
		this.folder = folder;
		this.fileMode = fileMode;
	}

	public static void main(String[] args) throws IOException {
		FileTransferServer s = new FileTransferServer(Integer.parseInt(args[0]), new File(args[1]), "file".equals(args[2]));
		System.out.println("stand-in file-transfer server on 127.0.0.1:" + s.port() + ", " + args[2] + " mode, folder " + args[1]);
		s.run();
	}

	void serve(Socket sock) throws Exception {
		DataInputStream in = new DataInputStream(sock.getInputStream());
		OutputStream out = sock.getOutputStream();
		key = null;
		for (boolean first = true;; first = false) {
			byte[] frame = readFrame(in);
			if (frame == null)
				return;
			if (first && frame.length == 129 && frame[0] == '0') {
				key = StubKeys.unwrap(Arrays.copyOfRange(frame, 1, 129));
				continue;
			}
			byte[] body = key == null ? frame : StubKeys.seed(Cipher.DECRYPT_MODE, key, Arrays.copyOfRange(frame, 1, frame.length));
			byte[] answer = answer(body);
			if (key != null)
				answer = StubKeys.seed(Cipher.ENCRYPT_MODE, key, answer);
			out.write(concat(String.format("%04d", answer.length).getBytes(), answer)); //한 번에 송신
			out.flush();
		}
	}

	private byte[] answer(byte[] body) throws IOException {
		String dpt = new String(body, 0, 10, "ksc5601");
		int number = Integer.parseInt(new String(body, 10, 7));
		int size = Integer.parseInt(new String(body, 17, 4));
		String type = new String(body, 21, 4);
		char code = type.charAt(0);
		byte[] data = Arrays.copyOfRange(body, 25, body.length);

		switch (type.substring(1)) {
		case "T01":
			target = new File(folder, new String(data).trim());
			if (target.exists())
				return telegram(dpt, number, size, code + "T09", "0005".getBytes());
			received = new ByteArrayOutputStream();
			records = 0;
			break;
		case "T02":
			if (fileMode) {
				received.write(Base64.getDecoder().decode(new String(data).trim()));
			} else {
				for (int i = 0; i + size <= data.length; i += size, records++) {
					received.write(data, i, size);
					received.write('\n');
				}
			}
			break;
		case "T03":
			byte[] content = received.toByteArray();
			if (fileMode) {
				content = gunzip(content);
				records = splitLines(content).size();
			}
			if (number != records)
				return telegram(dpt, number, size, code + "T09", "0002".getBytes());
			Files.write(target.toPath(), content);
			break;
		case "R01":
			target = new File(folder, new String(data).trim());
			if (!target.isFile())
				return telegram(dpt, number, size, code + "R09", "0004".getBytes());
			byte[] file = Files.readAllBytes(target.toPath());
			lines = splitLines(file);
			gzip = gzip(file);
			gzipOffset = 0;
			return telegram(dpt, lines.size(), size, type, null);
		case "R02":
			if (fileMode) {
				if (gzipOffset >= gzip.length)
					return telegram(dpt, number, size, code + "R13", null);
				byte[] chunk = Arrays.copyOfRange(gzip, gzipOffset, Math.min(gzipOffset + 1024, gzip.length));
				gzipOffset += chunk.length;
				return telegram(dpt, number, size, type, Base64.getEncoder().encode(chunk));
			}
			int sizeofRecord = lines.isEmpty() ? size : lines.get(0).length;
			if (number >= lines.size())
				return telegram(dpt, number, sizeofRecord, code + "R13", null);
			int end = Math.min(lines.size(), number + Math.max(1, 1024 / sizeofRecord)); //약 1KB씩
			ByteArrayOutputStream recordData = new ByteArrayOutputStream();
			for (byte[] line : lines.subList(number, end))
				recordData.write(line);
			return telegram(dpt, end, sizeofRecord, type, recordData.toByteArray());
		default:
			break;
		}
		return telegram(dpt, number, size, type, null);
	}

	private static byte[] telegram(String dpt, int number, int size, String type, byte[] data) throws IOException {
		byte[] head = String.format("%-10s%07d%04d%s", dpt, number, size, type).getBytes("ksc5601");
		return data == null ? head : concat(head, data);
	}

	private static byte[] readFrame(DataInputStream in) throws IOException {
		byte[] length = new byte[4];
		try {
			in.readFully(length);
		} catch (EOFException e) {
			return null;
		}
		byte[] frame = new byte[Integer.parseInt(new String(length))];
		in.readFully(frame);
		return frame;
	}

	private static List<byte[]> splitLines(byte[] content) throws IOException {
		List<byte[]> result = new ArrayList<byte[]>();
		if (content.length > 0)
			for (String line : new String(content, "ISO-8859-1").split("\n"))
				result.add(line.getBytes("ISO-8859-1"));
		return result;
	}

	private static byte[] gzip(byte[] content) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
			out.write(content);
		}
		return bytes.toByteArray();
	}

	private static byte[] gunzip(byte[] content) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(content))) {
			byte[] buffer = new byte[1024];
			for (int n; (n = in.read(buffer)) > 0;)
				bytes.write(buffer, 0, n);
		}
		return bytes.toByteArray();
	}
}
