/**
 * 短信计费的替身(stand-in):模拟器没有短信接口,计费服务也不重建,
 * 所以这里从不扣费,约一秒后总是按"未付费"走各调用者原有的失败路径。
 */
final class ChargeTask implements Runnable
{
	// 计费代码:1、2 破解服务,3 战斗复活,4 装备栏,5 魔石栏,7 任务解锁,8 金钱
	byte type;

	public void start()
	{
		// Each start uses a new thread, so the caller's input handling goes on meanwhile.
		new Thread(this).start();
	}

	public void run()
	{
		try
		{
			Thread.sleep(1000L);
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		// After about a second the failure path of the given type always runs, on this thread.
		GameScreen game = GameCanvas.instance.game;
		switch (type)
		{
		case 1:
		case 2:
			GameCanvas.instance.netMenu.state = 10;
			break;
		case 3:
			game.battleScene.lose();
			break;
		case 7:
			game.errandMenu.showText("发送不成功!");
			break;
		default:
			game.menu.showMessage("发送不成功!");
			break;
		}
	}
}
