/**
 * Runs the loading job chosen by GameScreen's load step: step 0 advances progress through three
 * record-initialisation stages, and step 1 reloads the texts and help texts; both then play menu
 * music and set state 4, while any other step does nothing.
 */
final class LoadTask implements Runnable
{
    public final void run()
    {
    	switch(GameScreen.getLoadStep())
    	{
    		case 0:
    			GameScreen.resetProgress(0);
    			try
    			{
    				// Three stages, each waiting until progress reaches its threshold.
    				for(int i = 0; i < 3; i++)
    				{
    					GameScreen.initRecords((byte)i);
    					for(;;)
    					{
    						int threshold = 0;
    						switch(i)
    						{
    							case 0: threshold = 10; break;
    							case 1: threshold = 40; break;
    							case 2: threshold = 55; break;
    						}
    						
    						// Thresholds rise per stage, so stage 1 keeps ticking from where stage
    						// 0 stopped until progress reaches 40.
    						if(GameScreen.getProgress() >= threshold)
    						{
    							break;
    						}
    						Thread.sleep(30L);
    						GameScreen.markDirty(true);
    						GameScreen.nextProgress();
    					}
    				}
    			}
    			
    			catch(InterruptedException e) { }
    			// An interrupt skips the remaining stages but still reaches this menu switch.
    			GameScreen.selectPlayRow(1);
    			GameScreen.state = 4;
    			GameScreen.playMenuMusic(2);
    			GameScreen.markDirty(true);
    			return;
    		
    		case 1:
    			GameScreen.reloadTexts();
    			GameScreen.reloadHelpTexts();
    			GameScreen.playMenuMusic(2);
    			GameScreen.state = 4;
    			break;
    	}
    }	
}
