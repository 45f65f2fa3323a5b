/*---------------------------------------------------------------------------

	main
	
---------------------------------------------------------------------------*/
public class Client
{
	/**********************************************************************/
	/**                                                                  **/
	/**                          Public Methods                           **/
	/**                                                                  **/
	/**********************************************************************/
	
	public static void main(String args[]) 
	{
		System.out.println("Starting Web Client");
		System.out.println();

		StartupMod startup = new StartupMod();
		// A return value of 1 from Initialize ends the program here, before StartProc is ever
		// called.
		if(startup.Initialize() == 1)
		{
			System.out.println("Terminating...!");
			return;
		}
		
		// The loop has no exit of its own; StartProc is called again each time it returns, for as
		// long as the process lives.
		while (true)
		{
			startup.StartProc();
		}
	}
}

	
/*---------- eof ----------*/
