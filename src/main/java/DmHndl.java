/*
 * Runs the client end of a TCP link to a controlling server. The constructor connects and starts
 * the timer tasks, run reads length-prefixed frames and acts on the opcode in each, and send
 * writes replies in the same layout. A frame holds a two-byte big-endian total length, three zero
 * bytes, the opcode at offset 5, a two-byte payload length at offsets 6-7 and the payload from
 * offset 8. xmlList, guarded by lock, is shared with DownloadTimerTask, and pages chosen by
 * DisplayPage2 reach the browser through dispTimerTask. When run ends it clears StartupMod's
 * StopFlag.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.concurrent.locks.ReentrantLock;

class DmHndl implements Runnable
{
	/**********************************************************************/
	/**                                                                  **/
	/**                          Data Members                            **/
	/**                                                                  **/
	/**********************************************************************/
	final int HeaderLen = 4;
	final int OpCodeLen = 2;
	final int MessageLen = 2;
	
	final byte RestartPC         = 0x01; 
	final byte RestartSW         = 0x02;
	final byte UploadFile        = 0x03;
	final byte ProgVersion       = 0x04;
	final byte KeepAlive         = 0x05;
	final byte KeepAliveAck      = 0x06;
	final byte DownloadOK        = 0x07;
	final byte DownloadFail      = 0x08;
	final byte SetBrightness     = 0x09;
	final byte SetContrast       = 0x0A;
	final byte SetDevice         = 0x0B;
	final byte DisplayPage       = 0x0C;
	final byte RefreshData       = 0x0D;
	final byte SyncDisplay       = 0x0E;
	final byte ReqIniFile        = 0x0F;
	final byte RefreshFile       = 0x10;
	final byte SetWebServer      = 0x11;
	final byte SetIniFileLoc     = 0x12;
	final byte SetLogging        = 0x13;
	final byte MonitorStat       = 0x14;
	final byte DisplayPage2      = 0x15;
	final byte RefreshPage       = 0x16;
	final byte ShutdownPC        = 0x17;
	final byte PageShown         = 0x18;
	final byte SetMacAddr        = 0x19;
	final byte PowerTime         = 0x1A;
	final byte UnknownCMD        = 0x00;

	StartupMod Hndl;
	Socket Sock;
	String DmIP;
	int DmPort;
	boolean StopFlag;
	String ServerPath;
	String LocalPath;
	String WebIP;
	String IniFilename = "";
	String HtmlChecksum = "";
	String HtmlServUrl = "";
	/**
	 * Local page URL plus its query of data parameters, built by DisplayPage2; displayPage and
	 * RefreshData compare it with the browser's current URL.
	 */
	String HtmlCliUrl = "";
	String HtmlFilename = "";
	String WebFilename = "";
	int HtmlFlag = 0;
	Date date;
	List<DownloadFiles> xmlList;
	DisplayTimer dispTimerTask;
	ReentrantLock lock;

	/**********************************************************************/
	/**                                                                  **/
	/**                          Public Methods                           **/
	/**                                                                  **/
	/**********************************************************************/

	/*-----------------------------------------------------------------------
		constructor
	-----------------------------------------------------------------------*/
	DmHndl(StartupMod Mod, String DmIP, int DmPort) throws Exception
	{
		Hndl = Mod;
		this.DmIP = DmIP;
		this.DmPort = DmPort;
		StopFlag = true;
		ServerPath = "";
		LocalPath = "";
		WebIP = "";

		/* connect to server */
		LogMgr.log(LogMgr.LogDebug,"Connecting " + DmIP + ":" + DmPort);
		// A failed connection throws out of the constructor before any timer is created.
		Sock = new Socket(InetAddress.getByName(DmIP), DmPort);
		// A read that sees no data then throws SocketTimeoutException, which run ignores, so a
		// quiet link still hands control back to the loop to recheck StopFlag.
		Sock.setSoTimeout(10000);
		LogMgr.log(LogMgr.LogDebug,"DM Connected");

		xmlList = new ArrayList<DownloadFiles>();
		lock = new ReentrantLock();
		
		//start download refresh check
		Timer dloadTimer = new Timer();
		DownloadTimerTask dloadTimerTask = new DownloadTimerTask(xmlList, lock);
		dloadTimer.schedule(dloadTimerTask, 999L, 999L);  

		Timer dispTimer = new Timer();
		dispTimerTask = new DisplayTimer(Hndl.BrowserDisp);
		// Scheduled on dloadTimer, so the display task shares that timer's single thread with the
		// download task and ticks every second after a one-second start delay.
		dloadTimer.schedule(dispTimerTask, 1000L, 1000L); 
		
	}

	void setTimeout(int seconds)
	{
		try
		{
			Sock.setSoTimeout(seconds*1000);
		}
		catch(Exception e)
		{
		}
	}
	
	void setDisplayRefresh()
	{
		if (Hndl.BrowserDisp!=null)
		{
		LogMgr.log(LogMgr.LogDebug,"Set Display Refresh, ignored");
		}
	}
	
	/*-----------------------------------------------------------------------
		send - Send data to DM
	-----------------------------------------------------------------------*/
	void send(byte code, String data) throws Exception
	{
		// Example: data "1.0" gives 3 payload bytes, so the total is 4+2+2+3 = 11, written as 0x00
		// 0x0B at offsets 0-1 and 0x00 0x03 at offsets 6-7, with the payload copied from offset 8.
		byte[] message = data.getBytes();
		byte[] bData = new byte [HeaderLen + OpCodeLen + MessageLen + message.length];

		// Totals above 65535 lose their high bits, since only the low 16 bits fit in the two
		// length bytes.
		bData[0] = (byte)((HeaderLen + OpCodeLen + MessageLen + message.length) >>> 8);
		bData[1] = (byte)(HeaderLen + OpCodeLen + MessageLen + message.length);
		bData[2] = 0;
		bData[3] = 0;

		bData[4] = 0;
		bData[5] = code;

		LogMgr.log(LogMgr.LogDebug,"Sending with Code [" + String.format("%02X",code) + "]");
		// With empty data the frame is just the 8 header bytes, with its payload length left at
		// zero.
		if(data.length() > 0)
		{
			bData[6] = (byte)(message.length >>> 8);
			bData[7] = (byte)message.length;
		
			System.arraycopy(message, 0, bData, 8, message.length);
		}
	
		OutputStream output = Sock.getOutputStream();
		output.write(bData);
	}

	/*-----------------------------------------------------------------------
		displayPage - Send URL to browser controller
	-----------------------------------------------------------------------*/
	void displayPage(String url)
	{	
		// dont display page if already showing
		if (Hndl.BrowserDisp.UrlString != null)
			{
				// UrlString is the static field shared by all BrowserDisplay instances, so a page
				// already handed over, from here or from DisplayTimer, is not launched again.
				if(Hndl.BrowserDisp.UrlString.equals(HtmlCliUrl))
				{
					return;
				}
			}

		String page;
		if (HtmlCliUrl.equalsIgnoreCase(""))
		{
			// With no page chosen yet, a disconnect page is shown instead; dropping two characters
			// turns a LocalPath of "./webfile/" into CurrDir + "webfile/disconnect.htm".
			page = Hndl.CurrDir + LocalPath.substring(2).toLowerCase() +  "disconnect.htm";
		}
		else
		{
			page = HtmlCliUrl;
		}

		String sPage1 = page.substring(page.indexOf("webfile/")+8);
		LogMgr.log(LogMgr.LogDebug,"Showing: \n                            Page: "+sPage1);
		Hndl.BrowserDisp.setURLString(page);
		Hndl.BrowserDisp.displayPage(page);
		LogMgr.log(LogMgr.LogDebug,"Shown:\n                            Page: "+sPage1);
		
		try
		{
			// Reports the displayed page back to the server; a send failure is only logged.
			send(PageShown, page);
		}
		catch(Exception e)
		{
			LogMgr.log(LogMgr.LogWarn, " "+e);
		}
		
	} // displayPage()

	DownloadFiles CheckDownloadList(String filename)
	{
		// Searches xmlList under lock; a match has its timestamp renewed and is returned,
		// otherwise null is returned, and the lock is released on both paths.
		lock.lock();
		for (DownloadFiles d: xmlList)
		{
			if (d.fName.equals(filename))
			{
				LogMgr.log(LogMgr.LogDebug, "File: [" + filename + "] Timestamp updated");
				d.timestamp = System.currentTimeMillis();
				lock.unlock();
				return d;
			}
		}
		lock.unlock();
		return null;
	}
	
	/*-----------------------------------------------------------------------
		run - Receiver thread. Heartbeat thread is absorbed within
	-----------------------------------------------------------------------*/
	public void run()
	{
		// Bytes accumulate in recvdata across reads until whole frames are present; each read
		// takes at most 2048 bytes and never more than the space left.
		int recvSize = 4096;
		byte recvdata[] = new byte [recvSize];
		int recvLen = 0;	

		InputStream input = null;
		String UrlString = "" ;
		// This local shadows the WebIP field; it starts null and is set only by a SetWebServer
		// frame, so URLs built before that contain "null".
		String WebIP = null;

		/* receive sequence vars */
		boolean recvCmd = true;
		int messageLen = 0;

		boolean recvProcess = false;

		/* get data from DM */
		int tempLen = 2048;
		int recvfromsock = 0;
		
		LogMgr.log(LogMgr.LogInfo,"DM thread Doing...");

		while (StopFlag)
		{
			try
			{
				input = Sock.getInputStream();
				tempLen = 2048;
				if(recvLen + tempLen > recvSize)
					tempLen = recvSize - recvLen;
	
				byte [] temp = new byte[tempLen];
				// number of bytes received
				recvfromsock = input.read(temp);
				
				// At end of stream read returns -1, which passes this check; arraycopy then throws
				// on the negative length, and the general handler ends the loop.
				if (recvfromsock != 0)
				{
					System.arraycopy(temp, 0, recvdata, recvLen, recvfromsock);
					recvLen = recvLen+ recvfromsock;
					if(recvLen < recvSize)
						recvdata[recvLen] = 0;
				}

				int packetCount = 0;
				// Handles as many complete frames as the buffer holds and leaves a partial frame
				// for the next read.
				while (recvLen > 0)
				{
					// get message len
					if(recvCmd)
					{
						if (recvLen >= 2)
						{
							// The length covers the whole frame, header included: 0x00 0x0B means
							// 11 bytes.
							messageLen = (recvdata[0] & 0xFF) * 0x100 + (recvdata[1] & 0xFF);
							packetCount++;
							LogMgr.log(LogMgr.LogDebug,"Packet: [" + packetCount + "] Length: [" + messageLen + "]/[" + recvLen + "]");
							if(messageLen <= 0)
							{
								recvLen = 0;
								break;
							}
							// recvCmd stays false until this frame is handled, so later passes
							// reuse messageLen instead of parsing it again.
							recvCmd = false;
						}
					}

					String hexMessage = "Received HEX Message:";
					for(int i=0; i<messageLen; i++)
					{
						if (i == 0 || i == 4 || (i>4 && ((i-4)%15)==0))
						{
							hexMessage = hexMessage + "\n                            ";
						}
						hexMessage += String.format("%02X ", recvdata[i]);
						
					}
					LogMgr.log(LogMgr.LogTrace,hexMessage);
					String str = "";

					//Received Hex string
					String cmd;
					cmd = String.format("%02X", recvdata[5]);
					LogMgr.log(LogMgr.LogDebug,"Received HEX Code [" + cmd + "]");

					// check if received message is valid, wait or exit loop
					if((!recvCmd) && (recvLen >= messageLen))
					{
						recvProcess = true;
					}
					else
					{
						LogMgr.log(LogMgr.LogWarn,"Code [" + cmd + "], invalid");
					}
						
					if((recvLen > (HeaderLen+OpCodeLen)) && (recvProcess))
					{
						recvCmd = true;
						recvProcess = false;
						// recvLen becomes the count of bytes after this frame: with 20 bytes
						// buffered and an 11-byte frame, 9 remain and are moved to the front after
						// the switch.
						recvLen = recvLen - messageLen;
						// process received message
						switch(recvdata[5])
						{
							// Any exception not caught inside a case reaches the general handler,
							// which stops the loop and closes the socket.
							case RestartPC :	// Restart PC
								LogMgr.log(LogMgr.LogWarn,"Recv Reboot Command...");
								// The script starts in the background and the JVM then exits, so
								// the break is never reached.
								Runtime.getRuntime().exec("./bin/jmonTool.sh restart &");
								System.exit(0);
								break;
	
							case RestartSW :	// Restart SW
								LogMgr.log(LogMgr.LogWarn,"Restart Software...");
								break;

							case UploadFile :	// Upload file

								/* get receiving file info */
								int nameLen = (recvdata[6] & 0xFF) * 0x100 + (recvdata[7] & 0xFF);
								String fName = new String(recvdata, 8, nameLen);

	    						// The name length comes from bytes 6-7 and the name from offset 8.
	    						UrlString ="http://" + WebIP + "/" + Hndl.Prepend + fName;

								LogMgr.log(LogMgr.LogInfo,"Downloading "+ UrlString);
	    						File newJar = new File("./newjar");
	    						newJar.mkdir();
	    						if(WebFiles.downloadFile(UrlString, fName, "./newjar/") == 1)
	    							break;
	    					
	    						// Client.jar goes to the script as an upgrade and the program
	    						// exits; any other file is an update, and the loop carries on.
	    						if(fName.equalsIgnoreCase("Client.jar")){
	    							Runtime.getRuntime().exec(new String[] {"./bin/jmonTool.sh", "upgrade", fName});
	    							System.exit(0);
	    						}
	    						else
	    						{
	    							Runtime.getRuntime().exec(new String[] {"./bin/jmonTool.sh", "update", fName});
	    						}
	
								break;

							case ProgVersion :	// Program Version
								send(ProgVersion, Version.version);
								break;

							case KeepAlive :	// Keep Alive
								send(KeepAliveAck, "");
								break;
							case SetBrightness :
							case SetContrast :
							case PowerTime :
								LogMgr.log(LogMgr.LogWarn,"Code [" + cmd + "], ignored");
								break;
							case SetDevice :
								LogMgr.log(LogMgr.LogDebug,"Recv SetDevice");
								int packetLen = (recvdata[6] & 0xFF ) * 0x100 + (recvdata[7] & 0xFF );
								String str1 = new String (recvdata, 8, packetLen);
								// Only 1 turns the monitor on; any other number turns it off, and
								// text that is not a number throws NumberFormatException.
								int devFlag = Integer.parseInt(str1);
									
								if(devFlag == 1)
								{
									LogMgr.log(LogMgr.LogWarn, "Monitor Device Power On");
									Runtime.getRuntime().exec("./bin/jmonTool.sh setMonitorOn &");
								}
								else
								{
									LogMgr.log(LogMgr.LogWarn, "Monitor Device Power Off");
									Runtime.getRuntime().exec("./bin/jmonTool.sh setMonitorOff &");
								}
								break;

							case RefreshData:
								LogMgr.log(LogMgr.LogTrace,"DmHndl:run(): Refresh Request");
								StringTokenizer st;								
								// The payload runs from offset 8 to the end of the frame as a
								// comma-separated list of file names, each handled by one of the
								// three branches below.
								st = new StringTokenizer(new String(recvdata, 8, messageLen - 8), ",");
								LogMgr.log(LogMgr.LogTrace,"Token len ["+messageLen+"]: "+new String(recvdata, 8, messageLen - 8));
								LogMgr.log(LogMgr.LogTrace,"Token num ["+ st.countTokens()+"]");
								while(st.hasMoreTokens())
								{
									str = (String)st.nextElement();
									// Matches a data file of the current page: DisplayPage2 writes
									// entries like "Data1:d.xml" into the URL, so the token
									// "d.xml" is found as ":d.xml".
									if (Hndl.BrowserDisp.UrlString.indexOf(":"+str) != -1)
									{
										LogMgr.log(LogMgr.LogDebug,"Current Page:\n                            "+HtmlFilename+"?"+WebFilename);
							    		UrlString ="http://" + WebIP + "/" + Hndl.Prepend + ServerPath + str;
										LogMgr.log(LogMgr.LogInfo,"Refreshing: " + UrlString);
										// A name already listed gets a fresh timestamp and resets
										// the browser URL, but a new entry is appended either way,
										// so the list can hold one name twice.
										if(CheckDownloadList(str) != null)
										{
											LogMgr.log(LogMgr.LogDebug, "RefreshData file: [" + str + "]");
											Hndl.BrowserDisp.setURLString(HtmlCliUrl);
										}
										DownloadFiles d = new DownloadFiles();
										d.fName = str;
										d.type = d.xmlFileType;
										d.timestamp = System.currentTimeMillis();
										d.setXmlFile(UrlString, str, LocalPath);
										lock.lock();
										xmlList.add(d);
										LogMgr.log(LogMgr.LogTrace,"Add list: [" + str + "] total: [" + xmlList.size() + "]");
										lock.unlock();
							    	}
									else if(str.indexOf("xml") != -1 && str.indexOf("9000") == -1 && str.indexOf("9001") == -1)
									{
										LogMgr.log(LogMgr.LogTrace,"Unused xml data");
										continue;
									}
									else
									{
										FileParser Web = new FileParser();
										String IniFile =  "./config/" + IniFilename;
										
										// If the ini file can't be opened, this break leaves the
										// token loop, so the remaining names in this frame are
										// dropped.
										if(Web.open(IniFile) == 1)
											break;

										try
										{
											String fileName = null;
											String PathParam = null, ServerPathParam = null, FilelistParam = null;
											fileName = str;
											//Process Filelist
											if( fileName != null)
											{
												FilelistParam = Web.get("WebFile", "Filelist");
												// A name matches when it equals the last path
												// segment of the Filelist value, so "lists/w.txt"
												// matches "w.txt"; otherwise the Images section is
												// tried the same way.
												if(FilelistParam != null && fileName.equals(FilelistParam.substring(FilelistParam.lastIndexOf("/")+1)))
												{	
													LogMgr.log(LogMgr.LogDebug, "Process WebFile FileList: " + fileName);
													PathParam = Web.get("WebFile", "Path").toLowerCase();
													ServerPathParam = Web.get("WebFile", "ServerPath");
												}
												else
												{
													FilelistParam = Web.get("Images", "Filelist");
													if(FilelistParam != null && fileName.equals(FilelistParam.substring(FilelistParam.lastIndexOf("/")+1)))
													{	
														LogMgr.log(LogMgr.LogDebug, "Process Images FileList: " + fileName);
														PathParam = Web.get("Images", "Path").toLowerCase();
														ServerPathParam = Web.get("Images", "ServerPath");
													}
												}

											}

									if(PathParam == null)
									{
										LogMgr.log(LogMgr.LogTrace, "Unused ini data");
										continue;
									}
									
									UrlString = "http://"+WebIP+"/"+Hndl.Prepend + FilelistParam;
									URL fl = new URL(UrlString);
									BufferedReader br;
									String line = null;
									
									br = new BufferedReader(new InputStreamReader(fl.openStream()));
									int goodData = 1;

									// goodData stays 1 only when no line of the list contains
									// "ROW", and that case is logged as empty and skipped.
									while ((line = br.readLine()) != null)
									{
										if (line.indexOf("ROW") != -1)
										{
											goodData = 0;
											break;
										}
									}
									
									if(goodData == 1)
									{
										LogMgr.log(LogMgr.LogDebug, "RefreshData file ["+str+"] is EMPTY000000000");
										continue;
									}
									
									// A name already queued only gets its timestamp renewed, with
									// no second entry.
									if(CheckDownloadList(str) != null)
									{
										continue;
									}
									
									 DownloadFiles d = new DownloadFiles();
									 d.fName = str;
									 d.type = d.iniFileType;
									 d.timestamp = System.currentTimeMillis();

									
									LogMgr.log(LogMgr.LogDebug,
										"webIp: " +  WebIP +
										"\n                            filelist: " + FilelistParam +
										"\n                            prepend: " + Hndl.Prepend +
										"\n                            path: " + PathParam +
										"\n                            serverpath: " + ServerPathParam);
									 d.setIniFile(this, WebIP, FilelistParam, Hndl.Prepend,
									  PathParam, ServerPathParam);
									 // Appends under lock, which was also given to
									 // DownloadTimerTask, whose run happens on the timer thread.
									 lock.lock();
									 xmlList.add(d);
									LogMgr.log(LogMgr.LogDebug,"Add download list: " + str + ", total: [" + xmlList.size()+"]");
									 lock.unlock();
									continue;
								}catch(Exception e)
								{
									LogMgr.log(LogMgr.LogError,"Exception: "+e);
								}
								// Reached only after an exception above, so an exception ends the
								// token loop for the rest of this frame.
								break;
							}
							}//while(st.hasMoreTokens())

							if(recvLen <= 0) LogMgr.log(LogMgr.LogTrace,"No more Tokens");
							break;

							case SetWebServer : //set web server
									LogMgr.log(LogMgr.LogInfo,"DmHndl:run(): SetWebServer Doing...");
		
									packetLen = (recvdata[6] & 0xFF) * 0x100 + (recvdata[7] & 0xFF);
									LogMgr.log(LogMgr.LogTrace,"ipLen   = " +packetLen);
									// Payload: the IP length at 6-7 and the IP from 8, two skipped
									// bytes, then the ini name length at 10+ipLen and the name
									// from 12+ipLen; with ipLen 9 these are 8-16, 17-18, 19-20 and
									// from 21.
									WebIP = new String(recvdata).substring(8,8+packetLen);
									LogMgr.log(LogMgr.LogInfo,"webIP   = " +WebIP);
								
									packetLen = (recvdata[10+packetLen] & 0xFF) * 0x100 + (recvdata[11+packetLen] & 0xFF);
									LogMgr.log(LogMgr.LogTrace,"iniLen  = " +packetLen);
									IniFilename = new String(recvdata).substring(12+WebIP.length(),12+WebIP.length()+packetLen);
									LogMgr.log(LogMgr.LogInfo,"iniFile = " +IniFilename);
								 
								    new Thread(new WebMngr(Hndl, WebIP, IniFilename, Hndl.Prepend)).start();
								   
								    Thread.sleep(500);
								    
								    LogMgr.log(LogMgr.LogInfo,"DmHndl:run(): SetWebServer Done");
                                break;
							case SetLogging:
								int flag;
								
								// The flag is the single character at offset 8; only 0 and 1 are
								// passed on, and a non-digit throws out of the loop.
								flag = Integer.parseInt(new String(recvdata).substring(8, 9));
								
								LogMgr.log(LogMgr.LogDebug, "Setting LogFlag = " + flag);
								
								if (flag !=0 && flag != 1)
								{
									LogMgr.log(LogMgr.LogWarn, "Invalid flag [" + flag + "]");
									break;
								}
								LogMgr.setServerLog(flag);
								break;

							case DisplayPage2 :	//display Update page and data files
								LogMgr.log(LogMgr.LogDebug, "DmHndl:run(): DisplayPage2 Doing...");

								// Payload: a flag digit at offset 8, byte 9 skipped, then a comma
								// list from offset 10 holding the HTML file name, the data file
								// count, a name, start row and page count for each data file, and
								// an optional last token.
								st = new StringTokenizer(new String(recvdata, 10, messageLen - 10), ",");
								HtmlFlag = Integer.parseInt(new String(recvdata).substring(8, 9));
								HtmlFilename = (String)st.nextElement();
								LogMgr.log(LogMgr.LogInfo, "HTML Filename = " + HtmlFilename);
								String fullPath = LocalPath.toLowerCase() + HtmlFilename;
								LogMgr.log(LogMgr.LogDebug, "FullPath Filename = " + fullPath);
								if(!new File(fullPath).exists())
								{
									UrlString = "http://" + WebIP + "/" + Hndl.Prepend + "/" + ServerPath + HtmlFilename;
									LogMgr.log(LogMgr.LogDebug,"HTML File: " + HtmlFilename + " Download from: " + UrlString);

								    //download HTML file
								    WebFiles.downloadFile(UrlString, HtmlFilename, LocalPath);
								}
						          
								//Data files
								WebFilename = "";
								int files = Integer.parseInt((String)st.nextElement());

								for(int idx = 0; idx < files; idx++)
								{
									UrlString = "";
									String file = (String)st.nextElement();
									int startrow = Integer.parseInt((String)st.nextElement());
									int numpage = Integer.parseInt((String)st.nextElement());

								 	// The tokens "p.htm,1,d.xml,0,5" build
								 	// "Data1:d.xml+StartRow1:0+NumPage1:5", with "+" between
								 	// groups but not after the last.
								 	WebFilename += "Data" + (idx+1) + ":" + file + "+";
								 	WebFilename += "StartRow" + (idx+1) + ":" + startrow + "+";
								 	WebFilename += "NumPage" + (idx+1) + ":" + numpage;
								 
								 	if((idx+1) < files)
								 		WebFilename += "+";
									UrlString = "http://" + WebIP + "/" + Hndl.Prepend + "/" + ServerPath + file;
									if(WebFiles.downloadFile(UrlString, file, LocalPath) == 1)
										continue;
								}

								//save the last parameter
								if(st.hasMoreElements())
								{
									String lastName = (String)st.nextElement();
									int nameend = lastName.indexOf(0);
									String temp1;
									if(nameend >= 0)
										temp1 = lastName.substring(0, nameend);
									else
										temp1 = lastName;
									temp1 = temp1.trim();
									if(!temp1.equalsIgnoreCase("")){
										LogMgr.log(LogMgr.LogDebug,"Last Token for Display: " + temp1);
										WebFilename += "+" + temp1;
									}
								}
		
								HtmlServUrl =	Hndl.Prepend + ServerPath + HtmlFilename + "?" + WebFilename;
								HtmlCliUrl =	Hndl.CurrDir + LocalPath.substring(2).toLowerCase()  + HtmlFilename + "?" + WebFilename;
								if(WebFilename.equalsIgnoreCase("")) {
									// An empty parameter string sends "" to the timer without
									// restarting its delay.
									dispTimerTask.setDisplayPage("");
								}
								else {
									LogMgr.log(LogMgr.LogDebug,"DmHndl:run(): DisplayPage2: setDisplayTimer\n                            Page: "+HtmlFilename +"?"+WebFilename);
									dispTimerTask.setDisplayPage(HtmlCliUrl);
									// Resetting the timestamp makes DisplayTimer wait about three
									// more seconds, so a newer DisplayPage2 in that time replaces
									// this page.
									dispTimerTask.setTime(System.currentTimeMillis());
								}

								Thread.sleep(4000);
								
								LogMgr.log(LogMgr.LogDebug, "DmHndl:run(): DisplayPage2 Done");

								break;
							case ShutdownPC :	// Shutdown PC
								LogMgr.log (LogMgr.LogWarn,"Recv Shutdown Command...");
								Runtime.getRuntime().exec("./bin/jmonTool.sh shutdown &");
								System.exit(0);
								break;

							case UnknownCMD:
							default:
								break;
						}
						
						//if there is still data received process
						if(recvLen > 0)
						{
							// Moves the bytes that follow the handled frame to the start of
							// recvdata; messageLen still holds that frame's length here.
							System.arraycopy(recvdata, messageLen, recvdata, 0, recvLen);
							
							if(recvLen < recvSize)
								recvdata[recvLen] = 0;
						}
					}
					else
					{
						// An incomplete frame ends the inner loop, and the next read appends to
						// it.
						break;
					}
				}

				
			}
			catch (SocketTimeoutException e)
			{
			} 
			catch (Exception e)
			{
				// Any other exception, end of stream included, stops the loop and closes the
				// socket.
				StopFlag = false;
				try
				{
					LogMgr.log(LogMgr.LogDebug,"[Exception] in DmHndl:run(): " + e);
					LogMgr.log(LogMgr.LogDebug,"bufferSize " + recvSize + "; tempBufferSize " + tempLen + "; actualLen " + recvfromsock + "; len " + recvLen);
					if(Sock != null)
						Sock.close();
				}
				catch (Exception ee) 
				{
					StopFlag = false;
				}
			}
		
			try
			{
				Thread.sleep(100);				
			}
		    catch (Exception e)
		    {
		    	LogMgr.log (LogMgr.LogDebug,"[Exception] in sleep error: " + e);
		    }
		}
		
		LogMgr.log(LogMgr.LogInfo,"DM thread terminated");
		// Clears StartupMod's StopFlag so that it can see the link has ended.
		Hndl.StopFlag = false;
	}

}

	
/*---------- eof ----------*/
