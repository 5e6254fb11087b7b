final class LoadTask implements Runnable
{
    public final void run()
    {
    	// Values other than 0 and 1 leave this task doing nothing.
    	switch(a.a_6())
    	{
    		case 0:
    			a.a(0);
    			try
    			{
    				// Three stages, each waiting until progress reaches its threshold.
    				for(int i = 0; i < 3; i++)
    				{
    					a.a((byte)i);
    					for(;;)
    					{
    						int threshold = 0;
    						switch(i)
    						{
    							case 0: threshold = 10; break;
    							case 1: threshold = 40; break;
    							case 2: threshold = 55; break;
    						}
    						
    						if(a.b_2() >= threshold)
    						{
    							break;
    						}
    						Thread.sleep(30L);
    						a.a_7(true);
    						a.c();
    					}
    				}
    			}
    			
    			catch(InterruptedException interruptedexception) { }
    			// Reached also after an interrupt, which cuts short any stage still waiting.
    			a.b_3(1);
    			a.a_9 = 4;
    			a.a_8(2);
    			a.a_7(true);
    			return;
    		
    		case 1:
    			a.c_3();
    			a.d_2();
    			a.a_8(2);
    			a.a_9 = 4;
    			break;
    	}
    }	
}
