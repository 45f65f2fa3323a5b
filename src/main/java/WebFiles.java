/*
 * Keeps a local folder in step with a file list served over HTTP. The constructor opens a reader
 * on the list URL, and run, which WebMngr starts on its own thread, reads FILENAME and CHECKSUM
 * pairs from that reader and compares them with the folder's files. A local file is downloaded
 * again when its MD5 hex differs from its entry and deleted when it has no entry, and entries with
 * no local file are downloaded afterwards. The static downloadFile saves into a name_tmp file,
 * checks XML downloads by their last line, copies the result over the target with copyfile and
 * keeps time-stamped XML backups. run sets flag to 1 when it ends.
 */
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Scanner;
import java.util.Vector;

//*****************************************
// Retrieve webfile to local memory
//*****************************************
class WebFiles implements Runnable
{
	/**
	 * Local folder, joined to file names by plain string concatenation, so it needs a trailing
	 * separator to name the folder itself.
	 */
	String DirPath;			// Local Path
	/**
	 * Path piece placed right after the host: directly before the list name in the constructor,
	 * and before a "/" in the download URLs built by run.
	 */
	String Prepend;
	String ServerPath;
	String WebIP;
	/**
	 * Stays 0 while run works and is set to 1 as run's last step, even after an error; WebMngr.run
	 * polls it to drop finished objects.
	 */
	int flag = 0;
	DmHndl DmHandler;
	URL ServerLoc;
	BufferedReader BufferIn;

	//*****************************************
	// Constructor WebFiles
	//*****************************************	
	WebFiles(DmHndl Handler, String WebIP, String Files, String Prepend, String DirPath, String ServerPath) throws Exception
	{
		this.WebIP = WebIP;
		this.DirPath    = DirPath;
		this.DmHandler  = Handler;
		this.Prepend    = Prepend;
		this.ServerPath = ServerPath;
		LogMgr.log(LogMgr.LogDebug, "WebFiles:" +
		              "\n                            WebIP   = " + WebIP +
		              "\n                            Prepend = " + Prepend +
		              "\n                            File    = " + Files +
		              "\n                            LocPath = " + DirPath +
		              "\n                            WebPath = " + ServerPath);
		this.ServerLoc  = new URL("http://" + WebIP + "/" + Prepend + Files);
		LogMgr.log(LogMgr.LogInfo, "Reading " + this.ServerLoc);
		// The stream is opened here, so an unreachable server makes the constructor throw; run
		// later reads this reader to its end.
		this.BufferIn = new BufferedReader(new InputStreamReader(this.ServerLoc.openStream()));
	}

	//****************************************************************
	// Generate a checksum based on the file stored in local memory
	//****************************************************************
	private String getCheckSum(String file)
	{
		// An empty result never equals a non-empty checksum from the list, so an unreadable local
		// file counts as changed and is downloaded again.
		String CheckSum = "";

		try
		{
			File f = new File(file);

			// The whole file is read into one array sized by its length.
			byte[] bytes = new byte[(int)f.length()];
			new FileInputStream(f).read(bytes);

			MessageDigest MD5Hash = MessageDigest.getInstance("MD5");
			MD5Hash.reset();
			MD5Hash.update(bytes, 0, bytes.length);
			byte[] MD5Buf = MD5Hash.digest();
			for (int i = 0; i < MD5Buf.length; i++) {
				// toHexString works on the sign-extended int, so byte 0x80 gives "FFFFFF80" and is
				// cut to its last two characters, "80", while 0x0A gives "A" and is padded to
				// "0A"; the result is 32 uppercase hex characters.
				String mde = Integer.toHexString(MD5Buf[i]).toUpperCase();
				if (mde.length() < 2) { mde = "0" + mde; }
				else
				if (mde.length() > 2) { mde = mde.substring(mde.length() - 2); }
				CheckSum += mde;
			}
		}
		catch (Exception e)
		{
			CheckSum = "";
		}
		return CheckSum;
	}


	//*************************
	// Copy a local file
	//*************************
	static boolean copyfile(String SrcFilePath, String DesFilePath)
	{
		try
		{
			LogMgr.log(LogMgr.LogTrace, "Copy   " + SrcFilePath +
			              "\n                            To     " + DesFilePath);
			File SrcFile = new File(SrcFilePath);
			File DesFile = new File(DesFilePath);

			InputStream in  = new FileInputStream(SrcFile);
			// Opening the destination creates it or truncates an existing file, so a failed copy
			// can leave it partly written.
			OutputStream ou = new FileOutputStream(DesFile);
			// Transfer bytes from in to out
			byte[] buf = new byte[1024];
			int len;
			// Copies in 1024-byte blocks until read returns -1 at end of stream.
			while ((len = in.read(buf)) > 0)
				ou.write(buf, 0, len);
			in.close();
			ou.close();
			LogMgr.log(LogMgr.LogTrace, "Copied " + DesFilePath);
			return(true);
		}
		catch (FileNotFoundException f)
		{
			LogMgr.log(LogMgr.LogError, "FileNotFoundException in CopyFile: " +
		                                  f.getMessage() +
			                              " in the specified directory.");
		}
		catch(IOException e)
		{
			LogMgr.log(LogMgr.LogError, "Exception in CopyFile: " + e.getMessage());
		}
		// Reached only after one of the two catches has logged the failure.
		return(false);
	}

	//*********************************************
	// Check that prefix + name stays in the folder
	// that prefix itself points into
	//*********************************************
	private static boolean staysInside(String prefix, String name) throws IOException
	{
		// Appending "f" turns prefix into a file name inside the folder it points to, so the
		// canonical parent is that folder: for "./webfile/" it is the absolute webfile folder,
		// while "../x" as name resolves outside it and fails the check.
		String dir = new File(prefix + "f").getCanonicalFile().getParentFile().getPath();
		// The trailing separator stops a sibling such as "webfile2" from matching the prefix
		// "webfile".
		if (!dir.endsWith(File.separator)) dir += File.separator;
		String target = new File(prefix + name).getCanonicalFile().getPath();
		return target.startsWith(dir);
	}

	//*************************
	// Download File
	//*************************
	static int downloadFile(String url, String filename, String DirPath)
	{
		int i = 0;
		boolean done =false;
		// The download lands in this temporary name first, so the target file is replaced only by
		// a finished copy.
		String Temp = filename + "_tmp";
		try
		{
			LogMgr.log(LogMgr.LogDebug, "Downloading...   " + filename);
			URL url1 = new URI(url).toURL();
			// Both the final and the temporary name must stay inside the lowercased folder that
			// every later path here also uses.
			if (!staysInside(DirPath.toLowerCase(), filename) || !staysInside(DirPath.toLowerCase(), Temp))
			{
				LogMgr.log(LogMgr.LogError, "Invalid file name: " + filename);
				return 1;
			}
			File file = new File(DirPath.toLowerCase() + Temp);

			// An old temporary file is removed first so that createNewFile can succeed.
			try {file.delete();} catch(Exception e) {}
			if (file.createNewFile() == false)
			{
				LogMgr.log(LogMgr.LogError, "Failed on creating file: " + filename);
				return 1;
			}

			HttpURLConnection con = (HttpURLConnection)url1.openConnection();
			// Connecting waits at most 3 seconds and each read at most 30 seconds before an
			// exception ends that attempt.
			con.setConnectTimeout(3000);
			con.setDefaultUseCaches(false);
			con.setReadTimeout(30000);

			int retry = 0;
			boolean validXml = false;	// Xml specific: last line holds a closing '>'
			// Each exception in an attempt raises retry, so there are at most four attempts (retry
			// 0 to 3).
			while (done == false && retry <= 3)
			{
				try
				{
					InputStream is = con.getInputStream();
					OutputStream os = new BufferedOutputStream(new FileOutputStream(file));
					byte buffer[] = new byte[1024];
					while ((i = is.read(buffer)) != -1)
					{
						os.write(buffer, 0, i);
					}
					is.close();
					os.close();

					// Any temporary name containing "xml", such as "list.xml_tmp", gets the
					// last-line check.
					if (Temp.indexOf("xml") != -1)
					{
						Scanner scanner = new Scanner(new FileReader(DirPath.toLowerCase() + Temp));
						String line = null;

						// After this loop, line holds the last line read, which the error log
						// below prints.
						while (scanner.hasNextLine())
						{
							line = scanner.nextLine();
							if (line != null)
							{
								if (scanner.hasNextLine() == false) // Check last line
									if (line.indexOf(">") != -1)
										validXml = true;
							}
						}

						// validXml is true only when the final line contains ">"; an empty file
						// leaves it false.
						if (validXml)
						{
							validXml = false;
							LogMgr.log(LogMgr.LogDebug, "Valid xml");
							if (copyfile(DirPath.toLowerCase() + Temp, DirPath.toLowerCase() + filename))
							{
								LogMgr.log(LogMgr.LogDebug, "       " + DirPath.toLowerCase() + filename + " " + file.length() + " bytes");
								LogMgr.log(LogMgr.LogInfo, "       " + DirPath.toLowerCase() + filename + " downloaded successfully");

								// Backups go into one folder per day, named by dateNow, and the
								// folder is created only when it is missing.
								File BackupPath = new File("./webfile/hisxml/" + dateNow());
								if (BackupPath.exists() == false && BackupPath.isDirectory() == false)
								{
									BackupPath.mkdirs();
								}

								// The backup name is the time of day, an underscore and the file
								// name, e.g. "HHmmss_list.xml".
								String Backup = timeNow() + "_" + filename;
								if (staysInside(BackupPath + "/", Backup) &&
								    copyfile(DirPath.toLowerCase() + filename, BackupPath + "/" + Backup))
								{
									LogMgr.log(LogMgr.LogInfo, "Backup " + BackupPath + "/" + Backup);
								}
							}
						}
						else
						{
							// On a failed check the target file is left as it was and only the
							// temporary file is kept as a backup.
							LogMgr.log(LogMgr.LogDebug, "       " + DirPath.toLowerCase() + Temp + " " + file.length() + " bytes downloaded");
							LogMgr.log(LogMgr.LogError, "       " + DirPath.toLowerCase() + Temp + " Parsing Error: " + line);
							File BackupPath = new File("./webfile/hisxml/" + dateNow());
							if (BackupPath.exists() == false && BackupPath.isDirectory() == false)
							{
								BackupPath.mkdirs();
							}

							String Backup = timeNow() + "_" + Temp;
							if (staysInside(BackupPath + "/", Backup) &&
							    copyfile(DirPath.toLowerCase() + Temp, BackupPath + "/" + Backup))
							{
								LogMgr.log(LogMgr.LogInfo, "Backup " + BackupPath + "/" + Backup);
							}
						}
					}
					else
					if (copyfile(DirPath.toLowerCase() + Temp, DirPath.toLowerCase() + filename))
					{
						LogMgr.log(LogMgr.LogDebug, "       " + DirPath.toLowerCase() + filename + " " + file.length() + " bytes");
						LogMgr.log(LogMgr.LogInfo, "       " + DirPath.toLowerCase() + filename + " downloaded successfully");
					}

					// The temporary file is deleted once its content has been copied or backed up.
					file = new File(DirPath.toLowerCase() + Temp);
					try {file.delete();} catch(Exception e) {}
					// done becomes true once the bytes are saved, even if the XML check or a copy
					// failed, so a return of 0 means the transfer itself completed.
					done = true;
				}
				catch (Exception e)
				{
					retry++;
					try
					{
						LogMgr.log(LogMgr.LogError, "Unable to download " + filename + " " + retry + " times");
					} catch (Exception ioe) {}
				}
			}
		}
		catch (Exception e)
		{
			// Errors before the retry loop, such as a bad URI or a failed path check, end up here
			// and leave done false.
			LogMgr.log(LogMgr.LogError, "Unable to find " + filename + " in webserver");
		}
		// 0 for a completed transfer, 1 for any failure.
		return done ? 0 : 1;
	}

	//**************************************
	// Get datetime
	//**************************************
	private static String dateNow()
	{
		Calendar cal = Calendar.getInstance();
		// Six digits of two-digit year, month and day.
		SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd");
		return(sdf.format(cal.getTime()));
	}

	private static String timeNow()
	{
		Calendar cal = Calendar.getInstance();
		// Six digits of 24-hour hour, minute and second.
		SimpleDateFormat sdf = new SimpleDateFormat("HHmmss");
		return(sdf.format(cal.getTime()));
	}

	//**************************************
	// Starting point for webfiles process
	//**************************************
	public void run()
	{
		// FILENAME and CHECKSUM are parallel lists: the entries at one index belong to the same
		// file.
		Vector<String> FILENAME = new Vector<String>();		// Filename list from server
		Vector<String> CHECKSUM = new Vector<String>();     // MD5Checksum list from server
		boolean EmptyFile = true;

		try
		{
			String   line, FName, SName;
			File[] LocFiles;
			int ss, os;

			// Generate FileList reported from server
			LogMgr.log(LogMgr.LogDebug, "Path    = " + DirPath);
			File StorePath = new File(DirPath);

			// Names ending in ".xml" are left out of the local list, so they are never purged
			// here, and any .xml entry on the server list reaches the download loop below.
			LocFiles = StorePath.listFiles(new FileFilter() {
			@Override
			public boolean accept(File file) {
				if (file.getName().endsWith(".xml")) {
					return false;
				}
				return file.isFile();
				}
			});

			LogMgr.log(LogMgr.LogTrace, "File    =" + " " + LocFiles);
			while ((line = BufferIn.readLine()) != null)
			{
				// Without any line containing "ROW", nothing is deleted or downloaded, so an empty
				// or failed list cannot wipe the folder.
				if (EmptyFile && line.indexOf("ROW") != -1)
					EmptyFile = false;					// filelist has at least one row

				// Skip entries of WEBTYPE "X"
				if (line.indexOf("WEBTYPE=\"X\"") != -1)
				{
				}
				else
				{
					StringBuffer Buffer = new StringBuffer(line);
					int file  = Buffer.indexOf("FILENAME");
					// Lines without FILENAME add no entry.
					if (file < 0) continue;
					file = Buffer.indexOf("\"",file)+1;
					// Takes the text between the quotes after FILENAME, e.g. FILENAME="Index.htm"
					// CHECKSUM="0A1B" gives "index.htm" and "0A1B"; only the name is lowercased.
					FName = Buffer.substring(file,Buffer.indexOf("\"",file)).toLowerCase();
					int crc   = Buffer.indexOf("CHECKSUM");
					crc = Buffer.indexOf("\"", crc)+1;
					SName = Buffer.substring(crc,Buffer.indexOf("\"",crc));
					FILENAME.addElement(FName);
					CHECKSUM.addElement(SName);
				}
			}
			if (EmptyFile == false)
			{
				ss = 0;
				os = FILENAME.size();
				// listFiles returns null when DirPath is not a readable folder, so ss stays 0 and
				// only the download loop runs.
				if (LocFiles != null) ss = LocFiles.length;

				// The folder name only selects which log labels are printed.
				if(DirPath.indexOf("webfile") != -1)
				{
					LogMgr.log(LogMgr.LogDebug, "WebsLoc =" + " " + ss);
					LogMgr.log(LogMgr.LogDebug, "WebsLst =" + " " + os);
				}
				else
				{
					LogMgr.log(LogMgr.LogDebug, "LogoLoc =" + " " + ss);
					LogMgr.log(LogMgr.LogDebug, "LogoLst =" + " " + os);
				}

				// Search & purge unmatched file in LocalPath
				for (int i = 0; i < ss; i++)
				{
					FName = LocFiles[i].getName();
					int j;
					for (j = 0; j < os; j++)
					{
						// Server names are lowercased, so this exact comparison matches only local
						// names in that lowercase form.
						if (FName.equals(FILENAME.get(j)) == true)
						{
							String localCheckSum = getCheckSum(LocFiles[i].toString());
							String serverCheckSum = CHECKSUM.get(j);
							if (localCheckSum.equals(serverCheckSum) == false)
							{
								// If not the same, download it.
								LogMgr.log(LogMgr.LogDebug, "Checksum A = " + localCheckSum);
								LogMgr.log(LogMgr.LogDebug, "Checksum B = " + serverCheckSum);
								if (downloadFile("http://" + WebIP + "/" + Prepend + "/" + ServerPath + FILENAME.get(j),
								                 FILENAME.get(j),
								                 DirPath) == 1)
								{
								}
							}
							// displayPage receives the server checksum for the page named by
							// HtmlFilename on every match, whether or not a download was needed.
							if (FILENAME.get(j).equals(DmHandler.HtmlFilename))
							{
								LogMgr.log(LogMgr.LogDebug, "HTML: " + FILENAME.get(j) + " downloaded");
								DmHandler.displayPage(CHECKSUM.get(j));
							}
							// The matched entry is removed so that only entries with no local file
							// remain for the download loop.
							FILENAME.remove(j);
							CHECKSUM.remove(j);
							os--;
							// With a match at index k, j ends as k-1 and os as the old size minus
							// 1, so j == os cannot hold; it holds only when the inner loop runs
							// out without a match.
							j--;
							break;
						}
					}
					if (j == os)
					{
						// If local file not in server, delete it.
						File filetodelete = new File(DirPath + FName);
						LogMgr.log(LogMgr.LogTrace, "Delete file = " + DirPath + FName);
						try {filetodelete.delete();} catch(Exception e) {LogMgr.log(LogMgr.LogError, "Unable to delete " + FName);}
					}

				}

				// Download files if not found in local
				for(int xc = 0; xc < os; xc++)
				{
					if (downloadFile("http://" + WebIP + "/" + Prepend + "/" + ServerPath + FILENAME.get(xc),
					                 FILENAME.get(xc),
					                 DirPath) == 1)
					{
					}
					if (FILENAME.get(xc).equals(DmHandler.HtmlFilename))
					{
						DmHandler.displayPage(CHECKSUM.get(xc));
					}
				}
			}
			else
			{
				LogMgr.log(LogMgr.LogDebug, "EMPTY FILE!!!!!!!!!!!!!!");
			}
		}
		catch (Exception e)
		{
			LogMgr.log(LogMgr.LogError, "WebFiles " + e);
		}
		// The lists are cleared and flag is set even when an exception ended the work early.
		FILENAME.clear();
		CHECKSUM.clear();
		this.flag = 1;
	}
}
