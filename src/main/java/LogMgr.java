/*
 * Writes timestamped, level-tagged lines to a daily file in the log directory, printing to
 * standard output before any file is open, and can also copy messages as UDP packets to a log
 * receiver. All state is static. init opens the UDP socket and the first file, then starts a
 * thread that reopens the file every second, so a date change moves output to a new file. File
 * writes and file swaps are serialized on lock, and the UDP header is built once and placed before
 * every packet.
 */
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Calendar;

class LogMgr implements Runnable {

        static final int LogError = 0;
        static final int LogWarn  = 1;
        static final int LogInfo  = 2;
        static final int LogDebug = 3;
        static final int LogTrace = 4;

        /**
         * When LogFlag is zero, only error and warning messages are copied over UDP.
         */
        static int LogFlag = 0;
        static int LogLevel = 0;
        static String LogDir = "log";
        static int LogMaxSize = 0;
        static int LogNum = 0;
        static String LogDate;

        static boolean StopFlag = true;
        static Thread LogHndl = null;
        static File outFile = null;
        static PrintWriter outStr = null;
        static Object lock = new Object();

        static InetAddress lgIP;
        static int lgPort;
        static DatagramSocket lgSock = null;
        /**
         * Fixed 100-byte header that starts every UDP log packet; initDebugMsg fills it.
         */
        static byte [] header = new byte[100];


        /**
         * Builds the yyyyMMdd date. On a new date it resets LogNum, drops outFile and runs the
         * cleanup script once. It then opens the day's file for appending, closing the old writer
         * only after the new one is in place, so no log call under lock meets a closed stream.
         */
        static void createNewFile() {
                Calendar nowReal = Calendar.getInstance();
                String str = String.format("%04d", nowReal.get(Calendar.YEAR));
                str += String.format("%02d", nowReal.get(Calendar.MONTH) + 1);
                str += String.format("%02d", nowReal.get(Calendar.DATE));
            if (!str.equals(LogDate)) {
                LogDate = str;
                LogNum = 0;
                synchronized(lock) {
                	outFile = null;
                }
                try
                {
                   Runtime.getRuntime().exec("./bin/cleanup.sh");
                }
                catch (Exception e) { }
            }

                // Runs on every call, so a removed directory is created again and the writer is
                // reopened each second by the run loop.
                File logPath = new File(LogDir);
                if (!logPath.exists())
                        logPath.mkdir();
                String prepend = "./" + LogDir + "/webclnt";
                String fileName = prepend + str;
                fileName += ".log";
                synchronized(lock) {
                	outFile = new File(fileName);
                	try
                	{
                		PrintWriter oldStr = outStr;
                		outStr = new PrintWriter(new FileOutputStream(outFile, true));
                		if (oldStr != null) oldStr.close();
                	}
                	catch (Exception e) {
                		// This log call takes lock again, which works because Java monitors are
                		// reentrant.
                		log (LogError, "Unable to open file " + e);
                	}
                }
        }

        /**
         * An empty broadcast address leaves lgSock null, which turns off UDP copies; the file and
         * the rollover thread start either way.
         */
        static void init(String pLgBrdIP, int pLgPort, int pLgChnl, String pPrepnd) {
                if (pLgBrdIP.isEmpty() != true)
                {
                       try {
                        lgSock = new DatagramSocket();
                        lgIP = InetAddress.getByName(pLgBrdIP);
                        lgPort = pLgPort;
                        initDebugMsg(pPrepnd, pLgChnl);
                    } catch (Exception e) {
            log(LogError, " " + e);
                    } 
                }
                createNewFile();
                LogHndl = new Thread(new LogMgr());
                LogHndl.start();
        }

        /**
         * Header layout: bytes 0-3 hold the value 4, bytes 4-19 hold the prefix padded with zeros,
         * bytes 20-32 hold the fixed file name, bytes up to 83 are zero, bytes 84-87 hold the
         * channel big-endian, and bytes 88-99 are zero.
         */
        static void initDebugMsg(String pPrepnd, int pChl) {
                header[0] = 0;
                header[1] = 0;
                header[2] = 0;
                header[3] = 4;                  //  trace
                int j = 4;
                System.arraycopy(pPrepnd.getBytes(), 0, header, j, pPrepnd.length());
                for( j+=pPrepnd.length(); j < 20; j++ )
                {
                      header[j] = 0;
                }
                String fileName = "webclient.log";
                System.arraycopy(fileName.getBytes(), 0, header, j, 13);
                for( j += 13; j < 84; j++ )
                {
                      header[j] = 0;
                }
                header[84] = (byte) ((pChl) >>> 24);
                header[85] = (byte)((pChl) >>> 16);
                header[86] = (byte)((pChl) >>> 8);
                header[87] = (byte)(pChl);
                for( j = 88; j < 92; j++ )
                {
                      header[j] = 0;
                }
                for( j = 92; j < 96; j++ )
                {
                      header[j] = 0;
                }
                for( j = 96; j < 100; j++ )
                {
                      header[j] = 0;
                }
        }

        static void setServerLog(int pFlag) {
                LogFlag = pFlag;
        }

        static void setLogDir(String pLogDir) {
                LogDir = pLogDir;
        }

        static void setLogSize(int pLogSize) {
                LogMaxSize = pLogSize;
        }

        /**
         * Clamps the level into LogError..LogTrace; for example, 9 becomes 4 and -1 becomes 0.
         */
        static void setLogLevel(int pLevel) {
                if (pLevel < LogError) {
                        LogLevel = LogError;
                }
                else if (pLevel > LogTrace) {
                        LogLevel = LogTrace;
                }
                else {
                        LogLevel = pLevel;
                }
        }

        /**
         * Once a file is open, levels above LogLevel return before both the file write and the UDP
         * copy. While no file is open, every level goes to standard output.
         */
        static void log(int pLevel, String pMsg) {
                String output = dateNow();
                switch (pLevel)
                {
                case LogError:
                        output += " [Error] " + pMsg;
                        break;
                case LogWarn:
                        output += " [Warn ] " + pMsg;
                        break;
                case LogInfo:
                        output += " [Info ] " + pMsg;
                        break;
                case LogDebug:
                        output += " [Debug] " + pMsg;
                        break;
                case LogTrace:
                        output += " [Trace] " + pMsg;
                        break;
                }
                if (outStr == null)
                {
                              System.out.println(output);
                }
                else if (outStr != null)
                {
                        if (pLevel > LogLevel)
                        {
                                return;
                        }
                        synchronized(lock) {
                					try
                					{
                						outStr.println(output);
                						outStr.flush();
                					}
                					catch (Exception e) {}
                				}
                }

                if ((LogFlag == 0 && pLevel >= LogInfo) || (lgSock == null)) {
                	        return;
                }

                // LoadBalHndl.localIP is null until composeMsg runs, so packets sent earlier carry
                // "[null]".
                String str = "[" + LoadBalHndl.localIP + "] " + pMsg;
                // The message part of the packet holds at most 1024 bytes
                byte [] msg = str.getBytes();
                // Messages over 1024 bytes are cut and shorter ones are padded with zeros, so
                // every packet is 1124 bytes; for example, a 30-byte message fills bytes 100-129
                // and the rest are zero.
                int len = Math.min(msg.length, 1024);
                int i = 100;
                byte [] buf = new byte[1124];
                System.arraycopy(header, 0, buf, 0, i);
                System.arraycopy(msg, 0, buf, i, len);
                for(i += len; i < 1124; i++ )
                {
                      buf[i] = 0;
                }
                try {
                        DatagramPacket pkt = new DatagramPacket(buf, buf.length, lgIP, lgPort);
                        lgSock.send(pkt);
                } catch (Exception e) {
                        System.err.println(e);
                }
        }

        // Get date time now
        public static String dateNow() {
                Calendar nowReal = Calendar.getInstance();
                SimpleDateFormat dateFormat = new SimpleDateFormat(
                                "yyyy-MM-dd HH:mm:ss");
                return dateFormat.format(nowReal.getTime());
        }

        /**
         * Checks the date every second. Only an exception, such as an interrupt during sleep, ends
         * the loop, through the catch.
         */
        public void run() {
                LogMgr.log(LogDebug, "Starting log thread");
                try
                {
                        while(true)
                        {
                                Thread.sleep(1000);
                                createNewFile();
                        }
                }
                catch (Exception e) {
                        LogMgr.log(LogDebug, "InterruptException for log thread is called");
                }
                LogMgr.log(LogDebug, "Log thread Terminated");
        }

        /**
         * Setting outStr to null sends later log calls to standard output.
         */
        static void close()
        {
          if (outStr != null)
          {
            outStr.close();
          }
          outStr = null;
        }
}
