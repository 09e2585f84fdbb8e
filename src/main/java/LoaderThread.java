/**
 * Loads the overlay and progress-bar images onto the menu, then starts a thread that runs this
 * object. The thread calls the menu's switchState, sleeps 200 ms when moreSleep is set, and then
 * sets fadeDone. An interrupted sleep only prints its stack trace.
 */
final class LoaderThread implements Runnable
{
    private Thread thread;
    private final GameMenuScreen owner;

    public LoaderThread(GameMenuScreen gameMenuScreen)
    {
        owner = gameMenuScreen;
        thread = null;
        GameMenuScreen.setOverlayImage(owner, GraphicsUtil.loadImage("/sys/sword.ps"));
        GameMenuScreen.setProgressBarImage(owner, GraphicsUtil.loadImage("/sys/swordred.ps"));
        thread = new Thread(this);
        thread.start();
    }

    public final void run()
    {
        owner.switchState();
        if(GameMIDlet.self.moreSleep == true)
        {
            try
            {
                Thread.sleep(200L);
            }
            catch(InterruptedException ex)
            {
                ex.printStackTrace();
            }
        }
        owner.fadeDone = true;
    }
}
