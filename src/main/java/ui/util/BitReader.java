/*
 * Reads bit fields from a byte stream, least significant bit first. A field that runs past the
 * current byte takes its low bits from it and the rest from the next byte by recursion. Setting
 * needByte forces a fresh byte on the next call.
 */
package ui.util;

import java.io.DataInputStream;
import java.io.IOException;

public final class BitReader {

	DataInputStream input;
	int current = 0;
	int bitPos = 0;
	public boolean needByte = true;

	public BitReader(DataInputStream input) {
		this.input = input;
	}

	public final int readBits(int amount, boolean sign) {
		int result = 0;

		if ((bitPos == 8) || needByte) {
			bitPos = 0;
			try {
				current = input.read();
			} catch (IOException e) {
				throw new RuntimeException(e.toString());
			}
			needByte = false;
		}

		int remain = 0;
		int remCount = 0;
		int avail = (8 - bitPos);
		if (avail >= amount) {
			// Read from this dibble
			int mask = 0;
			for (int i = 0; i < amount; i++) {
				mask |= (1 << i);
			}
			int part = (current >> bitPos) & mask;
			result |= part;
			bitPos += amount;
		} else {
			// we need two dibbles
			int mask = 0;
			for (int i = 0; i < avail; i++) {
				mask |= (1 << i);
			}
			int part = ((current >> bitPos) & mask);
			remain = amount - avail;
			remCount = avail;
			result |= part;

			bitPos += avail;
		}

		if (remain > 0) {
			int part = readBits(remain, false);

			// Example: bitPos 6 and amount 5 take bits 6 and 7 as the low 2 bits, then 3 bits of
			// the next byte shifted left by 2.
			result |= part << remCount;
		}

		
		// if negatives are allowed to be received
		if (((result & (1 << (amount - 1))) > 0) && sign) {

			int negMask = 0;
			for (int i = 0; i < 32 - amount; i++) {
				negMask |= (1 << i);
			}
			// Sign extension: a 4-bit result of 1010 has its top bit set, so bits 4..31 are
			// filled, giving -6.
			result |= (negMask << amount);
		}
		return result;
	}


}
