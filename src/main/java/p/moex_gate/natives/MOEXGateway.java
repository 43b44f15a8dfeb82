/*
 * Wraps native calls in Java methods that allocate the output buffers and references each native
 * call needs. Message buffers of 256 bytes are passed and then dropped, so callers see only the
 * return code. Calls that return a data block wrap the filled pointer in OpenTableResult, which
 * copies the block into a Java array. A connect call returns the connection index that every later
 * call takes as its first argument.
 */
package p.moex_gate.natives;

import com.sun.jna.Native;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

/** The exchange's native library mtesrl, through JNA direct mapping. */
public class MOEXGateway {
	/**
	 * The single shared instance; the class keeps no per-instance state.
	 */
	private static final MOEXGateway INSTANCE = new MOEXGateway();

	static {
		// Runs when the class is first used, so the library is bound before any native method can
		// be called.
		Native.register("mtesrl");
	}

	public static MOEXGateway getInstance() {
		return INSTANCE;
	}

	private static native int MTEConnect(String params, byte[] errMsg);

	public int establichConnectionWithMoex(String params) {
		// A negative result is an error code; ConnectionClientAPI treats -2 as wrong credentials.
		return MTEConnect(params, new byte[256]);
	}

	private static native int MTESelectBoards(int idx, String boards, byte[] resultMsg);

	public int MTESelectBoards(int idx, String boards) {
		return MTESelectBoards(idx, boards, new byte[256]);
	}

	private static native int MTEGetServInfo(int idx, PointerByReference info, IntByReference len);

	public int MTEGetServInfo(int idx) {
		// The returned info pointer and length are discarded, so only the status code reaches the
		// caller.
		return MTEGetServInfo(idx, new PointerByReference(), new IntByReference());
	}

	public native String MTEGetVersion();

	public native int MTEConnectionStatus(int idx);

	private static native int MTEStructureEx(int idx, int version, PointerByReference msg);

	public byte[] MTEStructureEx(int idx, int version) {
		PointerByReference msg = new PointerByReference();
		// Pairs the native return code with the filled pointer and returns only the copied block.
		return new OpenTableResult(MTEStructureEx(idx, version, msg), msg).getData();
	}

	private static native int MTEExecTrans(int idx, String name, String params, byte[] resultMsg);

	public int MTEExecTrans(int idx, String name, String params) {
		return MTEExecTrans(idx, name, params, new byte[256]);
	}

	public native String MTEErrorMsgEx(int code, String language);

	private static native int MTEOpenTable(int idx, String name, String params, int complete, PointerByReference msg);

	public OpenTableResult MTEOpenTable(int idx, String name, String params, int complete) {
		PointerByReference msg = new PointerByReference();
		// The returned code is both the success flag and, when non-negative, the table handle that
		// MTEAddTable later takes.
		return new OpenTableResult(MTEOpenTable(idx, name, params, complete, msg), msg);
	}

	public native int MTEAddTable(int idx, int handle, int ref);

	private static native int MTERefresh(int idx, PointerByReference msg);

	public OpenTableResult MTERefresh(int idx) {
		PointerByReference msg = new PointerByReference();
		// A refresh returns data for the tables previously added with MTEAddTable on this
		// connection.
		return new OpenTableResult(MTERefresh(idx, msg), msg);
	}
}
