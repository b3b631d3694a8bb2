/*
 * The MIDlet that registers itself ("GMI") and the record storage ("RMSHandler") in the shared
 * AppContext, and switches between a start screen and a camera effects screen. A background thread
 * keeps calling updateAll on whichever WidgetCanvas is visible. The start screen's first updateAll
 * runs the startup sequence, which calls handleCommand("initmain") to build the camera screen and
 * player early; "main" later shows that screen. The lifecycle methods open and close the storage
 * and camera, and destroyApp saves settings.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import ui.WidgetCanvas;

public class FunnyEffects extends MIDlet implements Runnable
{

    private Display display;
    private EffectsScreen cameraScreen = null;
    public AppContext context = null;
    public CameraPlayer cameraPlayer = null;

	private RecordStorage rmsHandler;
    public StartScreen startScreen = null;

    public boolean running = false;
    public Thread thread;

    public FunnyEffects()
    {
		rmsHandler = new RecordStorage();
        context = new AppContext();
        // Both entries must exist before startup, because AppContext.initWidgets looks them up by
        // these keys.
        context.putObject("GMI", this, "GMI");
		context.putObject("RMSHandler", rmsHandler, "RMSHandler");
        display = Display.getDisplay(this);
    }

    protected void startApp() throws MIDletStateChangeException
    {
        Displayable current = display.getCurrent();
		rmsHandler.open();
        // No current displayable means a first launch, so the thread starts and the start screen
        // is shown. On resume, only the camera screen gets its player restarted.
        if (current == null)
        {
            startThread();
            showStartScreen();
        } else
        {
            if (current == cameraScreen)
            {
                try
                {
                    // The player is created again here, since pauseApp closed it.
                    cameraPlayer.start();
                } catch (Exception e)
                {
					System.out.println(e.getMessage());
                }
                display.setCurrent(current);
            }
        }
    }

    protected void pauseApp()
    {
        // The storage is closed here only if a camera player was created, while startApp opens it
        // on every call.
        if (cameraPlayer != null)
        {
            rmsHandler.close();
            cameraPlayer.close();
        }
    }

    protected void destroyApp(boolean flag) throws MIDletStateChangeException
    {
    	// Settings are saved before the loop flag is cleared and the camera and storage are
    	// closed.
    	rmsHandler.saveSettings(context);
    	running = false;
        if (cameraPlayer != null)
        {
            cameraPlayer.close();
        }
		rmsHandler.close();
    }

    public final void quit()
    {
        try
        {
            destroyApp(true);
            notifyDestroyed();
        } catch (Exception e)
        {
			System.out.println(e.getMessage());
        }
    }

    public final void showCamera()
    {
        System.out.println("displayCam");
        // The screen is built on the first call only; later calls show the same screen.
        if (cameraScreen == null)
        {
            cameraScreen = new EffectsScreen(context);
            try
            {
                cameraPlayer = new CameraPlayer(cameraScreen);
                cameraPlayer.start();
                cameraPlayer.startPlayer();
                display.setCurrent(cameraScreen);
                cameraScreen.infoMessage = new String("ready");
            } catch (Exception e)
            {
				System.out.println(e.getMessage());
                // Dropping the screen and closing its player on failure makes the next call retry
                // the whole camera setup.
                if (cameraPlayer != null)
                    cameraPlayer.close();
                cameraScreen = null;
            }
        } else
        {
            display.setCurrent(cameraScreen);
        }
    }

    public final void showStartScreen()
    {
        startScreen = new StartScreen(context);
        display.setCurrent(startScreen);
    }

    public final void handleCommand(String cmd)
    {
        if (cmd.equals("main"))
        {
            showCamera();
            // Cleared only when a camera screen exists after showCamera.
            if (cameraScreen != null)
                cameraScreen.selectionPending = false;
        } else if (cmd.equals("initmain"))
        {
            // Does nothing once a camera screen exists. The screen is built and the player started
            // but not shown, and selectionPending is set here and cleared by "main".
            if (cameraScreen == null)
            {
                // startScreen must already exist, which holds when this command comes from
                // initWidgets running for the start screen.
                startScreen.repaint();
                cameraScreen = new EffectsScreen(context);
                try
                {
                    context.putString("doing", "Init cam...");
                    startScreen.repaint();
                    cameraPlayer = new CameraPlayer(cameraScreen);
                    cameraPlayer.start();
                    cameraPlayer.startPlayer();
                    cameraScreen.selectionPending = true;
                } catch (Exception e)
                {
					System.out.println(e.getMessage());
                    if (cameraPlayer != null)
                        cameraPlayer.close();
                    cameraScreen = null;
                }
            }
        }
    }

    public final void exit()
    {
        quit();
    }

    public final void startThread()
    {
        running = true;
        thread = new Thread(this);
        thread.start();

    }

    public void run()
    {
        Displayable current;
        // Runs until destroyApp clears running, sleeping 1 ms between passes.
        while (running)
        {
            // let the visible widget canvas update itself
            if ((current = display.getCurrent()) != null)
                if (current instanceof WidgetCanvas)
                    ((WidgetCanvas) current).updateAll();
            try
            {
                Thread.sleep(1);
            } catch (Exception e)
            {
            }
        }
    }
}
