final class ScreenLoader implements Runnable
{
    private final MenuScreen owner;

    public ScreenLoader(MenuScreen menuScreen)
    {
        owner = menuScreen;
        // owner is assigned before the thread starts, so run always sees it.
        new Thread(this).start();
    }

    public final void run()
    {
        // loadResources raises fadeTarget step by step; the intro may end only once introDone is set.
        MenuScreen.loadResources(owner);
        if(GameMIDlet.self.moreSleep)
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
        // Set last, after loadResources returns, so introDone never turns true while loading is
        // still under way.
        owner.introDone = true;
    }
}
