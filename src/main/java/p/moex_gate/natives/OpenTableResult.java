/*
 * Holds a native call's return code together with a copy of the block it returned, whose first 4
 * bytes, in native byte order, give the length of the bytes that follow.
 */
package p.moex_gate.natives;

import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

public class OpenTableResult {
	private final int code;
	private final byte[] data;

	OpenTableResult(int code, PointerByReference msg) {
		Pointer p = msg.getValue();
		this.code = code;
		// For a block starting with length 5, bytes 4 through 8 are copied.
		this.data = p.getByteArray(4, p.getInt(0));
	}

	public boolean isOpenSuccessful() {
		return code >= 0;
	}

	public int getTableDescriptor() {
		return code;
	}

	public byte[] getData() {
		return data;
	}

	public String getErrorString() {
		// Decodes the block with the platform default charset.
		return new String(data);
	}
}
