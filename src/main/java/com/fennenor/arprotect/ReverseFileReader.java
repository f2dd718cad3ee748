package com.fennenor.arprotect;

import java.io.RandomAccessFile;

/**
 * Reads a text file line by line from the end toward the start. It works on single bytes, so each
 * byte becomes one char and multi-byte characters are split.
 */
public class ReverseFileReader {
		
		private long position;
		private RandomAccessFile randomfile;
		
		/**
		 * readLine returns null only at end of file, so the loop leaves position on the file's
		 * last byte, or at -1 for an empty file. The first readLine then starts there.
		 */
		public ReverseFileReader(String file) throws Exception {
		randomfile = new RandomAccessFile(file, "r");
		this.position = randomfile.length();
		randomfile.seek(position);
		String finalLine = randomfile.readLine();
		// For blank lines, keep wending back
		while( finalLine == null ) {
		this.position--;
		if(position < 0) break;
		randomfile.seek(position);
		finalLine = randomfile.readLine();
		randomfile.seek(position);
		}
		}
		
		/**
		 * Returns null, and closes the file, once position is below zero. If the file ends with
		 * "\n", the first call hits that newline straight away and returns "".
		 */
		public String readLine() throws Exception {
		int thisCode; char thisChar;
		String finalLine = "";
		if(position < 0) {
		randomfile.close();
		return null;
		} else {
		while (position >= 0) {
		randomfile.seek(position);
		thisCode = randomfile.readByte();
		thisChar = (char)thisCode;
		if(thisCode == 10 || thisCode == 13) {
		// Peek the previous byte to skip two-byte line endings
		int nextCode = -1;
		if(position > 0) {
		randomfile.seek(position - 1);
		nextCode = randomfile.readByte();
		}
		// A CRLF or LFCR pair costs one extra step, so the pair is skipped as a single line
		// ending.
		if(thisCode == 10 && nextCode == 13) {
		position--;
		} else if(thisCode == 13 && nextCode == 10) {
		position--;
		}
		position--;
		break;
		} else {
		finalLine = thisChar + finalLine;
		}
		position--;
		}
		return finalLine;
		}
		}
		
}
