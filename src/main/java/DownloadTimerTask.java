/*
 * Starts queued downloads from a shared list, at most one per timer tick, while holding a lock
 * shared with the code that fills the list. A tick that finds the lock busy does nothing.
 */
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;

class DownloadTimerTask extends TimerTask {

	List<DownloadFiles> dlList;
	ReentrantLock sLock;

	DownloadTimerTask(List<DownloadFiles> list, ReentrantLock lock) {
		this.dlList = list;
		this.sLock = lock;
	}

	public void run() {
		long timer = 110;	// 110 milliseconds
        if (!this.sLock.tryLock()) return;
        try {
        if (!dlList.isEmpty()) {
    		DownloadFiles currDLFile = this.dlList.get(0);

	        long currSec = System.currentTimeMillis();

	        // Handle the change when user change the time/system time change
	        long sec = currSec - currDLFile.timestamp;

	        // The test uses the distance in either direction, so a clock set back by 110 ms or
	        // more also releases the entry; for example, sec = -200 passes.
	        if ((sec <= -1 * timer) || sec >= timer) {
	            LogMgr.log(LogMgr.LogDebug, "DownloadTimer: Retrieving...");
	            currDLFile.download();

	            // Remove the object out of the list
	            dlList.remove(currDLFile);
	        }
        }
        } finally {
            this.sLock.unlock();
        }
	}
}
