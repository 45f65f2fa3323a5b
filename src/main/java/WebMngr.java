/*
 * Fetches a configuration ini file from the web server, saves it under ./config and reads the
 * settings from it: the keep-alive time, the status-check interval for ProcStat, and a
 * comma-separated list of file-type sections. For each section, the constructor creates the local
 * folder, stores a copy of the file list for the WebFile and Images sections, and starts a
 * WebFiles thread that syncs the folder. run then polls WebList once a second and removes each
 * WebFiles that has set its flag, ending when the list is empty.
 */
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.StringTokenizer;
import java.util.Vector;

//*****************************************
// Web Manager to download configuration
// from server to local memory
//*****************************************
class WebMngr implements Runnable
{
	StartupMod Hndl;
	/**
	 * run loops only while this stays true; the constructor sets it to true.
	 */
	boolean StopFlag;
	/**
	 * One WebFiles per processed section; run removes those whose flag is 1.
	 */
	Vector<WebFiles> WebList = new Vector<WebFiles>();

	//*****************************************
	// Constructor WebMngr
	//*****************************************
	WebMngr(StartupMod Hndl, String WebIP, String iniName, String Prepend) throws Exception
	{

		this.Hndl = Hndl;
		this.StopFlag = true;

		// Retrieve iniFile from server
		URL url = new URL("http://" + WebIP + "/" + Prepend + iniName);
		LogMgr.log(LogMgr.LogDebug, "Retrieving: " + url);
		// The stream is opened outside the try, so an unreachable server makes the constructor
		// throw to its caller.
		BufferedReader br = new BufferedReader(new InputStreamReader(url.openStream()));

		try
		{
			// Copy from RemoteIP to local memory;
			String responseLine;
			// Overwrites any earlier copy in ./config, ending each line with "\n".
			BufferedWriter bw = new BufferedWriter(new FileWriter("./config/" + iniName));
			while ((responseLine = br.readLine()) != null)
			{
				bw.write(responseLine+"\n");
			}
			bw.close();
			LogMgr.log(LogMgr.LogInfo, "iniFile Retrieved");

			//**************************
			// Parse the iniFile
			//**************************
			FileParser fp = new FileParser();
			fp.open("./config/" + iniName);

			LogMgr.log(LogMgr.LogInfo, "iniFile Parsing...");

			String Filetypes = "";
			String Filelist = "";
			String ServerPath = "";
			String LocalPath  = "";

			String lg_prepend = fp.get("LG","Prepend");
			LogMgr.log(LogMgr.LogInfo, "  LG Prepend     = " + lg_prepend);

			// Get KeepAlive send interval
			this.Hndl.KeepAlive = Integer.parseInt(fp.get("Main", "KeepAlive"));
			LogMgr.log(LogMgr.LogInfo, "  KeepAlive      = " + this.Hndl.KeepAlive + " (mins)");
			this.Hndl.DmHandler.setTimeout(this.Hndl.KeepAlive);

			// Get CheckSystemStatus interval (Need * 2 for actual time)
			this.Hndl.SystemStatus = Integer.parseInt(fp.get("Main", "CheckSystemStatus"));
			LogMgr.log(LogMgr.LogInfo, "  CheckSystem    = " + this.Hndl.SystemStatus + " (secs, actually with double time)");

			// Start ProcStats
			this.Hndl.ProcStat.setIntervalTime(this.Hndl.SystemStatus);
			// ProcStat starts before any section, so it runs even if later steps fail.
			new Thread(this.Hndl.ProcStat).start();

			Filetypes = fp.get("Main", "Filetypes");
			LogMgr.log(LogMgr.LogInfo, "  Filetypes      = " + Filetypes);
			LogMgr.log(LogMgr.LogInfo, "iniFile Parsed");

			//**************************
			// Process each file type
			//**************************
			if ((Filetypes == null) || (Filetypes.equals("")))
				throw(new Exception("Filetypes is empty"));

			// E.g. "WebFile,Images" gives two passes, one for each section name.
			StringTokenizer st1 = new StringTokenizer(Filetypes, ",");

			while (st1.hasMoreTokens())
			{
				String sect_name = st1.nextToken();

				Filelist  = fp.get(sect_name, "Filelist");
				ServerPath = fp.get(sect_name, "ServerPath").toLowerCase();
				LocalPath  = fp.get(sect_name, "Path").toLowerCase();

				// Create LocalPath if not exist
				File newFolder = new File(LocalPath);
				newFolder.mkdirs();

				// Each of these two sections overwrites the DmHandler paths and address, so the
				// last one in Filetypes wins.
				if (sect_name.equals("WebFile") || sect_name.equals("Images"))
				{
					if (sect_name.equals("WebFile")) {
						try {Thread.sleep(100);}
						catch (Exception ee) { LogMgr.log(LogMgr.LogDebug, "[Exception] in sleep error: " + ee); }

					}

					LogMgr.log(LogMgr.LogDebug, "Header  = [" + sect_name + "]");
					this.Hndl.DmHandler.ServerPath = ServerPath;
					this.Hndl.DmHandler.LocalPath  = LocalPath;
					this.Hndl.DmHandler.WebIP      = WebIP;

					LogMgr.log(LogMgr.LogDebug, "LocPath = " + LocalPath);
					// The list is stored under the text after its last "/", e.g. "lists/web.xml"
					// becomes "./config/web.xml".
					if (WebFiles.downloadFile("http://" + WebIP + "/" + lg_prepend + Filelist,
					                          Filelist.substring(Filelist.lastIndexOf("/") + 1),
					                          "./config/") == 1)
					{
					}
				}

				// Get vector size
				// Then Create WebFiles & retrieve
				int NumberOfWebFiles = WebList.size();
				// The WebFiles constructor opens the list URL; if it throws, the catch below ends
				// the loop and no later section is processed.
				WebList.addElement(new WebFiles(this.Hndl.DmHandler, WebIP, Filelist, lg_prepend, LocalPath, ServerPath));

				// Start the thread
				new Thread(WebList.get(NumberOfWebFiles)).start();
			}
		}
		catch (Exception e) { LogMgr.log(LogMgr.LogError, " " + e); }
	}

	//*************************************
	// Get Com Baud Rate
	//*************************************
	int getBaudRate(int inValue)
	{
		// Maps a rate index to bits per second, e.g. 3 gives 9600; an index outside 0 to 11 gives
		// 0.
		if (inValue == 0) return 1200;
		else
		if (inValue == 1) return 2400;
		else
		if (inValue == 2) return 4800;
		else
		if (inValue == 3) return 9600;
		else
		if (inValue == 4) return 14400;
		else
		if (inValue == 5) return 19200;
		else
		if (inValue == 6) return 38400;
		else
		if (inValue == 7) return 56000;
		else
		if (inValue == 8) return 57600;
		else
		if (inValue == 9) return 115200;
		else
		if (inValue == 10) return 128000;
		else
		if (inValue == 11) return 256000;
		else
		return 0;
	}

	public void run()
	{
		int Size;
		int timeSpan = 1000; // milliseconds

		while(this.StopFlag)
		{
			// Once every WebFiles has been removed the loop ends and completion is logged.
			Size = WebList.size();
			if (Size == 0) break;

			try {Thread.sleep(timeSpan);}
			catch (Exception e) {}

			// Drop finished downloads
			for(int i = 0; i < Size; i++)
			{
				if(WebList.get(i).flag == 1)
				{
					WebList.remove(i);
					// Stepping i and Size back keeps the element that moved into slot i from being
					// skipped.
					i--;
					Size--;
				}
			}
		}
		LogMgr.log(LogMgr.LogDebug, "Download complete");
	}
}
