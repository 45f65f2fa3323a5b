import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.StringTokenizer;

/**
 * Sends a keep-alive every interval and a usage report every second interval.
 */
public class MonitorStatus implements Runnable {

	DmHndl DmHandler;
	/**
	 * run keeps looping while this is true. Clearing it stops the loop after the current cycle.
	 */
	boolean stopFlag = true;
    int iInterval = 5000;
    int iCounter = 0;

	MonitorStatus(DmHndl pDmHndl) {
		this.DmHandler = pDmHndl;
	}

    /**
     * Converts seconds to milliseconds, for example 5 becomes 5000.
     */
    void setIntervalTime(int iSeconds) { 
        this.iInterval = iSeconds * 1000;
    }

    /**
     * Reads the Use% column from the second line of "df .". For "/dev/sda1 100 40 60 40% /" it
     * returns 40. It returns 0 when that line has 5 or fewer tokens, as happens when df wraps a
     * long device name.
     */
    int getDiskUsedOnLinux() throws Exception {
        int iDiskUsed = 0;
        Process p = Runtime.getRuntime().exec("df .");
        InputStream in = new BufferedInputStream(p.getInputStream());
        StringBuffer fsDetail = new StringBuffer();
        int result;
        while ((result = in.read()) != -1)
        {
            fsDetail.append((char)result);
        }
        String str = fsDetail.toString();
        in.close();

        StringTokenizer line = new StringTokenizer(str, "\n");
        // With no output at all this throws NoSuchElementException, which run catches.
        line.nextToken();   // The first line is the header of the output
        if (line.hasMoreTokens()) {
            String details = line.nextToken();
            StringTokenizer spc = new StringTokenizer(details, " ");
            if (spc.countTokens() > 5) {
                // Skip the first four tokens, the fifth one is taken
                spc.nextToken();
                spc.nextToken();
                spc.nextToken();
                spc.nextToken();

                // Format would be xx%, need to remove the %
                String sfs = spc.nextToken();
                iDiskUsed = Integer.parseInt(sfs.substring(0,sfs.length()-1));
            }
        }
        else {
            throw new Exception("Cannot read the free space");
        }

        return iDiskUsed;
    }

    /**
     * Returns used*100/total from the "Mem:" line of "free -m", truncated. For example, total 8000
     * and used 2000 give 25. A total of 0 throws ArithmeticException.
     */
    int getMemUsedOnLinux() throws Exception {
        int iMemUsed = 0;
        Process p = Runtime.getRuntime().exec("free -m");
        InputStream in = new BufferedInputStream(p.getInputStream());
        StringBuffer memDetail = new StringBuffer();
        int result;
        while ((result = in.read()) != -1)
        {
            memDetail.append((char)result);
        }
        String str = memDetail.toString();
        in.close();

        StringTokenizer line = new StringTokenizer(str, "\n");
        line.nextToken();   // The first line is the header of the output
        if (line.hasMoreTokens()) {
            String details = line.nextToken();
            StringTokenizer spc = new StringTokenizer(details, " ");
            if (spc.countTokens() > 3) {
                // Skip the row label, the 2nd token is the total
                spc.nextToken();

                // Format would be xxxx
                String memTotal = spc.nextToken();

                // Format would be xxxx
                String memUsed = spc.nextToken();
                int total = Integer.parseInt(memTotal);
                iMemUsed = Integer.parseInt(memUsed) * 100 / total;
            }

        }
        else {
            throw new Exception("Cannot get the mem used");
        }
        return iMemUsed;
    }

	public void run() {
		while (this.stopFlag) {
                String data = "";
			try {
                // Sleeping first means the first report comes one interval after start.
                Thread.sleep(this.iInterval);
			}
			catch (Exception e) {
			}
                
                // Any failure in either reading skips both sends for this cycle, the keep-alive
                // included.
                try {
                    // Get the memory used
                    data = "" + this.getMemUsedOnLinux();
                    // Get the disk used
                    data += "," + this.getDiskUsedOnLinux();

                    // The six remaining status fields are always sent as 0.
                    data += ",0,0,0,0,0,0";

                    // The counter cycles 1, 2, 1, 2, so MonitorStat goes every second cycle while
                    // KeepAlive goes every cycle.
                    iCounter++;
                    // Update the rest of the status every second cycle
                    if (iCounter == 2) {
					    DmHandler.send(DmHandler.MonitorStat, data);
                    }

					DmHandler.send(DmHandler.KeepAlive, "");

                    if (iCounter >= 2) {
                        iCounter = 0;
                    }

				} 
				catch (Exception e) {
				}
		}
	}
}
