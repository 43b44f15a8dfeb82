/*
 * Logs in to the exchange on a daemon thread, then polls a sink for text commands and returns one
 * text answer per command. Connection parameters are collected as upper-case keys and joined into
 * a "KEY=value\r\n" string for the native connect call. After connecting, the worker reads the
 * table structure once, then loops while the connection status is 0. In each pass it opens or
 * refreshes tables and turns each fixed-width row into tab-separated fields. Status callbacks
 * report each step of the connection.
 */
package prime_tass.connect.client_api;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringJoiner;

import mice.metadata.Column;
import mice.metadata.Structure;
import mice.metadata.Table;
import p.moex_gate.natives.MOEXGateway;
import p.moex_gate.natives.OpenTableResult;
import prime_tass.connect.client_api.interf.INetworkStatusInterface;
import prime_tass.connect.client_api.interf.ISimpleNetworkInterface;

/** Connects to the exchange and serves the table commands of a sink. */
public class ConnectionClientAPI {
	public enum TYPE {
		MOEX
	}

	/**
	 * Code returned by the connect call when the login is rejected.
	 */
	static final int WRONG_USER = -2;

	/**
	 * An opened table under a sink-chosen alias: its native handle, its structure entry, and the
	 * requested field names in answer order.
	 */
	private record Subscription(int handle, Table table, String[] fields) {
	}

	private final INetworkStatusInterface status;
	/**
	 * Insertion order decides the order of lines in the connect string, so defaults come before
	 * the credentials added later.
	 */
	private final Map<String, String> parameters = new LinkedHashMap<>();
	/**
	 * Used only by the worker thread, so it is not synchronized.
	 */
	private final Map<String, Subscription> subscriptions = new HashMap<>();
	private final MOEXGateway gateway = MOEXGateway.getInstance();
	/**
	 * Volatile because assignSink runs on the caller's thread while the worker reads it.
	 */
	private volatile ISimpleNetworkInterface sink;
	private boolean verbose;

	public ConnectionClientAPI(INetworkStatusInterface status) {
		this.status = status;
	}

	public void assignNewDefaultMOEXConnectionParameters(Map<String, String> defaults) {
		// Keys are upper-cased because run looks them up by upper-case names; "Requested_Boards"
		// becomes REQUESTED_BOARDS.
		defaults.forEach((key, value) -> parameters.put(key.toUpperCase(), value));
	}

	public void assignNewConnectCredentials(String user, String password, String host, TYPE type, int port,
			int connectTimeout, int readTimeout, int periodMs) {
		parameters.put("USERID", user);
		parameters.put("PASSWORD", password);
		// With host "localhost" and port 1, HOST becomes "localhost:1".
		parameters.put("HOST", host + ":" + port);
		StringBuilder connect = new StringBuilder();
		parameters.forEach((key, value) -> connect.append(key).append('=').append(value).append("\r\n"));
		// The string is built before the thread starts, so later parameter changes do not affect
		// this connection.
		Thread worker = new Thread(() -> run(connect.toString(), periodMs));
		worker.setDaemon(true);
		worker.start();
	}

	public void assignSink(ISimpleNetworkInterface sink) {
		this.sink = sink;
	}

	public void turnVerbose(boolean verbose) {
		this.verbose = verbose;
	}

	private void run(String connect, int periodMs) {
		int idx = gateway.establichConnectionWithMoex(connect);
		if (idx == WRONG_USER) {
			status.wrongCredentials();
			return;
		}
		if (idx < 0) {
			status.serverRefusedConnection(gateway.MTEErrorMsgEx(idx, parameters.get("LANGUAGE")));
			return;
		}
		// The native connect call has no separate credential step, so both callbacks fire together
		// once it succeeds.
		status.connectionEstablished();
		status.serverAcceptedCredentials();
		gateway.MTESelectBoards(idx, parameters.get("REQUESTED_BOARDS"));
		try {
			// Table lookups in execute depend on this structure, so it is loaded before the first
			// command is served.
			Structure.getStructure().readMetaData(new ByteArrayInputStream(gateway.MTEStructureEx(idx, 3)));
			while (gateway.MTEConnectionStatus(idx) == 0) {
				// The volatile field is read once, so a sink swapped mid-pass still gets its own
				// answers.
				ISimpleNetworkInterface s = sink;
				if (s != null) {
					byte[][] commands = s.getCommands();
					byte[][] answers = new byte[commands.length][];
					for (int i = 0; i < commands.length; i++) {
						String command = new String(commands[i]), answer = execute(idx, command);
						if (verbose) {
							System.out.println(command.trim() + "\n" + answer);
						}
						answers[i] = answer.getBytes();
					}
					s.reciveAnswers(answers);
					status.networkActivity();
				}
				// Any exception, including an interrupt during this sleep, ends the loop, and
				// disconnectedFromServer is still called.
				Thread.sleep(periodMs);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		status.disconnectedFromServer();
	}

	/** Runs "Open\tALIAS\tTABLE\tFIELDS\tPARAMS\r" or "G\tALIAS\r". */
	private String execute(int idx, String command) throws Exception {
		// The limit of -1 keeps trailing empties, so "G\tA\r" splits into ["G", "A", ""] and an
		// Open line into six parts.
		String[] p = command.split("[\t\r]", -1);
		Subscription s = subscriptions.get(p[1]);
		OpenTableResult r;
		if (p[0].equals("Open")) {
			r = gateway.MTEOpenTable(idx, p[2], p[4], 1);
			// The table is null when the structure has no such name, and the entry is stored even
			// when the open fails.
			s = new Subscription(r.getTableDescriptor(), Structure.getStructure().getTable(p[2]), p[3].split(","));
			subscriptions.put(p[1], s);
		} else {
			// An unknown alias passes handle -1, so the gateway's error message becomes the
			// answer.
			int code = gateway.MTEAddTable(idx, s == null ? -1 : s.handle(), 0);
			if (code < 0) {
				return gateway.MTEErrorMsgEx(code, parameters.get("LANGUAGE"));
			}
			r = gateway.MTERefresh(idx);
		}
		if (!r.isOpenSuccessful()) {
			return r.getErrorString();
		}
		StringBuilder rows = new StringBuilder();
		var data = new ByteArrayInputStream(r.getData());
		// The block holds a table count; for each table it holds 4 skipped bytes, a row count, and
		// length-prefixed rows.
		for (int t = Structure.readInt(data); t-- > 0;) {
			data.skip(4);
			for (int n = Structure.readInt(data); n-- > 0;) {
				byte[] row = data.readNBytes(Structure.readInt(data));
				StringJoiner values = new StringJoiner("\t", "", "\r");
				// Each field's offset is the sum of the widths of the output columns before it:
				// with BUYSELL of width 1 and PRICE of width 9, PRICE is read from bytes 1 to 9. A
				// name matching no column adds nothing.
				for (String field : s.fields()) {
					int at = 0;
					for (Column c : s.table().getOutputFields()) {
						if (c.getName().equals(field)) {
							values.add(shield(new String(row, at, c.getSize()).trim()));
						}
						at += c.getSize();
					}
				}
				rows.append(values);
			}
		}
		return rows.toString();
	}

	/** Escapes as the sink's unShieldData undoes. */
	private static String shield(String value) {
		// The backslash is escaped first, so the backslashes added by the later replacements are
		// not doubled.
		return value.replace("\\", "\\\\").replace("\r", "\\r").replace("\n", "\\n").replace("\t", "\\t");
	}
}
