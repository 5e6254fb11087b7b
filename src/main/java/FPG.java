import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class FPG extends MIDlet
{
	private boolean paused = false;
  
  // Reference to MIDlet.
  static FPG instance;
  
  // Reference to game's main Canvas screen.
  private static GameScreen gameScreen;


  public FPG()
  {
  	// startMIDlet fetches the Display through this static reference.
  	instance = this;
  }

  
  // Called when game starts.
  public void startMIDlet()
  {
  	if(gameScreen == null) gameScreen = new GameScreen();  // Create new game canvas.
  	Display.getDisplay(instance).setCurrent(gameScreen); // Set's it on the screen.
    GameScreen.showSplash();
	}
 
 
 	// Called when game resumes
  public void resumeMIDlet()
  {
  	gameScreen.showNotify();
  }
  
  // Get the Display of this MIDlet.
  public Display getDisplay()
  {
  	return Display.getDisplay(this);
  }


  // Called when game ends.
  public void exitMIDlet()
  {
  	if(gameScreen != null)
  	{
  		gameScreen.hideNotify();
  		GameScreen.releaseResources();
  		gameScreen = null;
  	}
  	getDisplay().setCurrent(null);
    // Passing true stops destroyApp from calling back into exitMIDlet.
    destroyApp(true);  //  Cleanup for game end. 
    instance = null;
    notifyDestroyed(); // Unloads the MIDlet from the memory.
    System.gc();
  }


  public void startApp()
  {
  	System.gc();  // Request grabage collection of memory.
  	// Only pauseApp sets this, so the first start builds the canvas.
  	if(paused)
    {
    	resumeMIDlet();                  // Resume paused MIDlet.
    }
    else 
    {
    	startMIDlet(); // Start new MIDlet
    }
    paused = false;
	}
	
	
	public void pauseApp()
	{
		paused = true;
		gameScreen.hideNotify();
	}

 
 
 	public void destroyApp(boolean unconditional)
 	{
 		if(!unconditional)
 		{
 			// Runs exitMIDlet, which calls back here with true, so this never loops.
 			exitMIDlet();
 		}
 		System.gc();
	}

}
