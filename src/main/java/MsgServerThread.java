/*
 * Runs one HTTP POST exchange with the game server on a background thread, for login, save upload,
 * save download, registration, coin query, payment, service query and resume. connect stores the
 * request type and starts run, which opens the connection and sets headers. sendRequest then
 * writes a short type code followed by type-specific fields. While the request is still pending,
 * handleResponse reads the whole body and parses a short result code into static fields of
 * AccountScreen and GameState and into the net menu's step and state. netMenu.requestPending
 * allows one request at a time, and retryHint records a letter naming where a failure happened.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

/*
 *通信操作线程
 *提供给游戏的网络业务
 *1.提交用户名密码,2.文件上传(本地进度存储至网络),3.文件下载(文件从网络下载到本地),4用户注册功能,
 *5查询用户游戏币,6付款破解密码字符串或解锁关卡,7查询用户功能使用情况
 *8断电重玩
 */
public final class MsgServerThread implements Runnable {

	/**
	 * Replaced on each accepted connect call, so only the newest thread is referenced.
	 */
	private Thread thread;

	/**
	 * Set by connect before the thread starts, and read by both sendRequest and handleResponse to
	 * choose the body layout.
	 */
	private short netType; //连接操作网络动作类型
	private HttpConnection connection;
	/**
	 * Static, so the payType sent with a type 6 request is still known when the reply is handled;
	 * it picks the reward branch.
	 */
	private static int gameMode; //付款消费方式标志

	private static String ip = "203.0.113.1:80"; //服务器地址

	private static String intranetUrl = "http://10.0.0.172:80/wap/MsgServer.do";
	private static String url = "http://203.0.113.1/wap/MsgServer.do";
	private static String path = "/wap/MsgServer.do";

	private boolean useIp = true; //为真时使用url,否则使用网关地址

	/**
	 * Rebuilds both endpoints from GameState's host and path, so every new instance overwrites the
	 * static defaults; ip also becomes the X-Online-Host header value.
	 */
	public MsgServerThread() {
		ip = GameState.serverHost;
		path = GameState.serverPath;
		intranetUrl = "http://10.0.0.172:80" + path;
		url = "http://" + ip + path;

	}

	/**
	 * While another request is pending nothing is sent: retryHint gets an 'a' marker and
	 * disconnect runs. Otherwise requestPending is set before the thread starts.
	 */
	public final void connect(int type) {
		if (!GameCanvas.instance.netMenu.requestPending) {
			netType = (short) type;
			AccountScreen.errorMessage = "";
			thread = null;
			thread = new Thread(this);
			GameCanvas.instance.netMenu.requestPending = true;
			thread.start();
		} else {
			AccountScreen.retryHint = "a已打开线程";
			disconnect();
		}
	}

	//连接网络的,新开的一个线程
	public void run() {
		try {
			String serviceUrl = useIp ? url : intranetUrl;
			int mode = Connector.READ_WRITE;
			boolean validate = true;
			//连接所要使用的协议类型                             
			XConnection smsConnection = new XConnection();
			// A URL starting with "sms" uses the XConnection object instead of Connector.open; the
			// XConnection is created either way.
			if (serviceUrl.startsWith("sms"))
				this.connection = (HttpConnection) smsConnection;
			else
				this.connection = (HttpConnection) Connector.open(serviceUrl, mode,
						validate);

			this.connection.setRequestMethod(HttpConnection.POST);
			this.connection.setRequestProperty("Connection", "close");
			this.connection.setRequestProperty("Pragma", "no-cache");
			this.connection.setRequestProperty("User-Agent",
					"Profile/MIDP-2.0 Configuration/CLDC-1.0");
			this.connection.setRequestProperty("Content-Language", "zh-cn");
			this.connection.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			this.connection.setRequestProperty("Accept", "text/plain");
			this.connection.setRequestProperty("X-Online-Host", ip);
			// The body must be written before getResponseCode, because asking for the response
			// code ends the request phase of an HttpConnection.
			this.sendRequest();

			// sendRequest's failure path calls disconnect, which nulls connection, so this check
			// skips the response in that case.
			if (this.connection != null) {
				int hrc = this.connection.getResponseCode();
				// A non-200 code records 'b' plus the code and disconnects; since disconnect nulls
				// the connection, handleResponse returns at once even if requestPending is still
				// true.
				if (hrc != HttpConnection.HTTP_OK) {
					AccountScreen.retryHint = new StringBuffer().append("b")
							.append(hrc).toString();
					disconnect();
				}
				if (GameCanvas.instance.netMenu.requestPending) {
					handleResponse();
				}
			}
		} catch (Exception e) {
			// Any exception while opening, configuring or reading the status records 'c' with the
			// exception text before the short pause.
			AccountScreen.retryHint = new StringBuffer().append("c")
					.append(e.toString()).toString();
			disconnect();
			try {
				Thread.sleep(50);
			} catch (Exception ex) {
				AccountScreen.retryHint = new StringBuffer().append("d")
						.append(e.toString()).toString();
				disconnect();
			}
		} finally {
			// Closes whatever connection is still open on every exit path; errors while closing
			// are ignored.
			try {
				if (connection != null) {
					connection.close();
				}
				connection = null;
			} catch (Exception e) {
			}
		}
	}

	//发送数据到网络
	private synchronized void sendRequest() {
		DataOutputStream output = null;
		OutputStream out = null;
		try {
			out = connection.openOutputStream();
			output = new DataOutputStream(out);
			System.out.println("连接类型netType=" + netType);
			// Every body starts with the request type as a two-byte short; each writeUTF field
			// that follows carries a two-byte length prefix.
			output.writeShort(netType);
			byte[] btGameData = null;
			byte[] empty = new byte[] { 0 };
			switch (netType) {
			case 1: //用户登录
				output.writeUTF(AccountScreen.userName);
				output.writeUTF(AccountScreen.password);
				output.writeUTF(AccountScreen.gameCode);
				break;
			case 2: //上传存档数据
				output.writeUTF(AccountScreen.userId);
				output.writeUTF(AccountScreen.gameCode);
				btGameData = null;
				RecordStore rs = null;
				RecordEnumeration re = null;
				// Only the first record the enumeration returns is uploaded; download recreates
				// the store with a single record, so that record is the save.
				try {
					rs = RecordStore.openRecordStore(GameState.saveStoreName,
							false);
					re = rs.enumerateRecords(null, null, false);
					// 读取第一条记录
					if (re.hasNextElement()) {
						btGameData = rs.getRecord(re.nextRecordId());
					}
					rs.closeRecordStore();
				} catch (RecordStoreFullException e) {
					e.printStackTrace();
				} catch (RecordStoreNotFoundException e) {
					e.printStackTrace();
					// A missing save store is rethrown to the outer catch, so retryHint gets 'f'
					// and nothing more is written; other store errors leave btGameData null.
					throw e;
				} catch (RecordStoreException e) {
					e.printStackTrace();
				}
				if (btGameData != null) {
					output.write(btGameData);
				}
				// One zero byte always ends the upload body, even when no save record was read.
				output.write(empty);
				break;
			case 3: //下载服务器晚保存的存档数据
				output.writeUTF(AccountScreen.userId);
				output.writeUTF(AccountScreen.gameCode);
				break;
			case 4: //注册用户
				output.writeUTF(AccountScreen.userName);
				output.writeUTF(AccountScreen.password);
				output.writeUTF(AccountScreen.confirmPassword);
				output.writeUTF(AccountScreen.phone);
				break;
			case 5: //查询用户游戏币点数
				output.writeUTF(AccountScreen.userId);
				break;
			case 6: //发送付款消费标志
				output.writeUTF(AccountScreen.userId); //用户ID
				output.writeUTF(AccountScreen.gameCode); //游戏代码
				gameMode = AccountScreen.payType;
				System.out.println(gameMode);
				output.writeInt((int) (gameMode));
				break;
			case 7: // 查询用户功能使用情况
				output.writeUTF(AccountScreen.userId); //用户ID
				output.writeUTF(AccountScreen.gameCode); //游戏代码
				break;
			case 8: // 断电重玩
				output.writeUTF(AccountScreen.userId); //用户ID
				output.writeUTF(AccountScreen.password); //用户密码
				output.writeUTF(AccountScreen.gameCode); //游戏代码
				break;
			default:
				break;
			}
			// Closing the data stream also closes the connection's output stream, which finishes
			// the request body.
			try {
				output.close();
			} catch (Exception e) {
				AccountScreen.retryHint = new StringBuffer().append("e")
						.append(e.toString()).toString();
				disconnect();
			}
		} catch (Exception e) {
			AccountScreen.retryHint = new StringBuffer().append("f")
					.append(e.toString()).toString();
			disconnect();
		}
	}

	//接收服务器响应
	private synchronized void handleResponse() {
		InputStream in = null;
		try {

			if (connection == null) {
				return;
			}
			try {
				in = this.connection.openInputStream();
				// getLength gives the Content-Length header, or -1 when it is unknown; only a
				// positive length is read, so a reply without that header takes the else branches
				// further down.
				int fileLength = (int) this.connection
						.getLength();
				DataInputStream inputCostData = null;
				byte[] networkReceiveData = null;

				int offset = 0;
				int len = 0;
				if (fileLength > 0) {
					networkReceiveData = new byte[fileLength];
					// read may return fewer bytes than asked, so the loop resumes at offset until
					// fileLength bytes have arrived; for example, reads of 10 then 5 bytes fill a
					// 15-byte body in two passes. An early end raises EOFException, which is
					// caught below as 'i'.
					while (offset != fileLength && len != -1) {
						len = in.read(networkReceiveData, offset, fileLength
								- offset);
						if (len == -1) throw new EOFException();
						offset += len;
					}
					inputCostData = new DataInputStream(
							new ByteArrayInputStream(networkReceiveData));

					//读取连接结果
					short connectResult = inputCostData.readShort();
					System.out.println("连接结果connectResult=" + connectResult);

					// Result 1 means success; any other value goes to the payment failure branch
					// or the generic failure branch.
					if (connectResult == 1) {

						switch (netType) {
						case 1: //用户登录
							AccountScreen.userId = inputCostData.readUTF();
							AccountScreen.announcement = inputCostData.readUTF();
							AccountScreen.userLevel = inputCostData.readShort();
							AccountScreen.requiredLevel = inputCostData
									.readShort();
							System.out.println("用户ID登陆成功.userName="
									+ AccountScreen.userName + ",userID="
									+ AccountScreen.userId + ",公告="
									+ AccountScreen.announcement);

							// Login picks the next page from netMenu.mode. Mode 1 goes to step 5
							// when pendingMode is 5 and to step 6 otherwise. Mode 2 goes to step 9
							// for a null or empty announcement and to step 8 otherwise. Any other
							// mode reshows the current step.
							if (GameCanvas.instance.netMenu.mode == 1) {
								if (GameCanvas.instance.netMenu.pendingMode == 5)
									GameCanvas.instance.netMenu.step = 5;
								else
									GameCanvas.instance.netMenu.step = 6;
							} else if (GameCanvas.instance.netMenu.mode == 2) {
								if (AccountScreen.announcement == null
										|| AccountScreen.announcement.equals("")) {
									GameCanvas.instance.netMenu.step = 9;
								} else
									GameCanvas.instance.netMenu.step = 8;
							}
							GameCanvas.instance.netMenu.showPage(GameCanvas.instance.netMenu.step);
							break;
						case 2: //上传存档数据
							if (connectResult == 0) {
								Alert al = new Alert("记录上传", "上传失败,服务器端反馈为"
										+ connectResult, null, AlertType.INFO);
								GameMIDlet.disp.setCurrent(al);
							} else { //上传成功
								// A successful upload advances the net menu to step 12.
								GameCanvas.instance.netMenu.step = 12;
								GameCanvas.instance.netMenu.showPage(GameCanvas.instance.netMenu.step);
							}
							break;
						case 3: // 下载存档数据
							if (connectResult == 0) {
								Alert al = new Alert("记录下载",
										"下载错误,服务器上没有记录", null, AlertType.INFO);
								GameMIDlet.disp.setCurrent(al);
							} else {
								// The body holds the 2-byte result, the save bytes and 1 trailing
								// byte, so a 103-byte reply carries a 100-byte save.
								byte[] saveData = new byte[fileLength - 3]; //gameData长度:除去结果2字节与结尾1字节
								byte[] end = new byte[1];
								// The whole body is already in memory, so read fills saveData in
								// one call.
								inputCostData.read(saveData);
								inputCostData.read(end);
								RecordStore rs = null;
								//重新创建纪录集
								try {
									// Opening with create before deleting means deleteRecordStore
									// never meets a missing store. The reopened store is empty, so
									// the downloaded save becomes its only record, which is the
									// one upload later reads first.
									rs = RecordStore.openRecordStore(
											GameState.saveStoreName, true);
									rs.closeRecordStore();
									RecordStore.deleteRecordStore(GameState.saveStoreName);
									rs = RecordStore.openRecordStore(
											GameState.saveStoreName, true);
								} catch (RecordStoreFullException e) {
									e.printStackTrace();
								} catch (RecordStoreNotFoundException e) {
									e.printStackTrace();
								} catch (RecordStoreException e) {
									e.printStackTrace();
								}
								ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
								DataOutputStream dataOutput = new DataOutputStream(
										byteOutput);
								System.out.println("btGameData len="
										+ saveData.length);
								try {
									// 添加纪录到纪录集
									rs.addRecord(saveData, 0, saveData.length);
									// 关闭纪录集
									rs.closeRecordStore();
								} catch (RecordStoreNotOpenException e) {
									e.printStackTrace();
									// Store errors are rethrown to the 'i' catch, which leaves
									// hasSave and the step unchanged.
									throw e;
								} catch (RecordStoreFullException e) {
									e.printStackTrace();
									throw e;
								} catch (RecordStoreException e) {
									e.printStackTrace();
									throw e;
								}
								// Set only after the record has been stored and the store closed.
								GameCanvas.instance.menuScreen.hasSave = true;
								GameCanvas.instance.netMenu.step = 13;
								GameCanvas.instance.netMenu.showPage(GameCanvas.instance.netMenu.step);
							}
							break;
						case 4: //注册用户
							AccountScreen.userId = inputCostData.readUTF();
							GameCanvas.instance.netMenu.step = 3;
							GameCanvas.instance.netMenu.showPage(GameCanvas.instance.netMenu.step);
							break;
						case 5: // 查询用户游戏币点数
							AccountScreen.coins = inputCostData.readInt();
							GameCanvas.instance.netMenu.step = 11;
							GameCanvas.instance.netMenu.showPage(GameCanvas.instance.netMenu.step);
							break;
						case 6:// 付款消费查询返回
							AccountScreen.coins = inputCostData.readInt();
							System.out.println("破解成功.userLegameMoney="
									+ AccountScreen.coins);

							// subMode goes up once per successful payment, whatever gameMode is.
							GameState.subMode++;

							//作为破解密码奖励，系统随机赠与玩家一件道具
							//可能获得道具
							int useItem[] = new int[] { 1, 2, 3, 4, 5, 6, 7, 11,
									12, 15, 18, 20, 21, 22, 23 };
							Random ra = new Random();
							ra.setSeed(System.currentTimeMillis());
							// Maps a random int to an index of useItem without modulo. r =
							// 2147483647 / 15 = 143165576, and (nextInt() >>> 1) lies in
							// 0..2147483647, so dividing by 143165577 gives at most 14, the last
							// valid index.
							int r = Integer.MAX_VALUE / useItem.length;
							r = (ra.nextInt() >>> 1) / (r + 1);
							// r now holds an item id, and itemNames is indexed from zero, hence r
							// - 1 below: id 23 reads itemNames[22].
							r = useItem[r];
							//读取道具数据
							GameState.loadItemData();
							// Item data is loaded first. Payment mode 2 then raises the level and
							// mode 1 adds income; both also add one of the random item, and only
							// while a game object exists.
							if (gameMode == 2) {
								if (GameCanvas.instance.game != null) {
									//玩家等级提升
									GameState.raiseLevel();
									GameState.addItem(r, 1); //增加道具
								}
							} else if (gameMode == 1) {
								if (GameCanvas.instance.game != null) {
									GameState.earnIncome(); //收益增加
									GameState.addItem(r, 1);
								}
							}
							GameCanvas.instance.netMenu.currentTip = "破解成功!获得"
									+ GameState.itemNames[r - 1];
							GameCanvas.instance.netMenu.selection = 0;
							AccountScreen.payType = 0;
							AccountScreen.payAmount = 0;
							// Payment switches the display back to the canvas and clears
							// requestPending itself.
							GameCanvas.instance.netMenu.state = 7;// 显示模式
							GameCanvas.instance.netMenu.requestPending = false;
							GameMIDlet.disp.setCurrent(GameCanvas.instance); //设置为起动画面
							break;
						case 7: //查询用户功能使用情况
							// The reply lists num pairs of ints; num 2, for example, reads four
							// ints into services[0][0], [0][1], [1][0] and [1][1]. A count of 0
							// leaves services null.
							short num = inputCostData.readShort();
							AccountScreen.services = null;
							System.out.println("计费点数组的长度=" + num);
							if (num != 0) {
								AccountScreen.services = new int[num][2];
								for (int i = 0; i < num; i++) {
									for (int j = 0; j < 2; j++) {
										AccountScreen.services[i][j] = inputCostData
												.readInt();
									}
								}
							}
							GameCanvas.instance.netMenu.state = 3;
							GameMIDlet.disp.setCurrent(GameCanvas.instance); //设置为起动画面
							break;
						case 8: //用户登录
							// Resume reads userName rather than userId, then the same announcement
							// and level fields as login. Mode 1 gets step 5 or 6 as in login, but
							// every other mode chooses 8 or 9 by the announcement.
							AccountScreen.userName = inputCostData.readUTF();
							AccountScreen.announcement = inputCostData.readUTF();
							AccountScreen.userLevel = inputCostData.readShort();
							AccountScreen.requiredLevel = inputCostData
									.readShort();
							if (GameCanvas.instance.netMenu.mode == 1) //从标题进入:上传或下载
								GameCanvas.instance.netMenu.step = (byte) (GameCanvas.instance.netMenu.pendingMode == 5 ? 5 : 6);
							else if (AccountScreen.announcement == null
									|| AccountScreen.announcement.equals("")) {
								GameCanvas.instance.netMenu.step = 9;
							} else
								GameCanvas.instance.netMenu.step = 8;
							GameCanvas.instance.netMenu.showPage(GameCanvas.instance.netMenu.step);
							System.out.println("用户ID登陆成功.userName="
									+ AccountScreen.userName + ",userID="
									+ AccountScreen.userId + ",公告="
									+ AccountScreen.announcement);
							break;

						default:
							break;
						}
						// Cleared after every successful type, so connect accepts the next
						// request.
						GameCanvas.instance.netMenu.requestPending = false;
					} else if (netType == 6) { //付款,连接失败
						AccountScreen.payType = 0;
						AccountScreen.payAmount = 0;
						GameCanvas.instance.netMenu.state = 3;
						GameCanvas.instance.netMenu.currentTip = "发送不成功!";
						GameCanvas.instance.netMenu.selection = 0;
						GameCanvas.instance.netMenu.requestPending = false;
						GameMIDlet.disp.setCurrent(GameCanvas.instance); //设置为起动画面
					} else {
						// For login, resume and registration the server appends an error text
						// after the result code; disconnect then shows step 10 if the net screen
						// is active.
						AccountScreen.retryHint = "g";
						if (netType == 1 || netType == 8 || netType == 4) {
							AccountScreen.errorMessage = inputCostData.readUTF();
						}
						disconnect();
					}
					inputCostData.close();
					inputCostData = null;
				} else if (netType == 6) { //付款
					AccountScreen.payType = 0;
					AccountScreen.payAmount = 0;
					GameCanvas.instance.netMenu.state = 3;
					GameCanvas.instance.netMenu.currentTip = "发送不成功!";
					GameCanvas.instance.netMenu.selection = 0;
					GameCanvas.instance.netMenu.requestPending = false;
					GameMIDlet.disp.setCurrent(GameCanvas.instance); //设置为起动画面
				} else {
					disconnect();
				}
				in.close();
				in = null;

				// Written after every completed read, so it replaces the 'g' set for a failed
				// result.
				AccountScreen.retryHint = new StringBuffer().append("h")
						.append(fileLength).toString();
			} catch (Exception e) {
				AccountScreen.retryHint = new StringBuffer().append("i")
						.append(e.toString()).toString();
				disconnect();
			}
		} catch (Exception e) {
			AccountScreen.retryHint = new StringBuffer().append("j")
					.append(e.toString()).toString();
			disconnect();
		}
	}

	//断开网络
	private void disconnect() {
		try {
			if (this.connection != null) {
				if (this.connection != null) {
					this.connection.close();
				}
				this.connection = null;
			}

		} catch (Exception ex) {
		}
		try {
			// The error page, step 10, appears only when a request is pending and
			// GameCanvas.screenState is 5; in that case requestPending is also cleared here.
			if (GameCanvas.instance.netMenu != null
					&& GameCanvas.instance.netMenu.requestPending == true && GameCanvas.screenState==5) {
				GameCanvas.instance.netMenu.requestPending = false;
				GameCanvas.instance.netMenu.step = 10;
				GameCanvas.instance.netMenu.showPage(GameCanvas.instance.netMenu.step);
			}
		} catch (Exception e) {
		}
	}
}
