/*
 * Builds and parses fixed-width file transfer frames encoded in ksc5601. A frame is a 4-digit
 * length, then a 10-byte space-padded id, a 7-digit record count, a 4-digit record size, a 4-byte
 * code, and the data; the length counts everything after itself. createTelegram and
 * addTelegramData write the length head, while parsingTelegram reads from offset 0 and so expects
 * the bytes after that head.
 */
package fendetix.filedatacomm;

import java.nio.charset.Charset;

/**
 * KSNET
 *
 */

class Telegram {

	static final String ENCODING = "ksc5601";
	static final int SIZE_OF_BUFFER = 9*1024;

	/**
	 * This is an inner, non-static class, so instances are created through a Telegram instance, as
	 * parsingTelegram does.
	 */
	public class FileTransferTelegram {

        public int length = 0;
        public String DPT_ID = "";
        public int numofRecord = 0;
        public int sizeofRecord = 0;
        public String type = "";
        public byte[] data = null;
	}

	/**
	 * The fields are padded to widths 10, 2 and 6, and both date parts drop the first two chars of
	 * the padded date. So id "ABC", number 3 and date "123456" give "ABC
	 * -03-3456-3456.123456".
	 */
	public String createFilename(String DPT_ID, int number, String workingDate) {
	
		byte[] dpt_ID = convertToTypeX(DPT_ID, 10);
		byte[] no = convertToType9(number, 2);
		byte[] wdate = convertToTypeX(workingDate, 6);

		String strDPT_ID = convertFromTypeX(dpt_ID, 0, dpt_ID.length);
		String strNo = convertFromTypeX(no, 0, no.length);
		String strWDate = convertFromTypeX(wdate, 0, wdate.length);

		String strSDate = strWDate.substring(2, strWDate.length());
		String strEDate = strWDate.substring(2, strWDate.length());

		StringBuilder filename = new StringBuilder();
		filename.append(strDPT_ID)
				.append("-")
				.append(strNo)
				.append("-")
				.append(strSDate)
				.append("-")
				.append(strEDate)
				.append(".")
				.append(strWDate);

		return filename.toString();
	}

	public byte[] createTelegram(String DPT_ID, int numofRecord, int sizeofRecord, String telegramCode, byte[] data) {

		// 1. Telegram Body 
		byte[] telegram = null;
		// A DPT_ID longer than 10 bytes is not cut, so it shifts every later field.
		telegram = appendBytesAtTail(telegram, convertToTypeX(DPT_ID, 10));
		telegram = appendBytesAtTail(telegram, convertToType9(numofRecord, 7));
		telegram = appendBytesAtTail(telegram, convertToType9(sizeofRecord, 4));
		telegram = appendBytesAtTail(telegram, convertToTypeX(telegramCode, 4));   // 전문종별코드
		telegram = appendBytesAtTail(telegram, data);
		// 2. Telegram Head
		String length = String.format("%04d", telegram.length);
		telegram = insertBytesAtHead(telegram, convertToTypeX(length, 4));

		return telegram;
	
	}

	/**
	 * src must already carry the 4-byte head, because its first 4 bytes are overwritten. A 29-byte
	 * frame plus 10 bytes becomes 39 bytes with head "0035".
	 */
	public byte[] addTelegramData(byte[] src, byte[] data) {
		src = appendBytesAtTail(src, data);

		// 3. Telegram Length
		byte[] addedLength = convertToType9(src.length - 4, 4);
		System.arraycopy(addedLength, 0, src, 0, addedLength.length);

		return src;
	}

	//전문파싱
	public FileTransferTelegram parsingTelegram(byte[] telegram) {

		FileTransferTelegram ftt = new FileTransferTelegram();

		try {
			ftt.DPT_ID = convertFromTypeX(telegram, 0, 10);				// DPT_ID
			ftt.numofRecord = convertFromType9(telegram, 10, 7);		// numofRecord
			ftt.sizeofRecord = convertFromType9(telegram, 17, 4);		// sizeofRecord
			ftt.type = convertFromTypeX(telegram, 21, 4);				// type (전문종별코드)

			// Everything after byte 25 is data. A frame shorter than 25 bytes makes the array size
			// negative; the exception is caught and null is returned. Unparsable numeric fields
			// become Integer.MIN_VALUE rather than failing the parse.
			ftt.data = new byte[telegram.length - 25];
			System.arraycopy(telegram, 25, ftt.data, 0, ftt.data.length);

			return ftt;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Splits the value big-endian: 258 becomes {0, 0, 1, 2}.
	 */
	byte[] intToByte(int value) {

		byte first, second, third, forth;

		first = (byte) ((value & 0xff000000) >>> 24);
		second = (byte) ((value & 0x00ff0000) >>> 16);
		third = (byte) ((value & 0x0000ff00) >>> 8);
		forth = (byte) (value & 0x000000ff);

		byte[] result = { first, second, third, forth };

		return result;
	}

	/**
	 * A null bytes returns srcBytes unchanged, possibly null, and a null srcBytes is treated as
	 * empty; appendBytesAtTail keeps the same rules.
	 */
	byte[] insertBytesAtHead(byte[] srcBytes, byte[] bytes){
		if (bytes == null) {
			return srcBytes;
		}

		if (srcBytes == null) {
			srcBytes = new byte[0];
		}
		
		byte[] appendedBytes = new byte[srcBytes.length + bytes.length];
		System.arraycopy(bytes, 0, appendedBytes, 0, bytes.length);
		System.arraycopy(srcBytes, 0, appendedBytes, bytes.length,
				srcBytes.length);
		
		return appendedBytes;

	}

	byte[] appendBytesAtTail(byte[] srcBytes, byte[] bytes) {
		if (bytes == null) {
			return srcBytes;
		}

		if (srcBytes == null) {
			srcBytes = new byte[0];
		}

		byte[] appendedBytes = new byte[srcBytes.length + bytes.length];
		System.arraycopy(srcBytes, 0, appendedBytes, 0, srcBytes.length);
		System.arraycopy(bytes, 0, appendedBytes, srcBytes.length,
				bytes.length);

		return appendedBytes;
	}

	int convertFromType9(byte[] data, int offset, int fieldLength) {
	
		// Integer.MIN_VALUE marks a field that is not a plain decimal, such as one that is
		// space-padded or too large for int; "0000012" parses to 12.
		int iConverted = Integer.MIN_VALUE;
		
		try {
			String strConverted = new String(data, offset, fieldLength, ENCODING);
			if (strConverted != null) {
				iConverted = Integer.parseInt(strConverted);
			}
			
			return iConverted;
		} catch (Exception e) {
			return iConverted;
		}
	}

	String convertFromTypeX(byte[] data, int offset, int fieldLength) {

		String strConverted = null;

		try {
			strConverted = new String(data, offset, fieldLength, ENCODING);
			
			return strConverted;
		} catch (Exception e) {
			return strConverted;
		}
	}

	/**
	 * Left-pads the decimal text with zeros up to fieldLength but never truncates; 7 with width 4
	 * gives "0007".
	 */
	byte[] convertToType9(int data, int fieldLength) {

		String strConverted = String.format("%d", data);

		for (int i = strConverted.length(); i < fieldLength; i++) {
			strConverted = "0" + strConverted;
		}

		return strConverted.getBytes();
	}

	/**
	 * Pads with spaces until the ksc5601 byte count reaches fieldLength, so a two-byte character
	 * counts twice; longer input is returned whole.
	 */
	byte[] convertToTypeX(String data, int fieldLength) {

		for (int i = data.getBytes(Charset.forName(ENCODING)).length; i < fieldLength; i++) {
			data += " ";
		}

		return data.getBytes(Charset.forName(ENCODING));
	
	}

}
