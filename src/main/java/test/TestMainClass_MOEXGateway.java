/*
 * Runs one session against the native gateway singleton. It connects with a CRLF-separated
 * KEY=VALUE config, selects boards, queries server info, version and status, then parses the
 * structure bytes into Structure metadata and prints table and enum details. It then executes one
 * transaction and prints error text, and opens TESYSTIME. If the open succeeds, three rounds each
 * add the table, refresh and parse the refreshed bytes, with a pause between rounds. The index
 * returned by the connect call is passed to each later call that takes one, so connecting must
 * come first.
 */
package test;

import java.io.ByteArrayInputStream;

import mice.metadata.Column;
import mice.metadata.EnumType;
import mice.metadata.Structure;
import mice.metadata.Table;

import p.moex_gate.natives.MOEXGateway;
import p.moex_gate.natives.OpenTableResult;

public class TestMainClass_MOEXGateway {
	public static void main(String[] args) throws Exception {
		String config = "BOARDS=CETS\r\nHOST=203.0.113.10:15004\r\nINTERFACE=IFC_INFO18\r\nPASSWORD=<PASSWORD>\r\nSERVER=CUR_GATEWAY\r\nUSERID=USER0000001\r\n";
		String config2 = "HOST=203.0.113.10:15005\r\nSERVER=INET_GATEWAY\r\nUSERID=USER0000001\r\nPASSWORD=\r\nINTERFACE=IFCBroker_20\r\n";
		MOEXGateway mg = MOEXGateway.getInstance();
		// The returned index names this connection for the session calls that follow.
		int idx = mg.establichConnectionWithMoex(config2);
		System.out.println("Connection establish idx: " + idx);
		int iresult = mg.MTESelectBoards(idx, "TQTF,TQBR,TQDE,TQIF,TQOB,TQEU,TQTC,EQOB,EQDB,EQEU,EQEO,EQTC");
		System.out.println("MTESelectBoards result: " + iresult);
		iresult = mg.MTEGetServInfo(idx);
		System.out.println("MTEGetVersion result: " + mg.MTEGetVersion());
		System.out.println("MTEConnectionStatus result: " + mg.MTEConnectionStatus(idx));
		byte[] structure = mg.MTEStructureEx(idx, 3);
		Structure structworker = Structure.getStructure();
		// getStaticTables and getUpdateableTables below are called on the class, not on this
		// instance.
		structworker.readMetaData(new ByteArrayInputStream(structure));
		System.out.println("structure getName(): " + structworker.getName() + "\r\n getStaticTables():"
				+ Structure.getStaticTables() + "\r\n getUpdateableTables():" + Structure.getUpdateableTables()
				+ "\r\n getTables length :" + structworker.getTables().length + "\r\n getTypes length :"
				+ structworker.getTypes().length);
		EnumType[] etypes = structworker.getTypes();
		// Indexing element 0 requires at least one enum type; an empty array throws
		// ArrayIndexOutOfBoundsException.
		System.out.println("EnumType: " + etypes[0].getName() + " " + etypes[0].getDescription());
		Table sysTime = structworker.getTable("TESYSTIME");
		String flds = "";
		for (Column c : sysTime.getOutputFields()) {
			flds += c.getName() + ",";
			System.out.println(c.getName());
		}

		int trans_ret = mg.MTEExecTrans(idx, "ORDER", "B0CURRUSD000000TOD0002615000000000014");
		System.out.println("MTEErrorMsgEx : " + mg.MTEErrorMsgEx(trans_ret, "Russian"));
		// Code 0 is looked up as well, so its message can be compared with the transaction
		// result's.
		System.out.println("MTEErrorMsgEx : " + mg.MTEErrorMsgEx(0, "Russian"));
		OpenTableResult openTable = mg.MTEOpenTable(idx, "TESYSTIME", "", 1);
		if (openTable.isOpenSuccessful()) {
			// openTable is reassigned from MTERefresh, so rounds after the first pass the
			// descriptor from the previous refresh result to MTEAddTable.
			for (int i = 0; i < 3; i++) {
				int errcode = mg.MTEAddTable(idx, openTable.getTableDescriptor(), 0);
				System.out.println("MTEAddTable : errorcode =" + errcode);
				openTable = mg.MTERefresh(idx);
				System.out.println("MTEOpenTable : successful. tableID= " + openTable.getTableDescriptor());
				Table t = new Table();
				t.readMetaData(new ByteArrayInputStream(openTable.getData()));
				// Three rounds at 3000 ms each keep the loop running about nine seconds.
				Thread.sleep(3000);
			}
		} else {
			// On failure the descriptor field is passed to MTEErrorMsgEx as the error code.
			System.out.println("MTEOpenTable : failed. with error = "
					+ mg.MTEErrorMsgEx(openTable.getTableDescriptor(), "Russian") + " mes = "
					+ openTable.getErrorString());
		}
		Thread.sleep(9999);
	}
}
