/*
 * Sends one request frame to a host over a fresh TCP socket and returns the decrypted reply. A
 * random 16-digit session key is RSA-encrypted with a fixed public key, and the request is
 * encrypted by KSPaySeed under that session key. Both are packed into one frame with a fixed
 * header and a 6-digit length, and the reply is decrypted with the same key. After the reply the
 * client sends ACK and expects EOT; when EOT does not arrive, the request is turned into a cancel
 * request and sent on its own connection. Text fields go through the ksc5601 charset and are
 * padded to fixed widths by format.
 */
package fendetix.filedatacomm;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.Socket;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * 가맹점과 KSNET간 Socket송수신시 암복호화를 위한 유틸리티 Class
 *
 */
public class KSPayEncSocket {
	
	/**
	 * The int overload of fmt turns the number into its decimal text first, so fmt(42, 5, '9')
	 * yields "00042".
	 */
	public static String fmt(String str, int len, char ctype) {
		return format(str, len, ctype);
	}
	
	public static String fmt(int no, int len, char ctype) {
		return format(String.valueOf(no), len, ctype);
	}

	/**
	 * 전문의 Filed Format/Align/Charset변환 메소드
	 * @param str 도메인 데이터
	 * @param len 필드길이
	 * @param ctype 9:숫자형(앞쪽 Zero Filled), 그외:문자형(뒤쪽 Space Filled)
	 * @return
	 */
	public static String format(String str, int len, char ctype) {
		// Widths are counted in ksc5601 bytes, not chars, so a two-byte character takes two places
		// of len. For example, format("123", 6, '9') gives "000123" and format("AB", 4, 'X') gives
		// "AB  ". A null str is treated as empty and becomes pure padding.
		int filllen = 0;
		String trim_str = null;
		StringBuffer sb = new StringBuffer();
		byte[] buff = (str == null?new byte[0]:s2b(str));
		filllen = len - buff.length;
		
		/*
		 *  필드길이를 넘는경우 Trim 한다.
		 */
		if(filllen < 0) {
			// When the text is too long, it is rebuilt char by char until the byte count reaches
			// len - 4, counting any char above 127 as two bytes. For "ABCDEFGHIJ" with len 8 this
			// keeps "ABCD", which the padding below turns into "ABCD    ".
			int i = 0;
			int j = 0;
			
			while(j < len - 4){
				j += (str.charAt(i) > 127 ? 2 : 1);
				sb.append(str.charAt(i ++));
			}
			trim_str = sb.toString();
			buff = s2b(trim_str);
			filllen = len - buff.length;
			// If the trimmed text still fills or exceeds len bytes, the first len bytes come back
			// as a string with no padding.
			if(filllen <= 0) {
				return new String(buff, 0, len);
			}
			sb.setLength(0);
		}
		else
		{
			trim_str = str;
		}
		
		/*
		 * 숫자형 필드의경우 Zero Filled 처리한다.
		 */
		if(ctype == '9') {
			for (int i = 0; i < filllen; i++) {
				sb.append('0');
			}
			sb.append(trim_str);
		}
		else {
	        for (int i = 0; i < filllen; i++) {
	            sb.append(' ');
	        }
	        // Inserting at index 0 puts the text ahead of the spaces already appended, so the
	        // output is left-aligned.
	        sb.insert(0, trim_str);
		}
        return sb.toString();
	}
    /***********************************
	 * @return 	byte[]  
	 * @param 	str       
	 * @Method Name				:    s2b
	 ***********************************/
	public static byte[] s2b(String str) {
		// If the ksc5601 charset is unavailable, the stack trace is printed and null is returned
		// rather than thrown.
		byte[] buf = null;
		try {
			buf = str.getBytes("ksc5601");
		} catch(Exception e) {e.printStackTrace(); } 
		return buf;
	}

	/***********************************
	 * @return 	String  
	 * @param 	buf       
	 * @Method Name				:    b2s
	 ***********************************/
	public static String b2s(byte[] buf) { 
		// A null array gives null instead of an exception; otherwise the whole array is decoded.
		return (buf == null?null:b2s(buf, 0, buf.length));
	}    
	
	/***********************************
	 * @return 	String  
	 * @param 	buf
	 * @param 	bidx
	 * @param	blen       
	 * @Method Name				:    b2s
	 ***********************************/
	public static String b2s(byte[] buf, int bidx, int blen) {
		String str = null;
		try {
			// Decodes blen bytes starting at bidx; an out-of-range slice or a missing charset is
			// caught and yields null.
			str = new String(buf, bidx, blen, "ksc5601");
		} catch(Exception e) {e.printStackTrace(); }
		return str;
	}
		
	public static byte[] kspay_send_socket(String ipaddr, int port, byte[] p_dbuf, boolean useResend) {
		return kspay_send_socket(ipaddr,port,p_dbuf);
	}

	public static byte[] kspay_send_socket(String ipaddr, int port, byte[] p_dbuf) {
		
		// Every exception, including a malformed reply length, is caught below, logged with the
		// plain request, and turns into a null return.
		try {
		    int midx = 0;
		    Socket sock = null;
		    
			// The key is 16 ASCII digits, so s2b yields 16 bytes; the same p_kbuf must be kept to
			// decrypt the reply.
			byte[] p_kbuf = s2b(newSessionKey());	//암호키 생성 16자리
			byte[] e_kbuf = ks_rsa_encrypt(p_kbuf);	//RSA 알고리즘 기반 인증키 암호화
			byte[] e_dbuf = ks_seed_encrypt(p_kbuf,p_dbuf); //SEED 알고리즘 기반 전문테이터 암호화
			
			// The frame is 7 header bytes, 128 bytes of encrypted key, a 6-digit zero-padded
			// length of the encrypted body, and the body itself. A 304-byte encrypted body gives
			// the length field "000304" and a 445-byte frame.
			byte[] e_sbuf = new byte[128+7+6+e_dbuf.length];		//전송 Buffer 생성
			//인증키와 전문데이터 암호화 전문 조립이 시작되는 부분  
		
			System.arraycopy("0001292".getBytes(),0,e_sbuf,midx,7);
			midx += 7;
			// Exactly 128 bytes are copied, so the RSA output is taken to be that long.
			System.arraycopy(e_kbuf,0,e_sbuf,midx,128);
			midx += 128;
			System.arraycopy((fmt(String.valueOf(e_dbuf.length),6,'9')).getBytes(),0,e_sbuf,midx,6);
			midx += 6;
			System.arraycopy(e_dbuf,0,e_sbuf,midx,e_dbuf.length);
			midx += e_dbuf.length;
			//인증키와 전문데이터 암호화 전문 조립이 끝나는부분
			sock = new Socket(ipaddr, port);

			DataOutputStream dout = null;
			DataInputStream din = null;
			dout = new DataOutputStream(sock.getOutputStream());
			din = new DataInputStream(sock.getInputStream());
		
			// send_socket writes the whole frame and blocks until the length-prefixed reply has
			// fully arrived.
			byte[] e_rbuf = send_socket(e_sbuf, sock, dout, din);	//밴사와 실제 Socket통신 부분
			dout.flush();

			int flag;
			flag = checkAck_Eot(sock,dout,din);					 //ACK 전송 후 호스트의 EOT 응답 확인
			// checkAck_Eot already closes the socket in its finally block; closing a closed Socket
			// again has no effect.
			sock.close();
			
			// EOT를 받지 못하면 원거래를 취소한다.
			if(flag ==-1){
				// The cancel request reuses the plain request. Decrypted reply bytes 79-90 and
				// 34-39 are written at request offsets 129 and 141, and the 2-byte code at offset
				// 6 is swapped by cncl_gubuncheck, so a request coded "JA" goes out as "JE".
				byte[] decbuf = ks_seed_decrypt(p_kbuf,e_rbuf);						
				String gubun = cncl_gubuncheck(b2s(p_dbuf,6,2));	//기존 거래구분이 JA이면 JE로 변환,JG이면 JI로	
				String authnum = b2s(decbuf,79,12);

				String authdata = b2s(decbuf,34,6);
			
				// Decoding and re-encoding yields a new array, so the caller's p_dbuf is left as
				// it was.
				byte[] cnclbuf = s2b(b2s(p_dbuf));
				System.arraycopy(gubun.getBytes(),0,cnclbuf,6,2);
				System.arraycopy(authnum.getBytes(),0,cnclbuf,129,12);
				System.arraycopy(authdata.getBytes(),0,cnclbuf,141,6);
				// The caller then receives the cancel reply in place of the original reply, and
				// must inspect the bytes to tell the two apart.
				return send_cncl_socket(ipaddr,port,cnclbuf);
			}
			return ks_seed_decrypt(p_kbuf,e_rbuf);
		}
		catch(IOException ie) {
		    System.out.println("ERROR: ksnet_send_socket 통신오류발생 (" + ipaddr+","+port+","+(p_dbuf==null?"null":b2s(p_dbuf))+")" );
		    ie.printStackTrace();
		}
		catch(Exception e) {
			System.out.println("ERROR: ksnet_send_socket 기타오류발생 ("+ipaddr+","+port+","+(p_dbuf==null?"null":b2s(p_dbuf))+")");
			e.printStackTrace(); 
		}
		return null;
	}

	/**
	 * Draws 16 independent digits 0-9 from SecureRandom, giving 10^16 possible keys made only of
	 * printable digits.
	 */
	private static String newSessionKey() {
		SecureRandom random = new SecureRandom();
		StringBuilder sb = new StringBuilder(16);
		for (int i = 0; i < 16; i++) {
			sb.append((char) ('0' + random.nextInt(10)));
		}
		return sb.toString();
	}

	/**
	 * Any code not listed comes back unchanged, so "XY" stays "XY"; a null code throws
	 * NullPointerException.
	 */
	public static String cncl_gubuncheck(String in_gubun){
		if (in_gubun.equals("JA")){
			return "JE" ;
		}else if(in_gubun.equals("JG")){
			 return "JI"  ;
		 }else if(in_gubun.equals("JM")){
			return "JS" ;
		}else if(in_gubun.equals("BA")){
			 return "BC"  ;  
		 }else if(in_gubun.equals("BE")){
			return "BG" ;
		}
		return in_gubun;
	}
	
	/**
	 * The reply is a 6-byte decimal length followed by that many bytes, and only the body is
	 * returned. The declared length must be at most 8192, the buffer size. Non-digits make
	 * parseInt throw NumberFormatException, which is unchecked and passes by the IOException
	 * catch.
	 */
	public static byte[] send_socket(byte[] sbuf, Socket sock , DataOutputStream dout, DataInputStream din ) throws IOException {	
		try {
		dout.write(sbuf,0,sbuf.length); 
		dout.flush();
			
		byte[] rbuf = new byte[8192];
		String recvlenbuf;
		int read_len = 0;
		// readFully blocks until all 6 bytes arrive, and throws EOFException if the stream ends
		// first.
		din.readFully(rbuf,0,6);
		recvlenbuf = b2s(rbuf,0,6);
		read_len = Integer.parseInt(recvlenbuf);
		din.readFully(rbuf,0,read_len);
		byte[] tbuf = new byte[read_len];
		System.arraycopy(rbuf,0,tbuf,0,read_len);
		return tbuf;
		} catch(IOException e) {
		    throw e; 
		}
	}
	
	/**
	 * Returns 0 only when the first byte received after sending ACK (0x06) is EOT (0x04); any
	 * other byte or any exception gives -1. The socket is closed in every case, so nothing can be
	 * sent on it afterwards.
	 */
	public static int checkAck_Eot(Socket sock, DataOutputStream dout, DataInputStream din) throws IOException {
		byte[] tmpbuf;
		
		try {
			byte[] ackbuf = new byte[2];
			ackbuf[0] = 0x06;				//ACK문자 6
			dout.write(ackbuf,0,1);					
			dout.flush(); 							//호스트로 ACK 문자 전송
			
			tmpbuf = new byte[5]; 
			// At end of stream, read returns -1 and leaves tmpbuf[0] as 0, which counts as a
			// missing EOT.
			din.read(tmpbuf,0,1);					//호스트에 받은 EOT응답 처리

			if(tmpbuf[0] != 0x04) return -1;
		}
		catch(Exception e) {e.printStackTrace(); return -1; } 
		finally {
		    try {
		        if(sock != null) sock.close();
		        // Setting sock to null only clears the local parameter; the caller's reference
		        // stays set.
		        sock = null;
		    } catch(Exception e) {}
		}
		return 0;
	}
	
	/**
	 * Uses the same framing and key handling as kspay_send_socket, but ignores the ACK/EOT
	 * outcome, so a cancel is never followed by another cancel.
	 */
	public static byte[] send_cncl_socket(String ipaddr, int port, byte[] p_dbuf) {
		
		try {
		    Socket sock = null;
		    int midx = 0;
			byte[] p_kbuf = s2b(newSessionKey());	//암호키 생성 16자리
			byte[] e_kbuf = ks_rsa_encrypt(p_kbuf);	//RSA 알고리즘 기반 인증키 암호화
			byte[] e_dbuf = ks_seed_encrypt(p_kbuf,p_dbuf);		//SEED 알고리즘 기반 전문테이터 암호화
		
			byte[] e_sbuf = new byte[128+7+6+e_dbuf.length] ;		//전송 Buffer 생성
			
			System.arraycopy("0001292".getBytes(),0,e_sbuf,midx,7);
			midx += 7;
			System.arraycopy(e_kbuf,0,e_sbuf,midx,128);
			midx += 128;
			System.arraycopy((fmt(String.valueOf(e_dbuf.length),6,'9')).getBytes(),0,e_sbuf,midx,6);
			midx += 6;
			System.arraycopy(e_dbuf,0,e_sbuf,midx,e_dbuf.length);
			midx += e_dbuf.length;

			sock = new Socket(ipaddr, port);

			DataOutputStream dout = null;
			DataInputStream din = null;
			dout = new DataOutputStream(sock.getOutputStream());
			din = new DataInputStream(sock.getInputStream());

			byte[] e_rbuf = send_socket(e_sbuf, sock, dout, din);	//밴사와 실제 Socket통신 부분
			
			checkAck_Eot(sock,dout,din); 
			sock.close();
			
			return ks_seed_decrypt(p_kbuf,e_rbuf);
		} 
		catch(IOException ie) {
		    System.out.println("ERROR: ksnet_send_socket 통신오류발생 (" + ipaddr+","+port+","+(p_dbuf==null?"null":b2s(p_dbuf))+")" );
		    ie.printStackTrace();
		}
		catch(Exception e) {
			System.out.println("ERROR: ksnet_send_socket 기타오류발생 ("+ipaddr+","+port+","+(p_dbuf==null?"null":b2s(p_dbuf))+")");
			e.printStackTrace(); 
		}
		return null;
	}
	
	
	/**
	 * SEED 복호화
	 * @param kbuf
	 * @param mbuf
	 * @return
	 * @throws NoSuchProviderException
	 * @throws NoSuchPaddingException
	 * @throws InvalidAlgorithmParameterException
	 * @throws BadPaddingException
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeyException
	 * @throws IllegalBlockSizeException
	 */
	public static byte[] ks_seed_decrypt(byte[] kbuf, byte[] mbuf)
	                                                      throws NoSuchProviderException,
	                                                             NoSuchPaddingException,
	                                                             InvalidAlgorithmParameterException,
	                                                             BadPaddingException,
	                                                             NoSuchAlgorithmException,
	                                                             InvalidKeyException,
	                                                             IllegalBlockSizeException {
		
		//SEED 복호화 
		KSPaySeed se = new KSPaySeed(kbuf);
		// kspay_send_socket passes the same p_kbuf to encrypt and to decrypt, so a reply can only
		// be read under the key of its own request.
		return se.cbc_decrypt(mbuf);
	}
	
	
	/**
	 * SEED 암호화
	 * @param kbuf
	 * @param mbuf
	 * @return                
	 * @throws NoSuchProviderException
	 * @throws NoSuchPaddingException
	 * @throws InvalidAlgorithmParameterException
	 * @throws BadPaddingException
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeyException
	 * @throws IllegalBlockSizeException
	 */
	public static byte[] ks_seed_encrypt(byte[] kbuf, byte[] mbuf)
	                                                      throws NoSuchProviderException,
	                                                             BadPaddingException,
	                                                             NoSuchPaddingException,
	                                                             InvalidAlgorithmParameterException,
	                                                             NoSuchAlgorithmException,
	                                                             InvalidKeyException,
	                                                             IllegalBlockSizeException {

		//SEED 암호화
		KSPaySeed se = new KSPaySeed(kbuf);
		return se.cbc_encrypt(mbuf);
	
	}
	
	/**
	 * RSA 공개키 암호화
	 * @param sbuf
	 * @return
	 * @throws NoSuchProviderException
	 * @throws NoSuchPaddingException
	 * @throws BadPaddingException
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeySpecException
	 * @throws InvalidKeyException
	 * @throws IllegalBlockSizeException
	 */
	public static byte[] ks_rsa_encrypt(byte[] sbuf)
                                                    throws NoSuchProviderException,
                                                           NoSuchPaddingException,
                                                           BadPaddingException,
                                                           NoSuchAlgorithmException,
                                                           InvalidKeySpecException,
                                                           InvalidKeyException,
                                                           IllegalBlockSizeException {

		// The public key is rebuilt from a fixed hexadecimal modulus and exponent on every call.
		BigInteger modulus = new BigInteger("d4846c2b8228dddfab9e614da2a324c1cc7b29d848cc005624d3a09667a2aab9073290bace6aa536ddceb3c47ddda78d9954da06c83aa65b939c5ec773a3787e71bec5a1c077bb446c06b393d2537967645d386b4b0b4ec21372fdc728c56693028c1c3915c1c4279793eb3dccefd6bf49b86cc7d88a47b0d44aba9e73750fcd", 16);
		BigInteger publicExponent = new BigInteger("0000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000010001", 16);
        RSAPublicKeySpec pubKeySpec = new RSAPublicKeySpec(modulus, publicExponent);
        KeyFactory keyfactory = KeyFactory.getInstance("RSA");
        PublicKey publickey = keyfactory.generatePublic(pubKeySpec);
        // PKCS#1 v1.5 padding adds random bytes, so the same session key encrypts to a different
        // block each time; the output is as long as the modulus in bytes.
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, publickey);
        return cipher.doFinal(sbuf);
	}
}
