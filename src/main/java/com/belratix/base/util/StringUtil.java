/*
 * Formats numbers and time spans as display text and converts between char arrays and Base64 text.
 * The two time formatters take a count of seconds and pick a unit by comparing it against the
 * MINUTE, HOUR, DAY and WEEK constants. NewBase64Encode and NewBase64Decode work on
 * caller-supplied char arrays and return the number of chars produced, using base64EncodeLookup
 * and the 256-entry base64DecodeLookup table built in the static block. base64Encode and
 * base64Decode wrap them, sizing the result arrays with the same formulas the workers use so the
 * workers fill those arrays rather than allocating their own.
 */
package com.belratix.base.util;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.Date;

public class StringUtil {
	/**
	 * One formatter with the default locale's pattern is shared by every call to stringWithAmount.
	 */
	final static DecimalFormat decimal = new DecimalFormat();

	/**
	 * Groups digits per the default locale, so in an English locale 1234567 becomes "1,234,567".
	 */
	public static String stringWithAmount(long cost) {
		return decimal.format(cost);
	}

	/**
	 * Unit sizes in seconds, used as branch thresholds by both time formatters.
	 */
	final static int MINUTE = 60;
	final static int HOUR = 3600;
	final static int DAY = 24 * HOUR;
	final static int WEEK = 7 * DAY;

	/*
	 * given a number of seconds return a friendly string explaining how far
	 * that is into the past relative to now
	 */
	public static String friendlyStringForTimeInterval(int interval) {
		String res;

		// Each branch handles intervals below its threshold, so the first match picks the largest
		// unit that keeps the count under one of the next unit.
		if (interval < MINUTE) {
			// Zero is reported as "a second ago" rather than "0 seconds ago"; 1 gives "1 second
			// ago" and 45 gives "45 seconds ago".
			if (interval == 0)
				res = "a second ago";
			else
				res = interval + " second" + (interval != 1 ? "s" : "")
						+ " ago";
		} else if (interval < HOUR) {
			// Rounds up, so 90 seconds gives ceil(1.5) = 2, "2 minutes ago", and 60 gives exactly
			// "1 minute ago".
			int minutes = (int) Math.ceil(interval / (float) MINUTE);
			res = minutes + " minute" + (minutes != 1 ? "s" : "") + " ago";
		} else if (interval < DAY) {
			int hours = (int) Math.ceil(interval / (float) HOUR);
			res = hours + " hour" + (hours != 1 ? "s" : "") + " ago";
		} else if (interval < WEEK) {
			int days = (int) Math.ceil(interval / (float) DAY);
			res = days + " day" + (days != 1 ? "s" : "") + " ago";
		} else {
			// At a week or more an absolute date is shown instead; multiplying by 1000L makes the
			// product long, since milliseconds for intervals past about 24 days would not fit in
			// an int.
			Date date = new Date(System.currentTimeMillis() - interval * 1000L);
			res = DateFormat.getDateInstance().format(date);
		}

		return res;
	}

	/**
	 * Builds a short countdown label from a remaining time in seconds, using at most two units and
	 * choosing singular or plural for each.
	 */
	public static String shortTimeRemainingString(double time) {

		// time in seconds
		if (time >= DAY) {
			
			// Days are rounded to nearest, so 1.4 days gives "1 day left" and 1.5 days gives "2
			// days left".
			int days = (int) Math.round(time / DAY);
			return days > 1 ? String.format("%d days left", days) : String
					.format("%d day left", days);
			
		} else if(time >= HOUR){
			
			// Hours are truncated and the leftover seconds become whole minutes; 5400 gives hours
			// 1, remainder 1800, mins 30, so "1 hr 30 mins left".
			int hours = (int) (time / HOUR);
			int remainder = (int) ( time - (hours * HOUR) );
			int mins = (int) Math.floor(remainder / (float)MINUTE);
			
			// Plural unit names are used for counts above one; a minute count of exactly zero
			// drops the minutes part, and a count of one uses "min".
			if( hours > 1){
				if( mins > 1 ){
					return String.format("%d hrs %d mins left", hours, mins);
				}
				else if(mins == 0 ){
					return String.format("%d hrs left", hours);
				}
				else {
					return String.format("%d hrs %d min left", hours, mins);
				}
			}
			else{
				if( mins > 1 ){
					return String.format("%d hr %d mins left", hours, mins);
				}
				else if(mins == 0 ){
					// String.format ignores arguments the pattern has no slot for, so only the
					// hour count appears here.
					return String.format("%d hr left", hours, mins);
				}
				else {
					return String.format("%d hr %d min left", hours, mins);
				}
			}
			
		} else if(time >= MINUTE){
			
			// 125 seconds gives minutes 2 and seconds 5, so "2 mins 5 secs left"; 120 gives "2
			// mins left".
			int minutes = (int)(time / MINUTE);
			int remainder = (int) (time - (minutes * MINUTE));
			int seconds = (int) Math.floor(remainder);
			
			if(minutes > 1){
				if ( seconds > 1 ){
					return String.format("%d mins %d secs left", minutes, seconds);
				}
				else if(seconds == 0){
					return String.format("%d mins left", minutes, seconds);
				}
				else{
					return String.format("%d mins %d sec left", minutes, seconds);
				}
			}
			else{
				if ( seconds > 1 ){
					return String.format("%d min %d secs left", minutes, seconds);
				}
				else if(seconds == 0){
					return String.format("%d min left", minutes, seconds);
				}
				else{
					return String.format("%d min %d sec left", minutes, seconds);
				}
			}
			
		} else {
			
			// Rounds up, so 0.2 seconds shows as "1 sec left"; a time of exactly zero or below
			// yields "0 sec left" or a negative count.
			int seconds = (int) Math.ceil(time);
			if ( seconds > 1 ){
				return String.format("%d secs left", seconds);
			}
			else{
				return String.format("%d sec left", seconds);
			}
		}
	}
	
	/**
	 * Every 3 input bytes map to 4 Base64 chars; both workers size their buffers from this ratio.
	 */
	final static int BASE64_UNIT_SIZE = 4;
	final static int BINARY_UNIT_SIZE = 3;

	/**
	 * The index of each char is the 6-bit value it encodes, so the encoder can look up a char
	 * directly from a masked bit group.
	 */
	static char[] base64EncodeLookup = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
			.toCharArray();
	/**
	 * Marks table entries that are not part of the alphabet; valid entries hold 0 to 63, so the
	 * value 'A' (65) never collides with them.
	 */
	static char base64Invalid = 'A';
	/**
	 * Indexed by input char code; inputs to the decoder must therefore be below 256.
	 */
	static char[] base64DecodeLookup = new char[256];
	static {
		// Letters, digits, '+' and '/' get their 6-bit values; every other code, including '=', CR
		// and LF, gets the invalid marker so the decoder skips it.
		base64DecodeLookup[0] = base64Invalid;
		base64DecodeLookup[1] = base64Invalid;
		base64DecodeLookup[2] = base64Invalid;
		base64DecodeLookup[3] = base64Invalid;
		base64DecodeLookup[4] = base64Invalid;
		base64DecodeLookup[5] = base64Invalid;
		base64DecodeLookup[6] = base64Invalid;
		base64DecodeLookup[7] = base64Invalid;
		base64DecodeLookup[8] = base64Invalid;
		base64DecodeLookup[9] = base64Invalid;
		base64DecodeLookup[10] = base64Invalid;
		base64DecodeLookup[11] = base64Invalid;
		base64DecodeLookup[12] = base64Invalid;
		base64DecodeLookup[13] = base64Invalid;
		base64DecodeLookup[14] = base64Invalid;
		base64DecodeLookup[15] = base64Invalid;
		base64DecodeLookup[16] = base64Invalid;
		base64DecodeLookup[17] = base64Invalid;
		base64DecodeLookup[18] = base64Invalid;
		base64DecodeLookup[19] = base64Invalid;
		base64DecodeLookup[20] = base64Invalid;
		base64DecodeLookup[21] = base64Invalid;
		base64DecodeLookup[22] = base64Invalid;
		base64DecodeLookup[23] = base64Invalid;
		base64DecodeLookup[24] = base64Invalid;
		base64DecodeLookup[25] = base64Invalid;
		base64DecodeLookup[26] = base64Invalid;
		base64DecodeLookup[27] = base64Invalid;
		base64DecodeLookup[28] = base64Invalid;
		base64DecodeLookup[29] = base64Invalid;
		base64DecodeLookup[30] = base64Invalid;
		base64DecodeLookup[31] = base64Invalid;
		base64DecodeLookup[32] = base64Invalid;
		base64DecodeLookup[33] = base64Invalid;
		base64DecodeLookup[34] = base64Invalid;
		base64DecodeLookup[35] = base64Invalid;
		base64DecodeLookup[36] = base64Invalid;
		base64DecodeLookup[37] = base64Invalid;
		base64DecodeLookup[38] = base64Invalid;
		base64DecodeLookup[39] = base64Invalid;
		base64DecodeLookup[40] = base64Invalid;
		base64DecodeLookup[41] = base64Invalid;
		base64DecodeLookup[42] = base64Invalid;
		base64DecodeLookup[43] = 62; // plus
		base64DecodeLookup[44] = base64Invalid;
		base64DecodeLookup[45] = base64Invalid;
		base64DecodeLookup[46] = base64Invalid;
		base64DecodeLookup[47] = 63; // slash
		base64DecodeLookup[48] = 52; // 0
		base64DecodeLookup[49] = 53; // 1
		base64DecodeLookup[50] = 54; // 2
		base64DecodeLookup[51] = 55; // 3
		base64DecodeLookup[52] = 56; // 4
		base64DecodeLookup[53] = 57; // 5
		base64DecodeLookup[54] = 58;
		base64DecodeLookup[55] = 59;
		base64DecodeLookup[56] = 60;
		base64DecodeLookup[57] = 61; // 9
		base64DecodeLookup[58] = base64Invalid;
		base64DecodeLookup[59] = base64Invalid;
		base64DecodeLookup[60] = base64Invalid;
		base64DecodeLookup[61] = base64Invalid;
		base64DecodeLookup[62] = base64Invalid;
		base64DecodeLookup[63] = base64Invalid;
		base64DecodeLookup[64] = base64Invalid;
		base64DecodeLookup[65] = 0; // A
		base64DecodeLookup[66] = 1;
		base64DecodeLookup[67] = 2;
		base64DecodeLookup[68] = 3;
		base64DecodeLookup[69] = 4;
		base64DecodeLookup[70] = 5;
		base64DecodeLookup[71] = 6;
		base64DecodeLookup[72] = 7;
		base64DecodeLookup[73] = 8;
		base64DecodeLookup[74] = 9;
		base64DecodeLookup[75] = 10;
		base64DecodeLookup[76] = 11;
		base64DecodeLookup[77] = 12;
		base64DecodeLookup[78] = 13;
		base64DecodeLookup[79] = 14;
		base64DecodeLookup[80] = 15;
		base64DecodeLookup[81] = 16;
		base64DecodeLookup[82] = 17;
		base64DecodeLookup[83] = 18;
		base64DecodeLookup[84] = 19;
		base64DecodeLookup[85] = 20;
		base64DecodeLookup[86] = 21;
		base64DecodeLookup[87] = 22;
		base64DecodeLookup[88] = 23;
		base64DecodeLookup[89] = 24;
		base64DecodeLookup[90] = 25; // Z
		base64DecodeLookup[91] = base64Invalid;
		base64DecodeLookup[92] = base64Invalid;
		base64DecodeLookup[93] = base64Invalid;
		base64DecodeLookup[94] = base64Invalid;
		base64DecodeLookup[95] = base64Invalid;
		base64DecodeLookup[96] = base64Invalid; // "`"
		base64DecodeLookup[97] = 26; // a
		base64DecodeLookup[98] = 27;
		base64DecodeLookup[99] = 28;
		base64DecodeLookup[100] = 29;
		base64DecodeLookup[101] = 30;
		base64DecodeLookup[102] = 31;
		base64DecodeLookup[103] = 32;
		base64DecodeLookup[104] = 33;
		base64DecodeLookup[105] = 34;
		base64DecodeLookup[106] = 35;
		base64DecodeLookup[107] = 36;
		base64DecodeLookup[108] = 37;
		base64DecodeLookup[109] = 38;
		base64DecodeLookup[110] = 39;
		base64DecodeLookup[111] = 40;
		base64DecodeLookup[112] = 41;
		base64DecodeLookup[113] = 42;
		base64DecodeLookup[114] = 43;
		base64DecodeLookup[115] = 44;
		base64DecodeLookup[116] = 45;
		base64DecodeLookup[117] = 46;
		base64DecodeLookup[118] = 47;
		base64DecodeLookup[119] = 48;
		base64DecodeLookup[120] = 49;
		base64DecodeLookup[121] = 50;
		base64DecodeLookup[122] = 51; // z
		base64DecodeLookup[123] = base64Invalid;
		base64DecodeLookup[124] = base64Invalid;
		base64DecodeLookup[125] = base64Invalid;
		base64DecodeLookup[126] = base64Invalid;
		base64DecodeLookup[127] = base64Invalid;
		base64DecodeLookup[128] = base64Invalid;
		base64DecodeLookup[129] = base64Invalid;
		base64DecodeLookup[130] = base64Invalid;
		base64DecodeLookup[131] = base64Invalid;
		base64DecodeLookup[132] = base64Invalid;
		base64DecodeLookup[133] = base64Invalid;
		base64DecodeLookup[134] = base64Invalid;
		base64DecodeLookup[135] = base64Invalid;
		base64DecodeLookup[136] = base64Invalid;
		base64DecodeLookup[137] = base64Invalid;
		base64DecodeLookup[138] = base64Invalid;
		base64DecodeLookup[139] = base64Invalid;
		base64DecodeLookup[140] = base64Invalid;
		base64DecodeLookup[141] = base64Invalid;
		base64DecodeLookup[142] = base64Invalid;
		base64DecodeLookup[143] = base64Invalid;
		base64DecodeLookup[144] = base64Invalid;
		base64DecodeLookup[145] = base64Invalid;
		base64DecodeLookup[146] = base64Invalid;
		base64DecodeLookup[147] = base64Invalid;
		base64DecodeLookup[148] = base64Invalid;
		base64DecodeLookup[149] = base64Invalid;
		base64DecodeLookup[150] = base64Invalid;
		base64DecodeLookup[151] = base64Invalid;
		base64DecodeLookup[152] = base64Invalid;
		base64DecodeLookup[153] = base64Invalid;
		base64DecodeLookup[154] = base64Invalid;
		base64DecodeLookup[155] = base64Invalid;
		base64DecodeLookup[156] = base64Invalid;
		base64DecodeLookup[157] = base64Invalid;
		base64DecodeLookup[158] = base64Invalid;
		base64DecodeLookup[159] = base64Invalid;
		base64DecodeLookup[160] = base64Invalid;
		base64DecodeLookup[161] = base64Invalid;
		base64DecodeLookup[162] = base64Invalid;
		base64DecodeLookup[163] = base64Invalid;
		base64DecodeLookup[164] = base64Invalid;
		base64DecodeLookup[165] = base64Invalid;
		base64DecodeLookup[166] = base64Invalid;
		base64DecodeLookup[167] = base64Invalid;
		base64DecodeLookup[168] = base64Invalid;
		base64DecodeLookup[169] = base64Invalid;
		base64DecodeLookup[170] = base64Invalid;
		base64DecodeLookup[171] = base64Invalid;
		base64DecodeLookup[172] = base64Invalid;
		base64DecodeLookup[173] = base64Invalid;
		base64DecodeLookup[174] = base64Invalid;
		base64DecodeLookup[175] = base64Invalid;
		base64DecodeLookup[176] = base64Invalid;
		base64DecodeLookup[177] = base64Invalid;
		base64DecodeLookup[178] = base64Invalid;
		base64DecodeLookup[179] = base64Invalid;
		base64DecodeLookup[180] = base64Invalid;
		base64DecodeLookup[181] = base64Invalid;
		base64DecodeLookup[182] = base64Invalid;
		base64DecodeLookup[183] = base64Invalid;
		base64DecodeLookup[184] = base64Invalid;
		base64DecodeLookup[185] = base64Invalid;
		base64DecodeLookup[186] = base64Invalid;
		base64DecodeLookup[187] = base64Invalid;
		base64DecodeLookup[188] = base64Invalid;
		base64DecodeLookup[189] = base64Invalid;
		base64DecodeLookup[190] = base64Invalid;
		base64DecodeLookup[191] = base64Invalid;
		base64DecodeLookup[192] = base64Invalid;
		base64DecodeLookup[193] = base64Invalid;
		base64DecodeLookup[194] = base64Invalid;
		base64DecodeLookup[195] = base64Invalid;
		base64DecodeLookup[196] = base64Invalid;
		base64DecodeLookup[197] = base64Invalid;
		base64DecodeLookup[198] = base64Invalid;
		base64DecodeLookup[199] = base64Invalid;
		base64DecodeLookup[200] = base64Invalid;
		base64DecodeLookup[201] = base64Invalid;
		base64DecodeLookup[202] = base64Invalid;
		base64DecodeLookup[203] = base64Invalid;
		base64DecodeLookup[204] = base64Invalid;
		base64DecodeLookup[205] = base64Invalid;
		base64DecodeLookup[206] = base64Invalid;
		base64DecodeLookup[207] = base64Invalid;
		base64DecodeLookup[208] = base64Invalid;
		base64DecodeLookup[209] = base64Invalid;
		base64DecodeLookup[210] = base64Invalid;
		base64DecodeLookup[211] = base64Invalid;
		base64DecodeLookup[212] = base64Invalid;
		base64DecodeLookup[213] = base64Invalid;
		base64DecodeLookup[214] = base64Invalid;
		base64DecodeLookup[215] = base64Invalid;
		base64DecodeLookup[216] = base64Invalid;
		base64DecodeLookup[217] = base64Invalid;
		base64DecodeLookup[218] = base64Invalid;
		base64DecodeLookup[219] = base64Invalid;
		base64DecodeLookup[220] = base64Invalid;
		base64DecodeLookup[221] = base64Invalid;
		base64DecodeLookup[222] = base64Invalid;
		base64DecodeLookup[223] = base64Invalid;
		base64DecodeLookup[224] = base64Invalid;
		base64DecodeLookup[225] = base64Invalid;
		base64DecodeLookup[226] = base64Invalid;
		base64DecodeLookup[227] = base64Invalid;
		base64DecodeLookup[228] = base64Invalid;
		base64DecodeLookup[229] = base64Invalid;
		base64DecodeLookup[230] = base64Invalid;
		base64DecodeLookup[231] = base64Invalid;
		base64DecodeLookup[232] = base64Invalid;
		base64DecodeLookup[233] = base64Invalid;
		base64DecodeLookup[234] = base64Invalid;
		base64DecodeLookup[235] = base64Invalid;
		base64DecodeLookup[236] = base64Invalid;
		base64DecodeLookup[237] = base64Invalid;
		base64DecodeLookup[238] = base64Invalid;
		base64DecodeLookup[239] = base64Invalid;
		base64DecodeLookup[240] = base64Invalid;
		base64DecodeLookup[241] = base64Invalid;
		base64DecodeLookup[242] = base64Invalid;
		base64DecodeLookup[243] = base64Invalid;
		base64DecodeLookup[244] = base64Invalid;
		base64DecodeLookup[245] = base64Invalid;
		base64DecodeLookup[246] = base64Invalid;
		base64DecodeLookup[247] = base64Invalid;
		base64DecodeLookup[248] = base64Invalid;
		base64DecodeLookup[249] = base64Invalid;
		base64DecodeLookup[250] = base64Invalid;
		base64DecodeLookup[251] = base64Invalid;
		base64DecodeLookup[252] = base64Invalid;
		base64DecodeLookup[253] = base64Invalid;
		base64DecodeLookup[254] = base64Invalid;
		base64DecodeLookup[255] = base64Invalid;
	}

	/**
	 * Decodes Base64 chars into byte values stored one per char and returns how many were written;
	 * chars outside the alphabet are skipped, so padding and line breaks need no special handling.
	 */
	public static int NewBase64Decode(char[] inputBuffer, char[] outputBuffer) {
		int inputBufferSize = inputBuffer.length;

		// Rounds the input up to whole 4-char groups, so 10 input chars reserve 3 groups, 9 output
		// chars.
		int outputBufferSize = ((inputBufferSize + BASE64_UNIT_SIZE - 1) / BASE64_UNIT_SIZE)
				* BINARY_UNIT_SIZE;
		// fill the caller's buffer when it is large enough
		if (outputBuffer == null || outputBuffer.length < outputBufferSize) {
			// A replacement array exists only inside this method; the caller receives the count
			// but not the decoded data, so callers pass an array of at least this size.
			outputBuffer = new char[outputBufferSize];
		}

		int transferred = 0;
		int sourceNext = 0;

		while (sourceNext < inputBufferSize) {
			int bytesRead = 0;

			// A new zero-filled group each round means slots left unfilled by a short final group
			// decode as zero bits.
			char[] sourceBytes = new char[4];
			while (sourceNext < inputBufferSize && bytesRead < 4) {
				// Reads until four valid chars are collected or input ends, skipping invalid
				// chars, so a group can span more than four input chars.
				char empty3BitValue = base64DecodeLookup[inputBuffer[sourceNext++]];
				if (empty3BitValue != base64Invalid) {
					sourceBytes[bytesRead++] = empty3BitValue;
				}
			}

			// keep only the low 8 bits of each decoded byte
			outputBuffer[transferred + 0] = (char) (((sourceBytes[0] << 2) | (sourceBytes[1] >> 4)) & 0xff);
			outputBuffer[transferred + 1] = (char) (((sourceBytes[1] << 4) | (sourceBytes[2] >> 2)) & 0xff);
			outputBuffer[transferred + 2] = (char) (((sourceBytes[2] << 6) | sourceBytes[3]) & 0xff);
			// A group of n valid chars carries n-1 whole bytes: 4 chars give 3, 3 give 2 and 2
			// give 1; the surplus chars written above are overwritten by the next group or fall
			// past the returned count.
			transferred += bytesRead > 0 ? bytesRead - 1 : 0;
		}
		return transferred;
	}

	/**
	 * Encodes the low 8 bits of each input char as Base64, padding with '=' and, when
	 * useMIMEFormat is set, breaking lines with CRLF; returns the encoded length, not counting the
	 * trailing '\0'.
	 */
	public static int NewBase64Encode(char[] inputBuffer, boolean useMIMEFormat,
			char[] outputBuffer) {
		int inputBufferSize = inputBuffer.length;

		// Rounds up to whole 3-byte groups, so 5 input chars give 2 groups, 8 output chars.
		int outputBufferSize = (inputBufferSize / BINARY_UNIT_SIZE
				+ ((inputBufferSize % BINARY_UNIT_SIZE != 0) ? 1 : 0))
				* BASE64_UNIT_SIZE;

		if (useMIMEFormat) {
			// Reserves a CRLF pair for every 64 output chars, one full line.
			outputBufferSize += (outputBufferSize / 64) * 2;
		}
		// One extra slot for the '\0' written at the end.
		outputBufferSize += 1;
		// fill the caller's buffer when it is large enough
		if (outputBuffer == null || outputBuffer.length < outputBufferSize) {
			outputBuffer = new char[outputBufferSize];
		}

		int sourceIndex = 0;
		int outIndex = 0;
		// 48 input bytes encode to exactly 64 chars, matching the line length assumed in the size
		// calculation.
		int outputLineLen = 48;

		// Without MIME the whole input is one line, so the loop below runs a single pass.
		int totalLineLen = useMIMEFormat ? outputLineLen : inputBufferSize;
		for (int i = totalLineLen; true; i += totalLineLen) {
			// Clamps the last line to the input end; with empty input i becomes 0 and only '\0' is
			// written.
			if (i > inputBufferSize)
				i = inputBufferSize;

			// Encodes only complete 3-byte groups that fit before the line boundary; each group
			// takes 6 bits at a time, top bits first.
			for (; sourceIndex + BINARY_UNIT_SIZE - 1 < i; sourceIndex += BINARY_UNIT_SIZE) {
				outputBuffer[outIndex++] = base64EncodeLookup[(inputBuffer[sourceIndex + 0] & 0xfc) >> 2];
				outputBuffer[outIndex++] = base64EncodeLookup[(inputBuffer[sourceIndex + 0] & 0x03) << 4
						| (inputBuffer[sourceIndex + 1] & 0xf0) >> 4];
				outputBuffer[outIndex++] = base64EncodeLookup[(inputBuffer[sourceIndex + 1] & 0x0f) << 2
						| (inputBuffer[sourceIndex + 2] & 0xc0) >> 6];
				outputBuffer[outIndex++] = base64EncodeLookup[(inputBuffer[sourceIndex + 2] & 0x3f) >> 0];
			}

			if (i == inputBufferSize) {
				if (sourceIndex + 1 < inputBufferSize) {
					outputBuffer[outIndex++] = base64EncodeLookup[(inputBuffer[sourceIndex + 0] & 0xfc) >> 2];
					outputBuffer[outIndex++] = base64EncodeLookup[(inputBuffer[sourceIndex + 0] & 0x03) << 4
							| (inputBuffer[sourceIndex + 1] & 0xf0) >> 4];
					outputBuffer[outIndex++] = base64EncodeLookup[(inputBuffer[sourceIndex + 1] & 0x0f) << 2];
					outputBuffer[outIndex++] = '=';
				} else if (sourceIndex < inputBufferSize) {
					outputBuffer[outIndex++] = base64EncodeLookup[(inputBuffer[sourceIndex + 0] & 0xfc) >> 2];
					outputBuffer[outIndex++] = base64EncodeLookup[(inputBuffer[sourceIndex + 0] & 0x03) << 4];
					outputBuffer[outIndex++] = '=';
					outputBuffer[outIndex++] = '=';
				}
				// The terminator is written but not counted in the returned length.
				outputBuffer[outIndex] = '\0';

				return outIndex;
			} else {
				// Reached only when more input follows, so no CRLF trails the final line; exactly
				// 48 MIME bytes produce no break.
				outputBuffer[outIndex++] = '\r';
				outputBuffer[outIndex++] = '\n';
			}
		}
	}
	
	public static String base64Encode( String data )
	{
		// Each char is treated as one byte, and only its low 8 bits are encoded.
		char[] bytes = data.toCharArray();
		int resultSize = ( bytes.length / BINARY_UNIT_SIZE
				+ ( ( bytes.length % BINARY_UNIT_SIZE != 0 ) ? 1 : 0 ) ) * BASE64_UNIT_SIZE;
		// Uses the same MIME sizing as NewBase64Encode so the call writes into this array.
		char[] result = new char[ resultSize + ( resultSize / 64 ) * 2 + 1 ];
		
		int len = StringUtil.NewBase64Encode( bytes, true, result );
		// Cuts at the returned length so the trailing '\0' is not included.
		return new String( result, 0, len );
	}
	
	public static String base64Decode( String data )
	{
		char[] bytes = data.toCharArray();
		// Same size as NewBase64Decode computes, so decoded values land in this array.
		char[] result = new char[ ( ( bytes.length + BASE64_UNIT_SIZE - 1 ) / BASE64_UNIT_SIZE ) * BINARY_UNIT_SIZE ];
		
		int len = StringUtil.NewBase64Decode( bytes, result );
		// Each decoded byte value becomes one char of the returned string.
		return new String( result, 0, len );
	}
}
