/*
 * Wraps one TCP socket for frames carrying a 4-digit decimal length prefix. connect opens it with
 * a timeout that is also used as the read timeout, send writes raw bytes, and recv returns one
 * whole frame with the prefix included. connect must run first because the streams stay null until
 * then, and each method reports failure as false or null instead of throwing.
 */
package fendetix.filedatacomm;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

/**
 * Socket Class
 *
 */
class SocketComm {
	Socket			m_Sock			= new Socket();						// Socket
	OutputStream	m_OutputStream	= null;								// Output Stream
	InputStream		m_InputStream	= null;								// Input Stream
	
	//Constructor
	public SocketComm() {
	}
	
	/**
	 * Connect to Host
	 * @param ip
	 * @param port
	 * @param timeout
	 * @return
	 */
	public boolean connect(String ip, int port, int timeout) {
		SocketAddress addr = new InetSocketAddress(ip, port);
		try {
			m_Sock.connect(addr, timeout);
			m_Sock.setSoTimeout(timeout);
			m_OutputStream = m_Sock.getOutputStream();
			m_InputStream = m_Sock.getInputStream();
		}
		catch(Exception e) {
			return false;
		}
		return true;
	}
	
	/**
	 * Disconnect from Host
	 * @return
	 */
	public boolean disConnect() {
		if(m_Sock != null){
			try {
				m_OutputStream.close();
				m_InputStream.close();
				m_Sock.close();
			}
			catch(Exception e) {
			    return false;
			}
		}
		return true;
	}
	
	/**
	 * 전문전송
	 * @param data
	 * @return
	 */
	public boolean send(byte[] data) {
		try{
			m_OutputStream.write(data);
		}
		catch(Exception e){
			return false;
		}
		return true;
	}
	
	/**
	 * 전문수신
	 * @return
	 */
	public byte[] recv() {
		int recvSize = Telegram.SIZE_OF_BUFFER;
		byte[] recvData= null, returnData = null;
		recvData = new byte[recvSize];
		int recvLength = 0;
	
		try {
			//길이(4)와 본문을 모두 받을 때까지 읽기
			DataInputStream din = new DataInputStream(m_InputStream);
			// Bytes 0-3 hold the body length as decimal digits, so "0125" means 129 bytes in
			// total. The whole frame must fit in Telegram.SIZE_OF_BUFFER (9216 bytes), or
			// readFully throws and recv returns null.
			din.readFully(recvData, 0, 4);
			recvLength = 4 + Integer.parseInt(new String(recvData, 0, 4));
			din.readFully(recvData, 4, recvLength - 4);
			if(recvLength > 0){
				returnData = new byte[recvLength];
				System.arraycopy(recvData,0,returnData,0,recvLength);
			}
			System.out.println("read()함수를 통해 읽은 바이트 수 : " + recvLength);
		} catch (Exception e) {
			return null;
		}
		
		return returnData;
	}
}
