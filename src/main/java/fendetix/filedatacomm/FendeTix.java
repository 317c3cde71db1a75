/*
 * Transfers a file to or from a server as a series of request/reply telegrams over a socket, with
 * the mode chosen by Gubun. Modes 0 and 1 carry fixed-size text records, and modes 2 and 3 carry a
 * gzip copy of the file in Base64 chunks. Modes 1 and 2 also encrypt every exchange. sendFileData
 * and recvFileData each open a connection and, when encrypting, send a session key first. They
 * then run an opening, a data and a closing exchange, each through sendRecvCheck, which frames,
 * encrypts, logs and reads back one reply. Both return an int code from the constants here, and
 * getErrorMessage turns it into text; log settings, sleep time and totalRecord are instance state
 * set before or during a transfer.
 */
package fendetix.filedatacomm;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.security.SecureRandom;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class FendeTix {
	/**
	 * Result of one exchange: recvData is filled only on success and stays null whenever error is
	 * set.
	 */
	private class RecvData {
		int error = ERROR_NONE;
		byte recvData[] = null;
	}
	
	//에러 코드
	//서버
	public static final int	ERROR_NONE = 0; //정상
	/**
	 * Codes 1 to 9 are not set locally: they are parsed from a server error reply in sendRecvCheck
	 * and returned as they are, so a reply code with no constant here, such as 8, still reaches
	 * the caller.
	 */
	public static final int	ERROR_SERVER_DPT_ID = 1; //서버: 가맹점 번호 오류
	public static final int	ERROR_SERVER_NUMBER_OF_RECORD = 2; //서버: 송수신 레코드 틀림
	public static final int	ERROR_SERVER_TOTAL_OF_RECORD = 3; //서버: Total Record 틀림
	public static final int	ERROR_SERVER_FILE_FOUND = 4; //서버: 찾는 파일 없음
	public static final int	ERROR_SERVER_FILE_DUPLICATION = 5;  //서버: 파일 중복
	public static final int	ERROR_SERVER_TELEGRAM_FORMAT = 6; //서버: 전문형식 오류
	public static final int	ERROR_SERVER_FILE_OPEN = 7; //서버: File Open Error
	public static final int	ERROR_SERVER_ETC = 9; //서버: 기타 오류
	//내부
	public static final int	ERROR_CONNECTION = 1001; //서버 접속 실패
	public static final int	ERROR_SEND = 1002; //데이타 송신 실패
	public static final int	ERROR_RECV = 1003; //데이타 수신 실패
	public static final int	ERROR_FILE_READ = 2001; //송신할 파일이 없거나 읽기 실패
	public static final int	ERROR_FILE_WRITE = 2002; //파일 쓰기 실패
	public static final int	ERROR_FILE_EXIST = 2003; //이미 존재하는 파일
	public static final int	ERROR_LOG_CREATE = 2004; //로그 파일 생성 실패
	public static final int	ERROR_LOG_WRITE = 2005; //로그 쓰기 실패
	public static final int	ERROR_NUMBER = 3001; //순번 오류
	public static final int	ERROR_WORKING_DATE = 3002; //작업 일자 오류
	public static final int	ERROR_SIZE_OF_RECORD = 3003; //레코드 크기 오류
	
	/**
	 * Shared by all instances and read only by createSessionKey.
	 */
	private static final SecureRandom sessionKeyRandom = new SecureRandom();
	
	/**
	 * These are fields rather than locals; each transfer reassigns them before reading or writing
	 * and closes them on the normal path.
	 */
	private BufferedReader br;
	private BufferedWriter bwRecv;
	private BufferedOutputStream bwRecvbin;
	
	/**
	 * Any code without a case, including the server code 8, yields the unknown-error text.
	 */
	public String getErrorMessage(int errorCode) {
		String msg = null;
		
		switch (errorCode) {
		case ERROR_NONE: msg = "오류 없음"; break;
		case ERROR_SERVER_DPT_ID: msg = "서버: 가맹점 번호 오류"; break;
		case ERROR_SERVER_NUMBER_OF_RECORD: msg = "서버: 송수신 레코드 틀림"; break;
		case ERROR_SERVER_TOTAL_OF_RECORD: msg = "서버: Total Record 틀림"; break;
		case ERROR_SERVER_FILE_FOUND: msg = "서버: 찾는 파일 없음"; break;
		case ERROR_SERVER_FILE_DUPLICATION: msg = "서버: 파일 중복"; break;
		case ERROR_SERVER_TELEGRAM_FORMAT: msg = "서버: 전문형식 오류"; break;
		case ERROR_SERVER_FILE_OPEN: msg = "서버: File Open Error"; break;
		case ERROR_SERVER_ETC: msg = "서버: 기타 오류"; break;
		case ERROR_CONNECTION: msg = "서버 접속 실패"; break;
		case ERROR_SEND: msg = "데이타 송신 실패"; break;
		case ERROR_RECV: msg = "데이타 수신 실패"; break;
		case ERROR_FILE_READ: msg = "송신할 파일이 없거나 읽기 실패"; break;
		case ERROR_FILE_WRITE: msg = "파일 쓰기 실패"; break;
		case ERROR_FILE_EXIST: msg = "이미 존재하는 파일"; break;
		case ERROR_LOG_CREATE: msg = "로그 파일 생성 실패"; break;
		case ERROR_LOG_WRITE: msg = "로그 쓰기 실패"; break;
		case ERROR_NUMBER: msg = "순번 오류"; break;
		case ERROR_WORKING_DATE: msg = "작업 일자 오류"; break;
		case ERROR_SIZE_OF_RECORD: msg = "레코드 크기 오류"; break;
		default: msg = "알 수 없는 오류"; break;
		}
		
		return msg;
	}
	
	/**
	 * Pause taken by sendRecvCheck after each successful exchange, in microseconds; 0 means no
	 * pause.
	 */
	public long gTime = 0;
	
	public void SetSleepTime(long gTime) {
		this.gTime = gTime;
	}
	
	//로컬 로그 기록 설정
	public int Log_Flag = 0;
	public String Log_Path = "";
	
	/**
	 * Flag 0 disables logging, 1 logs the first 25 characters of each telegram, 2 logs whole
	 * telegrams; any other nonzero value writes only the start and finish lines.
	 */
	public void EnableLog(int flag) {
		Log_Flag = flag;
	}
	
	public void SetLogPath(String path) {
		Log_Path = path;
	}
	
	/**
	 * Set by sendFileData to the line count of the uncompressed source file, and by recvFileData
	 * in modes 2 and 3 to the line count of the rebuilt file.
	 */
	public int totalRecord = 0; //파일의 전체 Record 길이
	
	//SEED 세션 키 생성 (16자리 숫자)
	private byte[] createSessionKey() {
		// Builds 16 decimal digits, each 0 to 9, and converts the string with s2b; one key is made
		// per transfer and passed to every sendRecvCheck call of that transfer.
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 16; i++)
			sb.append(sessionKeyRandom.nextInt(10));
		return KSPayEncSocket.s2b(sb.toString());
	}
	
	public int sendFileData(int Gubun, String ip, int port, int timeout,
			String filename, char telegramCode, int sizeofRecord,
			String DPT_ID, int number, String workingDate) {
		String line = null;
		ArrayList<byte[]> arraylist = new ArrayList<byte[]>();
		
		zlibCompression Z = new zlibCompression();
		
		// Both arguments are checked before any file or network access.
		if(number < 0)
			return ERROR_NUMBER;
		
		if(workingDate.length() != 6)
			return ERROR_WORKING_DATE;
		
		String lineSeparator = System.getProperty("line.separator"); //라인 구분자 저장
		
		// Compression writes filename.gz beside the source; the count below still reads the
		// uncompressed file, so totalRecord is the text line count in every mode.
		if (Gubun == 2 || Gubun == 3) {
			//압축
			Z.compressGzipFile(filename, filename+".gz");
		}
		
		try {
			//파일 레코드 수 카운트
			File file = new File(filename);
			br = new BufferedReader(new FileReader(file));
			
			totalRecord = 0;
			while((line = br.readLine()) != null) {
				totalRecord++;
			}
			
			br.close();
		} catch (Exception e) {
			return ERROR_FILE_READ;
		}
		
		try {
			if (Gubun == 2 || Gubun == 3) {
				filename = filename+".gz";
			}
			
			//레코드별
			if (Gubun == 0 || Gubun == 1) {
				File file = new File(filename);
				br = new BufferedReader(new FileReader(file));
				
				while((line = br.readLine()) != null) {
					arraylist.add(line.getBytes());
					if (line.getBytes().length != sizeofRecord) {
						br.close();
						return ERROR_SIZE_OF_RECORD;
					}
				}			
				br.close();
			} else { //파일별
				// The .gz file is read byte by byte into 1024-byte chunks; a 2500-byte file gives
				// chunks of 1024, 1024 and 452 bytes.
				BufferedInputStream fis = new BufferedInputStream(new FileInputStream(filename));
				byte[] b = new byte[1024];
				int z;
				int cnt = 0;
				
				while( (z = fis.read()) != -1)
				{
		            b[cnt]=(byte)z;
		            cnt++;
					if(cnt == b.length)
					{
						byte[] bb = new byte[1024];
						System.arraycopy(b,0,bb,0,b.length);
						arraylist.add(bb);
						
						for (int k=0; k < b.length; k++)
							b[k] = 0x0;
						
						cnt = 0;
					}
		        }
				
				if (cnt > 0) { //남은 바이트만
					byte[] bb = new byte[cnt];
					System.arraycopy(b,0,bb,0,cnt);
					arraylist.add(bb);
				}
				
				fis.close();
			}
		} catch (Exception e) {
			return ERROR_FILE_READ;
		}
		
		//로그파일 생성
		BufferedWriter bw = null;
		
		// The log is opened only after the file has been read, so a file error never leaves a
		// start line behind.
		if (Log_Flag != 0) {
			bw = createLogFile("Send.log");
			if (bw == null)
				return ERROR_LOG_CREATE;
			
			try {
				bw.write("********** Start **********");
				bw.newLine();
				bw.flush();
			} catch (Exception e) {
				return ERROR_LOG_WRITE;
			}
		}
		
		//연결
		SocketComm sock = new SocketComm();
		// The socket is opened only after the file is fully read and checked.
		if (sock.connect(ip, port, timeout) == false) {
			return ERROR_CONNECTION;
		}
		
		Telegram t = new Telegram();
		
		//첫번째
		String remoteFilename = t.createFilename(DPT_ID, number, workingDate);
		
		// T01 announces the remote name from createFilename and the total line count.
		byte[] sendData = t.createTelegram(DPT_ID, 
				totalRecord,
				sizeofRecord,
				telegramCode + "T01",
				remoteFilename.getBytes());
		
		byte[] p_kbuf = createSessionKey();
		
		//ks_rsa_encrypt()
		if (Gubun != 0 && Gubun != 3)
		{
			try
			{
				int midx = 0;
				byte[] e_kbuf = KSPayEncSocket.ks_rsa_encrypt(p_kbuf);
				byte[] e_sbuf = new byte[5+128];
				System.arraycopy( "01290".getBytes(), 0, e_sbuf, midx, 5); midx += 5;
				System.arraycopy( e_kbuf, 0, e_sbuf, midx, 128); midx += 128; 
				
				if (!sock.send(e_sbuf)) {
					return ERROR_SEND;
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		
		// The server must accept T01 before any data is sent; an error reply returns its code
		// here.
		RecvData rd = sendRecvCheck(Gubun, sock, telegramCode, sendData, bw, p_kbuf);
		if(rd.error != ERROR_NONE) {
			return rd.error;
		}
		
		//두번째
		int sendedRecord = 0;
		
		if (Gubun == 0 || Gubun == 1) {
			// Each T02 starts with record i, then appends following records while the telegram is
			// shorter than 1024 - sizeofRecord bytes, advancing i; with 100-byte records appending
			// stops once it reaches 924 bytes. Its count field is sendedRecord, the records sent
			// in earlier telegrams, so the first T02 carries 0.
			for (int i = 0; i < arraylist.size(); i++) {
				sendData = t.createTelegram(DPT_ID, 
						sendedRecord,
						arraylist.get(i).length,
						telegramCode + "T02",
						arraylist.get(i));
				
				//다음 전문도 같이 보내보기
				for (; sendData.length < 1024 - sizeofRecord && i < arraylist.size() - 1; i++)
					sendData = t.addTelegramData(sendData, arraylist.get(i + 1));
				
				// After the inner loop i is the last record packed, so i + 1 is the running total;
				// packing records 0 to 8 gives 9, and the outer i++ resumes at record 9.
				sendedRecord = i + 1;
				
				rd = sendRecvCheck(Gubun, sock, telegramCode, sendData, bw, p_kbuf);
				if (rd.error != ERROR_NONE)
					return rd.error;
			}
		} else {
			// Each chunk is Base64-encoded into the front of a 2048-byte space-filled buffer, with
			// the encoded length as the count; the receiver trims the spaces before decoding.
			// Standard Base64 of a full 1024-byte chunk is 1368 bytes, which fits.
			for (int i = 0; i < arraylist.size(); i++) {
				byte[] space = new byte[2048];
				for (int s=0; s<space.length; s++) space[s] = 0x20;
				
			  	byte[] encodedBytes = Base64Util.encode(arraylist.get(i)).getBytes();		  	
				System.arraycopy(encodedBytes, 0, space, 0, encodedBytes.length);
				
				sendData = t.createTelegram(DPT_ID, 
						encodedBytes.length, //레코드길이
						sizeofRecord, //읽는 파일레코드길이
						telegramCode + "T02",
						space);
				
				rd = sendRecvCheck(Gubun, sock, telegramCode, sendData, bw, p_kbuf);
				if (rd.error != ERROR_NONE)
					return rd.error;
			}
			// The closing count in file modes is the uncompressed line count, not the number of
			// chunks sent.
			sendedRecord = totalRecord;
		}
		
		//세번째
		sendData = t.createTelegram(DPT_ID, 
				sendedRecord,
				sizeofRecord,
				telegramCode + "T03",
				null);
		
		rd = sendRecvCheck(Gubun, sock, telegramCode, sendData, bw, p_kbuf);
		if(rd.error != ERROR_NONE) {
			return rd.error;
		}
		
		// 끊기
		sock.disConnect();
		
		// Failures while writing the footer are ignored and the result stays ERROR_NONE.
		try {
			bw.write("********** Finish **********");
			bw.newLine();
			bw.newLine();
			bw.close();
		} catch (Exception e) {
			
		}
		
		return ERROR_NONE;
	}
	// End of sendFileData()...
	
	
	public int recvFileData(int Gubun, String ip, int port, int timeout, 
			String filename, char telegramCode, 
			String DPT_ID, String depositCode, int sizeofRecord, String recvDate) {
		// In modes 2 and 3 the received bytes go to filename.gz and are later expanded into
		// filename; in modes 0 and 1 records are written straight to filename.
		String gzfilename = "";
		int total_cnt = 0;
		
		zlibCompression Z = new zlibCompression();
		
		if (Gubun == 2 || Gubun == 3)
			gzfilename = filename+".gz";
		else
			gzfilename = filename;
		
		//동일 파일 존재 확인
		File file = new File(gzfilename);
		// The transfer is refused if either the target or its .gz already exists, so an earlier
		// result is never overwritten.
		if(file.exists() || new File(filename).exists()) //파일 중복
			return ERROR_FILE_EXIST;	
		
		//로그파일 생성
		BufferedWriter bw = null;
		
		if (Log_Flag != 0) {
			bw = createLogFile("Recv.log");
			if (bw == null)
				return ERROR_LOG_CREATE;
			
			try {
				bw.write("********** Start **********");
				bw.newLine();
				bw.flush();
			} catch (Exception e) {
				return ERROR_LOG_WRITE;
			}
			
		}
		
		//연결
		SocketComm sock = new SocketComm();
		if (sock.connect(ip, port, timeout) == false) {
			return ERROR_CONNECTION;
		}
		
		Telegram t = new Telegram();								
		
		//첫번째
		String recvFilename = DPT_ID+"-"+depositCode+"."+recvDate;
		
		// R01 asks for the file named DPT_ID-depositCode.recvDate; DPT_ID A1, depositCode 02 and
		// recvDate R give A1-02.R.
		byte[] sendData = t.createTelegram(DPT_ID, 
				0,
				sizeofRecord,
				telegramCode + "R01",
				recvFilename.getBytes());
		
		byte[] p_kbuf = createSessionKey();
		
		//ks_rsa_encrypt()
		if (Gubun != 0 && Gubun != 3)
		{
			try
			{
				int midx = 0;
				byte[] e_kbuf = KSPayEncSocket.ks_rsa_encrypt(p_kbuf);
				byte[] e_sbuf = new byte[5+128];
				System.arraycopy( "01290".getBytes(), 0, e_sbuf, midx, 5); midx += 5;
				System.arraycopy( e_kbuf, 0, e_sbuf, midx, 128); midx += 128; 
				
				if (!sock.send(e_sbuf)) {
					return ERROR_SEND;
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		
		RecvData rd = sendRecvCheck(Gubun, sock, telegramCode, sendData, bw, p_kbuf);
		if(rd.error != ERROR_NONE) {
			return rd.error;
		}
		
		//두번째
		if (Gubun == 2 || Gubun == 3) {
			// In file modes the R01 reply's record count is the expected line count of the
			// decompressed file, checked after rebuilding.
			Telegram.FileTransferTelegram fttRecv = t.parsingTelegram(rd.recvData);			
			total_cnt = fttRecv.numofRecord;			
		}
		
		ArrayList<String> arraylist = new ArrayList<String>();
		ArrayList<byte[]> arraylistcomp = new ArrayList<byte[]>();
		int numofRecord = 0;
		
		while(true) {			
			if (Gubun == 0 || Gubun == 1) {
				// R02 carries numofRecord, the records held so far, which the server's cumulative
				// count is compared against below.
				sendData = t.createTelegram(DPT_ID, 
						numofRecord,
						sizeofRecord,
						telegramCode + "R02",
						null);
				
				rd = sendRecvCheck(Gubun, sock, telegramCode, sendData, bw, p_kbuf);
				if(rd.error != ERROR_NONE) {
					return rd.error;
				}
				
				Telegram.FileTransferTelegram fttRecv =  t.parsingTelegram(rd.recvData);
				
				// The reply's record size must match the caller's, or the transfer stops with
				// ERROR_SIZE_OF_RECORD.
				if(sizeofRecord != fttRecv.sizeofRecord) {
					return ERROR_SIZE_OF_RECORD;
				}				
				
				// RX에서 끝으로 옴
				// R13전문인 경우
				if(fttRecv.type.compareTo(telegramCode + "R13") == 0) {
					//세번째
					sendData = t.createTelegram(DPT_ID, 
							numofRecord,
							sizeofRecord,
							telegramCode + "R03",
							null);
					
					rd = sendRecvCheck(Gubun, sock, telegramCode, sendData, bw, p_kbuf);
					if(rd.error != ERROR_NONE) {
						return rd.error;
					}
					
					break; // 전송 종료조건 수신
				}
				
				//수신 데이터를 레코드 단위로 분리
				int indexRecvRecord = 0;
				int j;
				// Only the difference between the cumulative count and the records already held is
				// new: with 10 held and a reply count of 25, 15 records of sizeofRecord bytes are
				// cut from the data and numofRecord becomes 25.
				for (j = 0; j < fttRecv.numofRecord - numofRecord; j++) {
					byte[] parsedData = new byte[fttRecv.sizeofRecord];
					System.arraycopy(fttRecv.data, indexRecvRecord, parsedData, 0, parsedData.length);
					String strParsedData = new String(parsedData, 0, parsedData.length);
					arraylist.add(strParsedData);
					indexRecvRecord += fttRecv.sizeofRecord;
				}
				numofRecord += j;
			} else { //R02가 끝 전문
				// numofRecord stays 0 here, so every R02 is the same request and each non-R13
				// reply is one chunk; chunks keep arrival order.
				sendData = t.createTelegram(DPT_ID, 
						numofRecord,
						sizeofRecord,
						telegramCode + "R02",
						null);
				
				rd = sendRecvCheck(Gubun, sock, telegramCode, sendData, bw, p_kbuf);
				if(rd.error != ERROR_NONE) {
					return rd.error;
				}
				
				Telegram.FileTransferTelegram fttRecv =  t.parsingTelegram(rd.recvData);				
				
				// RX에서 끝으로 옴
				// R13전문인 경우
				if(fttRecv.type.compareTo(telegramCode + "R13") == 0) {
					break; // 전송 종료조건 수신
				} else {
					String strRecvData = new String(fttRecv.data, 0, fttRecv.data.length);
					// Trimming removes the space padding the sender adds around the Base64 text.
					byte[] decodedBytes = Base64Util.decode(strRecvData.trim());
					arraylistcomp.add(decodedBytes);
				}
			}
		}
		
		// Nothing is written to disk until the whole transfer has been received.
		try {
			//파일 쓰기
			if (Gubun == 0 || Gubun == 1) {
				bwRecv = new BufferedWriter(new FileWriter(gzfilename));
				
				for (int i = 0; i < arraylist.size(); i++) {
					bwRecv.write(arraylist.get(i));
					bwRecv.newLine();
				}
				
				bwRecv.close();
			} else {			
				bwRecvbin = new BufferedOutputStream(new FileOutputStream(gzfilename));
				
				for (int i = 0; i < arraylistcomp.size(); i++) {
					bwRecvbin.write(arraylistcomp.get(i));
				}
				
				bwRecvbin.close();
			}
		} catch (Exception e) {
			return ERROR_FILE_WRITE;
		}
		
		// The .gz is expanded to filename_new and deleted, filename_new is copied line by line
		// into filename with platform line separators while counting lines, and then filename_new
		// is deleted.
		if (Gubun == 2 || Gubun == 3) {
			//압축풀기
			Z.decompressGzipFile(gzfilename, filename+"_new");
			file.delete(); //파일 삭제
			
			//파일 레코드 수 카운트
			try {
				File newfile = new File(filename+"_new");
				br = new BufferedReader(new FileReader(newfile));
				bwRecv = new BufferedWriter(new FileWriter(filename));
				
				String ReWrite = "";
				
				totalRecord = 0;
				while((ReWrite = br.readLine()) != null) {
					bwRecv.write(ReWrite);
					bwRecv.newLine();
					totalRecord++;
				}
				
				br.close();
				bwRecv.close();
				newfile.delete();
			} catch (Exception e) {
				return ERROR_FILE_READ;
			}
			
			// A count that differs from the R01 total disconnects without sending R03, and the
			// rebuilt file stays on disk.
			if (totalRecord != total_cnt)
			{
				sock.disConnect();
				return ERROR_SERVER_TOTAL_OF_RECORD;
			}
			
			//세번째
			numofRecord = 0;
			sendData = t.createTelegram(DPT_ID, 
					numofRecord,
					sizeofRecord,
					telegramCode + "R03",
					null);
			
			rd = sendRecvCheck(Gubun, sock, telegramCode, sendData, bw, p_kbuf);
			if(rd.error != ERROR_NONE) {
				return rd.error;
			}			
		}
		
		// 끊기
		sock.disConnect();
		
		try {
			// The footer is written only when logging is on, since bw is null otherwise.
			if (Log_Flag != 0) {
				bw.write("********** Finish **********");
				bw.newLine();
				bw.newLine();
				bw.close();
			}
		} catch (Exception e) {
			return ERROR_LOG_WRITE;
		}
		
		return ERROR_NONE;
	}
	// End of recvFileData()...
	
	
	//전송 및 전송 전문에 대한 확인, 에러코드 체크
	//연결상태, 전송오류, 수신오류 모두 확인한다
	private RecvData sendRecvCheck(int Gubun, SocketComm sock, char telegramCode, byte[] sendData, BufferedWriter bw, byte[] p_kbuf) {
		// Sends one telegram and returns the reply. A reply whose type marks an error ends the
		// exchange with that code.
		RecvData rd = new RecvData();
		
		DataOutputStream dout = null;
		DataInputStream din = null;
		
		//송수신
		dout = new DataOutputStream(sock.m_OutputStream);
		din = new DataInputStream(sock.m_InputStream);
		
		// Modes 1 and 2 drop the first four bytes of sendData, encrypt the rest with
		// ks_seed_encrypt and build a new frame: a four-character length from fmt covering the
		// flag byte plus ciphertext (48 cipher bytes give 49), the flag 1, then the ciphertext.
		if (Gubun != 0 && Gubun != 3)
		{
			try
			{
				//ks_seed_encrypt()
				byte[] tmpbuf = new byte[sendData.length-4];
				System.arraycopy(sendData, 4, tmpbuf, 0, sendData.length-4);
				byte[] e_dbuf = KSPayEncSocket.ks_seed_encrypt(p_kbuf, tmpbuf );
				byte[] e_sbuf = new byte[ 5 + e_dbuf.length ];
				
				int midx = 0;
				System.arraycopy( KSPayEncSocket.fmt(String.valueOf((e_dbuf.length+1)), 4, '9').getBytes(), 0, e_sbuf, midx, 4); midx += 4;
				System.arraycopy( "1".getBytes(), 0, e_sbuf, midx, 1); midx += 1;
				System.arraycopy( e_dbuf, 0, e_sbuf, midx, e_dbuf.length); midx += e_dbuf.length;
				
				// 데이타 송신
				try {
					dout.write(e_sbuf, 0, midx);
					dout.flush();
				} catch (Exception e) {
					rd.error = ERROR_SEND;
					return rd;
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		} else {
			// 데이타 송신
			try {
				dout.write(sendData, 0, sendData.length);
				dout.flush();
			} catch (Exception e) {
				rd.error = ERROR_SEND;
				return rd;
			}
		}
		
		//전송 시각
		SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm:ss:SS", Locale.KOREA);
		Date sendDate = new Date(System.currentTimeMillis());
		String strSendTime = sdfTime.format(sendDate);
		//전송 전문 정보를 확인을 위해 별도로 문자열로 저장
		String strSendData = new String(sendData, 4, sendData.length - 4);
		
		try {
			if (Log_Flag != 0) {
				if (Log_Flag == 1) {
					bw.write("[" + strSendTime + "]" + "Send: " + strSendData.substring(0, 25));
				} else if (Log_Flag == 2) {
					bw.write("[" + strSendTime + "]" + "Send: " + strSendData);
				}
				bw.newLine();
				bw.flush();
			}
		} catch (Exception e) {
		}
		
		//수신
		int read_len = 0;
		// The reply begins with a four-digit decimal length read one byte at a time; a length
		// below zero or above Telegram.SIZE_OF_BUFFER is rejected before the body is read.
		byte[] r_tmpbuf = new byte[Telegram.SIZE_OF_BUFFER];
		try {
			int ch = 0;
			int cnt = 0;
			while( (ch=din.read()) != -1 )
			{
				r_tmpbuf[cnt++] = (byte)ch;
				if(cnt==4) break;
			}
			String recvlenbuf = KSPayEncSocket.b2s(r_tmpbuf, 0, 4);
			read_len = Integer.parseInt(recvlenbuf);
			if (read_len < 0 || read_len > r_tmpbuf.length) {
				rd.error = ERROR_RECV;
				return rd;
			}
			
			// The body is read into the same buffer from index 0, overwriting the length digits; a
			// stream that ends before read_len bytes gives ERROR_RECV.
			cnt = 0;
			while( (ch=din.read()) != -1 )
			{
				r_tmpbuf[cnt++] = (byte)ch;
				if(read_len==cnt) break;
			}
			if (cnt != read_len) {
				rd.error = ERROR_RECV;
				return rd;
			}
		} catch (Exception e) {
			rd.error = ERROR_RECV;
			return rd;
		}
		
		byte[] recvData = new byte[read_len]; 
		System.arraycopy(r_tmpbuf, 0, recvData, 0, read_len);
		
		if(read_len != recvData.length) { rd.error = ERROR_RECV; return rd; }
		
		//ks_seed_decrypt()
		if (Gubun != 0 && Gubun != 3)
		{
			try
			{
				// The decrypted bytes go into a buffer as long as the ciphertext, so a shorter
				// plaintext is followed by zero bytes.
				byte[] tmpbuf = KSPayEncSocket.ks_seed_decrypt( p_kbuf, recvData );
				recvData = new byte[recvData.length];
				System.arraycopy( tmpbuf, 0, recvData, 0, tmpbuf.length );
			}
			catch (Exception e)
			{
				e.printStackTrace();
				rd.error = ERROR_RECV;
				return rd;
			}
		}
		
		//수신 시각
		Date recvDate = new Date(System.currentTimeMillis());
		String strRecvTime = sdfTime.format(recvDate);
		String strRecvData = new String(recvData, 0, recvData.length);
		
		try {
			if (Log_Flag != 0) {
				if (Log_Flag == 1){
					bw.write("[" + strRecvTime + "]" + "Recv: " + strRecvData.substring(0, 25));
				} else if (Log_Flag == 2) {
					bw.write("[" + strRecvTime + "]" + "Recv: " + strRecvData);	
				}
				bw.newLine();
				bw.flush();
			}
		} catch (Exception e) {
			rd.error = ERROR_LOG_WRITE;
			return rd;
		}
		
		// Bytes 21 to 24 hold the telegram type; a T09 or R09 reply carries a four-digit server
		// code at bytes 25 to 28, which becomes rd.error (0004 gives ERROR_SERVER_FILE_FOUND) and
		// closes the socket.
		String recvTelegramCode = new String(recvData, 21, 4); //송수신 구분 T(전송시)/R(수신시)
		
		if(recvTelegramCode.compareTo(telegramCode + "T09") == 0 || recvTelegramCode.compareTo(telegramCode + "R09") == 0) {
			rd.error =  Integer.parseInt(new String(recvData, 25, 4));
			sock.disConnect();
			
			return rd;
		}
		
		rd.recvData = recvData;
		
		if(gTime != 0) {
			try {
				// gTime is taken as microseconds, so 1000 pauses one millisecond.
				TimeUnit.MICROSECONDS.sleep(gTime);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		return rd;
	}
	
	/**
	 * Opens Log_Path/FendeTix_yyyyMMdd_filename in append mode after creating the directory, so
	 * each day and direction has one file that collects every run; returns null if it cannot be
	 * opened.
	 */
	private BufferedWriter createLogFile(String filename) {
		SimpleDateFormat sdfDate = new SimpleDateFormat("yyyyMMdd", Locale.KOREA);
		Date date = new Date(System.currentTimeMillis());
		String logPath = Log_Path;
		String logFilename = logPath + "/" + "FendeTix_" + sdfDate.format(date)+ "_" + filename;
		File path = new File(logPath);
		
		if (!path.exists()) {
			path.mkdirs();
		}
		
		BufferedWriter bw = null;
		try {
			bw = new BufferedWriter(new FileWriter(logFilename, true));
		} catch (Exception e) {
		}
		return bw;
	}

}
