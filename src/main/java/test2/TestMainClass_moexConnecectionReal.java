/*
 * Talks to the exchange through ConnectionClientAPI. An anonymous status listener prints
 * connection events, and a map of default parameters and a set of credentials are assigned before
 * a sink is attached. On its first getCommands call the sink returns two tab-separated Open
 * commands for ORDERBOOK, each with an identifier, a field list and a key string; every later call
 * returns G commands with the same identifiers, and commandStage enforces that order. Answers are
 * printed truncated to 100 bytes, and unShieldData turns backslash escapes back into control
 * bytes. main waits one second, assigns the sink, then sleeps four seconds before returning.
 */
package test2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;

import prime_tass.connect.client_api.ConnectionClientAPI;
import prime_tass.connect.client_api.interf.INetworkStatusInterface;
import prime_tass.connect.client_api.interf.ISimpleNetworkInterface;

public class TestMainClass_moexConnecectionReal
{
	public static void main(String [] args)throws Exception
	{
		INetworkStatusInterface status=new INetworkStatusInterface() 
		{
			public void connectionEstablished() {
				System.out.println("Connection Established");	
			}
			public void networkActivity() {
				
			}

			@Override
			public void serverRefusedConnection(String reason)
			{
				System.out.println("server Refused Connection "+reason);	
			}

			@Override
			public void wrongCredentials()
			{
				System.out.println("Wrong credentials");
			}
			@Override
			public void disconnectedFromServer()
			{
				System.out.println("Disconnected From Server");
				
			}
			@Override
			public void serverAcceptedCredentials()
			{
				System.out.println("serverAcceptedCredentials");
				
			}
		};

	// Connection events reach the listener above through this constructor argument.
	ConnectionClientAPI cc=new ConnectionClientAPI(status);
	HashMap<String,String> moexDefaults =new HashMap<String,String>();
	moexDefaults.put("HOST", "203.0.113.10:15004");
	moexDefaults.put("PacketSize", "60000");
	moexDefaults.put("Interface", "IFC_INFO23");
	moexDefaults.put("Server", "INET_GATEWAY");
	moexDefaults.put("Service", "gateway");
	moexDefaults.put("UserID", "USER0000001");
	moexDefaults.put("Password", "<PASSWORD>");
	moexDefaults.put("Language", "English");
	moexDefaults.put("Requested_Boards", "TQTF,TQBR,TQDE,TQIF,TQOB,TQEU,TQTC,EQOB,EQDB,EQEU,EQEO,EQTC,TQBD,TQTD,EQGO,EQYO");
	moexDefaults.put("Load_Tables", "");
	
	cc.assignNewDefaultMOEXConnectionParameters(moexDefaults);
	// The port here matches the one in the HOST default.
	cc
		.assignNewConnectCredentials("USER0000001","<PASSWORD>", "203.0.113.10", ConnectionClientAPI.TYPE.MOEX, 15004, 30000, 30000, 100);
	cc.turnVerbose(false);

	ISimpleNetworkInterface handler=new ISimpleNetworkInterface()
	{
		// 0 until the first batch is built and 1 afterwards; it is never reset.
		protected int commandStage=0;
		@Override
		public byte[][] getCommands()
		{
			// Always two commands, and reciveAnswers reads exactly datas[0] and datas[1].
			byte[][] ret=new byte[2][];
			if (commandStage==0)
			{
				ret[0]=("Open\tTTTT_02\tORDERBOOK\tSECBOARD,SECCODE,BUYSELL,PRICE,ACTIVATIONTIME\tEQOBRU000A0JUL18\r").getBytes();
				// The key string keeps its trailing spaces as written.
				ret[1]=("Open\tXXXX_03\tORDERBOOK\tSECBOARD,SECCODE,BUYSELL,PRICE,ACTIVATIONTIME\tTQBRSBER        \r").getBytes();
				commandStage++;
			}
			else
			{
				ret[0] = ("G\tTTTT_02\r").getBytes();
				ret[1] = ("G\tXXXX_03\r").getBytes();
				
			}
			return ret;
		}
		@Override
		public void reciveAnswers(byte[][] datas)
		{
			// A 250-byte answer prints only its first 100 bytes, decoded with the platform default
			// charset.
			System.out.println("recived answer 1="+new String(datas[0],0,datas[0].length>100?100:datas[0].length));	
			System.out.println("recived answer 2="+new String(datas[1],0,datas[1].length>100?100:datas[1].length));	
			try
			{
				// Pauses one second per batch of answers; an interruption is swallowed.
				Thread.sleep(1000);
			}
			catch(InterruptedException ex){};
		}
		@Override
		public byte[] unShieldData(byte[] bm)
		{
			return unShieldData(bm,0);
		}
		// Decodes backslash escape sequences after skipping the given number of bytes
		@Override
		public byte[] unShieldData(byte[] bm,int iSkipBytes) 
		{
			try
			{
			ByteArrayOutputStream baos=new ByteArrayOutputStream();
			ByteArrayInputStream bais=new ByteArrayInputStream(bm);
			boolean slash=false;
			// The first read happens before the skip loop, and each loop pass reads once more.
			// With iSkipBytes=2, bytes 0 and 1 are dropped and decoding starts at byte 2.
			int sumb=bais.read();
			while(iSkipBytes--!=0){
				sumb=bais.read();
			}
			while(sumb!=-1){
			switch(sumb){
			// Bytes \ then n become one newline byte. The three bytes \ \ n give a backslash
			// followed by a plain 'n'.
			case '\\': if(slash){slash=false;baos.write('\\');}else slash=true; break;
			case 'n': if(slash){slash=false;baos.write('\n');}else baos.write('n'); break;
			case 'r': if(slash){slash=false;baos.write('\r');}else baos.write('r');  break;
			case 't': if(slash){slash=false;baos.write('\t');}else baos.write('t');  break;
			// Other bytes are copied as they are without clearing slash. So \ x n yields 'x' then
			// a newline.
			default: baos.write(sumb); break;
			}
			sumb=bais.read();
			}
			baos.close();
			bais.close();
			// If any exception is thrown, the catch returns null rather than a partial array.
			return baos.toByteArray();
			}
			catch(Exception r){return null;}
		}
	};
	Thread.sleep(1000);
	cc.assignSink(handler);


	Thread.sleep(4000);

}
	}
