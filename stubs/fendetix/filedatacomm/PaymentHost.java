package fendetix.filedatacomm;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.crypto.Cipher;

/**
 * Stand-in for the VAN's payment (approval) host, a billing service that is not rebuilt here: it approves
 * nothing. Per connection on 127.0.0.1 it reads one request (7-byte header, 128-byte RSA-wrapped key,
 * 6-digit length, SEED telegram), unwraps the key with StubKeys, keeps the telegram in received, and answers
 * with the same telegram, SEED-encrypted behind a 6-digit length, in two parts as a slow link delivers it;
 * then it reads the ACK and answers EOT,
 * or NAK while withholdEot is set, so that the client cancels.
 */
public class PaymentHost extends StubServer {

	public final List<byte[]> received = Collections.synchronizedList(new ArrayList<byte[]>());
	public volatile boolean withholdEot;

	public PaymentHost() throws IOException {
		super(0);
	}

	void serve(Socket sock) throws Exception {
		DataInputStream in = new DataInputStream(sock.getInputStream());
		OutputStream out = sock.getOutputStream();
		byte[] head = new byte[7 + 128 + 6];
		in.readFully(head);
		byte[] key = StubKeys.unwrap(Arrays.copyOfRange(head, 7, 7 + 128));
		byte[] cipher = new byte[Integer.parseInt(new String(head, 7 + 128, 6))];
		in.readFully(cipher);
		byte[] telegram = StubKeys.seed(Cipher.DECRYPT_MODE, key, cipher);
		received.add(telegram);
		byte[] answer = StubKeys.seed(Cipher.ENCRYPT_MODE, key, telegram);
		answer = concat(String.format("%06d", answer.length).getBytes(), answer);
		out.write(answer, 0, answer.length / 2); //두 번에 나눠 송신
		out.flush();
		Thread.sleep(100);
		out.write(answer, answer.length / 2, answer.length - answer.length / 2);
		if (in.read() == 0x06) //ACK
			out.write(withholdEot ? 0x15 : 0x04);
	}
}
