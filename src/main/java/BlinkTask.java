import java.util.TimerTask;

final class BlinkTask extends TimerTask
{
    int[] enemyStats;
    byte index;
    private byte ticks;
    private short phase;
    private final BattleScene owner;

    BlinkTask(BattleScene battleScene)
    {
        owner = battleScene;
        phase = 1;
    }

    /**
     * Flips enemyStats[11] between 1 and 0 on each tick. After the 11th tick it stops, leaves the
     * value at 0 and clears the enemy image at index.
     */
    public final void run()
    {
        enemyStats[11] = phase;
        phase = (short)(1 - phase);
        ticks++;
        if(ticks > 10)
        {
            cancel();
            enemyStats[11] = 0;
            BattleScene.getEnemyImages(owner)[index] = null;
            owner.deathBlinking = false;
        }
    }
}
