final class TransitionTask implements Runnable
{
    private final BattleScene owner;

    public TransitionTask(BattleScene battleScene)
    {
        owner = battleScene;
        // owner is assigned before the thread starts, so run always sees it.
        new Thread(this).start();
    }

    public final void run()
    {
        // init() raises progressTarget to 100 on success; paint starts the battle once
        // startRequested is set and the bar is full.
        owner.init();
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
        // If init throws, the thread ends here and startRequested stays false.
        owner.startRequested = true;
    }
}
