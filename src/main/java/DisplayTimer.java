/*
 * Delays a page change until about three seconds after it was requested, then passes it to
 * BrowserDisplay; the timer calls run once a second. setDisplayPage stores the pending page and
 * sets isChanged, setTime restarts the delay, and run shows the page and then clears the flag, so
 * a newer page overwrites one still pending. All methods are synchronized because the receiver
 * thread sets pages while the timer thread runs.
 */
import java.util.TimerTask;

/*---------------------------------------------------------------------------

	DisplayTimer
	
---------------------------------------------------------------------------*/
class DisplayTimer extends TimerTask
{

	/**********************************************************************/
	/**                                                                  **/
	/**                          Data Members                            **/
	/**                                                                  **/
	/**********************************************************************/

	String sDisplayPage ,sPage;
	long sTimestamp;
	BrowserDisplay sBrowserDisp;
	boolean isChanged;

	/**********************************************************************/
	/**                                                                  **/
	/**                          Public Methods                           **/
	/**                                                                  **/
	/**********************************************************************/

	/*-----------------------------------------------------------------------
		constructor
	-----------------------------------------------------------------------*/
	DisplayTimer(BrowserDisplay br)
	{
		sBrowserDisp= br;
		// The delay starts at construction, so a page set without a later setTime may show on the
		// next tick.
		sTimestamp = System.currentTimeMillis();
		sDisplayPage = null;
		isChanged = false;
	}
	
	public synchronized void setDisplayPage(String page)
	{
		isChanged = true;
		sDisplayPage = page;
		int pageStart = sDisplayPage.indexOf("webfile/");
		// Used only for logging: 8 is the length of "webfile/", so "/x/webfile/a.htm?p" logs as
		// "a.htm?p"; without the marker the whole string is kept.
		sPage = (pageStart >= 0) ? sDisplayPage.substring(pageStart+8) : sDisplayPage;
		LogMgr.log(LogMgr.LogDebug,"DisplayTimer: SetDisplayPage()\n                            Page: "+sPage);
	}
	
	public synchronized void setTime(long timestamp)
	{
		sTimestamp = timestamp;
		long dTime = System.currentTimeMillis() - sTimestamp;
		LogMgr.log(LogMgr.LogDebug,"DisplayTimer: SetTime() dTime " + dTime);
	}
	
	/*-----------------------------------------------------------------------
		TimerTask - main body
	-----------------------------------------------------------------------*/
	public synchronized void run()
	{
		long dTime = System.currentTimeMillis() - sTimestamp;
		try
		{
			// Either sign counts, so a clock set back by more than three seconds also releases the
			// page; with a timestamp of 10000, a tick at 13001 fires.
			if(((dTime<-3000) || (dTime>3000)) && isChanged  && (sDisplayPage != null))
			{				
				LogMgr.log(LogMgr.LogDebug,"DisplayTimer:run(): exceeds 3 secs\n                            Page: "+sPage);
				sBrowserDisp.setURLString(sDisplayPage);
				sBrowserDisp.displayPage(sDisplayPage);
				sDisplayPage = "";
				isChanged = false;
			}
		}
		catch(Exception e)
		{
			LogMgr.log(LogMgr.LogError,"exception e "+e);
		}
		
	} // run()

}

	
/*---------- eof ----------*/
