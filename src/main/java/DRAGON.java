/*
 * Entry point of the MIDlet: it stores itself in Sprite's static state, gets the main canvas from
 * Sprite.initDevice and keeps track of which displayable should be on screen. startApp shows that
 * displayable and resumes Sprite only when it is the main canvas, while pauseApp pauses Sprite.
 * run is the shared body of background threads; it picks its job from Sprite.threadArg, and the
 * Sprite.platformBusy counter is raised for as long as the job runs.
 */
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class DRAGON extends MIDlet implements Runnable {
    
    // Links to MIDP platform
    private static GameCanvas mainScreen;
    private static Displayable currentDisplayable;
    
    private static boolean showDisplayable = false;
    
    // Constructor
    public DRAGON() {
        Sprite.midlet = this;
        
        // Start main form
        
        mainScreen = Sprite.initDevice();
        
        currentDisplayable = mainScreen;
    }
    
    public void destroyApp(boolean unconditional) { }

    public void pauseApp() {
        Sprite.pause(true);
    }
    
    // Command to request platform to switch to another form
    public void show(Displayable screen) {
        // A null screen is ignored, so the last valid displayable stays current and startApp shows
        // it again later.
        if (screen != null) {
            currentDisplayable = screen;

            // Switch only when it is not already shown
            if (Sprite.display.getCurrent() != screen)
                Sprite.display.setCurrent(screen);
        }
    }
    
    public void startApp() { 
        show(currentDisplayable);
        
        // If main form active then resume it

        if (currentDisplayable == mainScreen) {
            Sprite.resume();            
        }
    }
    
    // Background threads code
    public void run() {
        Sprite.platformBusy++;
        try {
            // Job 0 loads splash frames, 2 opens the platform request from threadParams[0] and
            // then waits 100 ms before shutting audio and exiting, 3 exits at once, 4 runs the
            // worker; other values do nothing.
            switch (Sprite.threadArg) {
               case 0:
                    Sprite.loadSplashFrames();
                    break;
                case 2:
                    platformRequest((String) Sprite.threadParams[0]);
                    Sprite.sleep(100);
                    Audio.shutdown();
                    this.notifyDestroyed();
                    break;
               case 3:
                    Audio.shutdown();
                    this.notifyDestroyed();
                    break;
               case 4:
                   Sprite.runWorker();
                   break;
            }
        } catch (Exception myException) {
        } finally {
            // This runs in finally, so the busy count drops even when the job throws and the
            // exception is swallowed.
            Sprite.platformBusy--;
            // Frees the thread slot indexed by threadArg as it reads at this point.
            Sprite.threads[Sprite.threadArg] = null;
        }
    }
}
