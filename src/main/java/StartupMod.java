/*
 * Drives the client's lifecycle. Initialize reads jmon.ini, sets up logging and creates the
 * display. StartProc then finds the device manager through the load balancer, starts the manager
 * connection and reports this host's MAC address and version. StartProc blocks while StopFlag
 * stays true, then tears down the load balancer socket, the connection handler and the status
 * monitor and sleeps for a randomized delay, leaving state from which it can be called again.
 */
import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

public class StartupMod
{

        Integer    KeepAlive;
        Integer    DcTimeout;
        Integer    EmptyRow;
        Integer    SystemStatus;
        String     Files;
        String     Path;
        String     Prepend;
        String     PowerOnOffTime;
        String     CurrDir;
        String     LogDir;
        int        LogFileMax;
        private String         MulticastIP;
        private Integer         LoadBalancePort;
        private Integer         LocalPort;
        private String         DeviceMgrIP;
        /**
         * Zero means no device manager has been found yet; ConnectLoadBal repeats until a reply
         * gives a nonzero port.
         */
        private Integer         DeviceMgrPort = 0;
        private Integer         LogLevel;

        int SizeX;
        int SizeY;
        private Integer ResetProcTime;
        DmHndl DmHandler;
        LoadBalHndl LoadBalance = null;
        MonitorStatus ProcStat = null;
        BrowserDisplay BrowserDisp;

        boolean StopFlag;

        StartupMod()
        {
                LoadBalancePort = 0;
                // Default log level until the ini file sets one.
                LogLevel = LogMgr.LogDebug;
                StopFlag = true;
                DeviceMgrIP = "";
                DmHandler = null;
                ProcStat = null;
        }

        /**
         * Returns 0 on success and 1 when the file cannot be opened or any required key is missing
         * or not a number. A missing SizeX or SizeY falls back to the screen size.
         */
        private int ReadIniFile()
        {
                int resVal = 1;
                FileParser fp = new FileParser();
                resVal = fp.open("jmon.ini");
                if (resVal == 1)
                {
                        return resVal;
                }
                try
                {
                        MulticastIP = fp.get("Config", "MulticastIP");
                        LoadBalancePort = Integer.parseInt(fp.get("Config", "LoadBalancePort"));
                        LocalPort = Integer.parseInt(fp.get("Config", "LocalPort"));
                        Prepend = fp.get("Config", "Prepend");

                        LogDir = fp.get("Config", "LogDirectory");
                        // Set before LogMgr.init, because init creates the first log file in this
                        // directory.
                        LogMgr.setLogDir(LogDir);
                        LogFileMax = Integer.parseInt(fp.get("Config", "LogFileMax"));

                        LogMgr.init(fp.get("LG", "Broadcast"),
                          Integer.parseInt(fp.get("LG", "Port")),
                          Integer.parseInt(fp.get("LG", "Channel")),
                          fp.get("LG", "LogPrepend"));

                        LogMgr.setLogDir(LogDir);
                        LogMgr.setLogSize(LogFileMax);
                        LogLevel = Integer.parseInt(fp.get("Config", "LogLevel"));
                        LogMgr.setLogLevel(LogLevel);
                        // From here on, log lines go to the file, because init has opened it.
                        LogMgr.log(LogMgr.LogInfo, "");
                        LogMgr.log(LogMgr.LogInfo, "--------- JMON Version [" + Version.version + "] ---------");

                        try {
                            File curFold = new File (".");
                            // Takes the canonical path without its first character and adds a
                            // slash; for example, /home/app becomes home/app/.
                            CurrDir = curFold.getCanonicalPath().substring(1) + "/";
                        } catch (Exception e)
                        {}
                        try {
                            SizeX = Integer.parseInt(fp.get( "Config", "SizeX"));
                            SizeY = Integer.parseInt(fp.get( "Config", "SizeY"));
                        } catch (Exception e) {
                            SizeX = 0;
                            SizeY = 0;
                        }

                        // A zero for either size, whether from the file or from a failed parse,
                        // means the full screen size is used.
                        if (SizeX == 0 || SizeY == 0) {

                            Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
                            SizeX = (int) screenSize.getWidth();
                            SizeY = (int) screenSize.getHeight();
                        }

                        ResetProcTime = Integer.parseInt(fp.get( "Config", "ReconnectTime"));
                        // Values outside 2..1000 become 10; this value scales the retry delay at
                        // the end of StartProc.
                        if (ResetProcTime < 2 || ResetProcTime > 1000) {
                            ResetProcTime = 10;
                        }

                        LogMgr.log(LogMgr.LogInfo, "LogDirectory: [" + LogDir + "]");
                        LogMgr.log(LogMgr.LogInfo, "LogFileMax: [" + LogFileMax + "]");
                        LogMgr.log(LogMgr.LogInfo, "LogLevel: [" + LogLevel + "]");
                        LogMgr.log(LogMgr.LogInfo, "MulticastIP: [" + MulticastIP + "]");
                        LogMgr.log(LogMgr.LogInfo, "LoadBalancePort: [" + LoadBalancePort + "]");
                        LogMgr.log(LogMgr.LogInfo, "LocalPort: [" + LocalPort + "]");
                        LogMgr.log(LogMgr.LogInfo, "Prepend: [" + Prepend + "]");
                        LogMgr.log(LogMgr.LogInfo, "ReconnectTime: [" + ResetProcTime + "]");
                }
                catch (Exception e)
                {
                        System.err.println(e);
                        resVal =  1;
                }
                return resVal;
        }


        /**
         * Returns 0 once the load balancer names a manager with a nonzero port, or 1 on any
         * exception, including a 10-second receive timeout. Each attempt first waits 10 seconds,
         * and the socket is closed on both paths.
         */
        private int ConnectLoadBal() {
                if (DmHandler != null && DmHandler.StopFlag == true)
                {
                  return 1;
                }
                try {
                      LoadBalance = new LoadBalHndl(MulticastIP, LocalPort);
                      StringBuffer ip = new StringBuffer();
                      StringBuffer port = new StringBuffer();
                      do {
                        LogMgr.log(LogMgr.LogInfo, "Trying to Connect LB...");
                        Thread.sleep(10000L);
                        LoadBalance.connect(LoadBalancePort, ip, port);
                        // trim drops the zero padding that recvRespLoc appends with the address.
                        DeviceMgrIP = ip.toString().trim();
                        DeviceMgrPort = Integer.parseInt(port.toString());
                      } while (DeviceMgrPort == 0);
                      if (LoadBalance != null)
                      {
                              LoadBalance.closeSocket();
                              LoadBalance = null;
                      }
                      StopFlag = true;
                      return 0;
                } catch (Exception e) {
                        LogMgr.log(LogMgr.LogInfo, "[Exception] " + e.toString() );
                        if (LoadBalance != null)
                        {
                                LoadBalance.closeSocket();
                                LoadBalance = null;
                        }
                        return 1;
                }
        }

        /**
         * Returns the ini status; the display is created only when the file was read in full.
         */
        int Initialize()
        {
                int status = this.ReadIniFile();
                if (status != 0)
                {
                        System.out.println();
                        System.out.println("Error when reading ini file");
                        return status;
                }

                BrowserDisp = new BrowserDisplay();

                return status;
        }

        /**
         * Returns early, with no teardown, when a handler is held with its StopFlag true or the
         * load balancer step fails. Otherwise it runs until StopFlag clears or an exception
         * occurs, then tears down and waits.
         */
        void StartProc()
        {
            int sleepms = 100;

            if (DmHandler != null && DmHandler.StopFlag == true)
            {
                return;
            }

            if (ConnectLoadBal() == 1)
            {
                return;
            }
            try
            {
                LogMgr.log(LogMgr.LogInfo, "Trying to Connect DM...");
                if (DmHandler == null) {
                      DmHandler = new DmHndl (this, DeviceMgrIP, DeviceMgrPort);
                }
                Thread t = new Thread(DmHandler);
                t.start();
  
                ProcStat = new MonitorStatus(DmHandler);

                // Get the MAC Address of the device and send to DM
                InetAddress ip = InetAddress.getLocalHost();
                NetworkInterface network = NetworkInterface.getByInetAddress(ip);
                // getByInetAddress returns null when no interface holds the address, and this
                // check keeps that null from being dereferenced.
                byte[] mac = (network != null) ? network.getHardwareAddress() : null;
                // A host name on loopback gives no hardware address: take the first card that has one
                for (Enumeration<NetworkInterface> nics = NetworkInterface.getNetworkInterfaces(); mac == null && nics.hasMoreElements(); )
                    mac = nics.nextElement().getHardwareAddress();
                String mcAdd = "";
                for (int i = 0; mac != null && i < mac.length; i++) {
                    // Each byte becomes two uppercase hex digits with dashes between them, as in
                    // 00-1A-2B-3C-4D-5E. When no MAC is found, mcAdd stays empty and is sent as it
                    // is.
                    mcAdd += String.format("%02X%s", mac[i], (i < mac.length - 1) ? "-" : "");		
                }
                LogMgr.log(LogMgr.LogInfo, "MAC Address = " + mcAdd);
                DmHandler.send(DmHandler.SetMacAddr, mcAdd);

                // Get the Version and send to DM
                LogMgr.log(LogMgr.LogInfo, "Version = " + Version.version);
                DmHandler.send(DmHandler.ProgVersion, Version.version);

                // Blocks this caller for as long as StopFlag stays true, checking once a second.
                while (StopFlag)
                {
                        Thread.sleep(1000);
                }
            }
            catch (Exception e)
            {
                LogMgr.log(LogMgr.LogInfo, "[Exception] StartupMod StartProc: " + e.toString() );
            }

            if (LoadBalance != null)
            {
                  LoadBalance.closeSocket();
            }
            LoadBalance = null;
		
            if (DmHandler != null)
            {
                  // Clearing stopFlag ends the MonitorStatus run loop after its current cycle, and
                  // DmHandler.StopFlag is cleared in the same way. Both references are then
                  // dropped, so the next call builds new objects.
                  DmHandler.StopFlag = false;
            }
            DmHandler = null;
            if (ProcStat != null)
            {
                  ProcStat.stopFlag = false;
            }
            ProcStat = null;

            try {
                // Retry in <ResetProcTime> * rand(100, 1000) ms
                sleepms = ResetProcTime * (int) (100.0 + Math.random() * 900.0);
                LogMgr.log(LogMgr.LogWarn, "StartProc End, Reset in " + sleepms + " ms");
                Thread.sleep(sleepms);
            } 
            catch (Exception e)
            { 
            }
        }
}
