/*
 * GameServerStub: a small loopback stand-in for the game server, NOT the real server.
 *
 * It answers the game's binary HTTP POSTs (MsgServerThread, netType 1-8) on 127.0.0.1 only and keeps
 * real state in memory while it runs: accounts with numeric ids, passwords and coins, one uploaded save
 * per user, and a service list. Nothing is canned: logins check the passwords, downloads serve only what
 * the same user uploaded. Payment (netType 6) is always refused ("00 00"), so no paid content unlocks.
 *
 * Start by hand: java GameServerStub [port]   (default 18080, the port of serverHost in /txt/config.txt)
 * Tests start it with start(0) on a free loopback port and point GameState.serverHost at it.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class GameServerStub implements HttpHandler {
	/** The client stores a download as one record; shorter saves are padded to the size it first expected. */
	static final int SAVE_SIZE = 1024;

	static class Account {
		String id, name, password, phone;
		int coins = 100;
		byte[] save;
	}

	/** Services offered: {payType (1 gold, 2 EXP), price in coins}. */
	int[][] services = { { 1, 10 }, { 2, 10 } };
	private final Map<String, Account> byName = new HashMap<String, Account>();
	private final Map<String, Account> byId = new HashMap<String, Account>();
	private long nextId = 10001;
	/** Requests answered so far. */
	int requests;
	private HttpServer server;

	public static void main(String[] args) throws IOException {
		int port = new GameServerStub().start(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
		System.out.println("game server stand-in on 127.0.0.1:" + port);
	}

	/** Listens on 127.0.0.1 (port 0: any free port); returns the port. */
	public int start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this);
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** A new account with the next numeric id, or null when the name is taken. */
	synchronized Account add(String name, String password, String phone) {
		if (byName.containsKey(name)) {
			return null;
		}
		Account a = new Account();
		a.id = String.valueOf(nextId++);
		a.name = name;
		a.password = password;
		a.phone = phone;
		byName.put(name, a);
		byId.put(a.id, a);
		return a;
	}

	synchronized Account account(String name) {
		return byName.get(name);
	}

	public void handle(HttpExchange ex) throws IOException {
		int status = 200;
		byte[] reply = new byte[0];
		String length = ex.getRequestHeaders().getFirst("Content-Length");
		if (!"POST".equals(ex.getRequestMethod())) {
			status = 405;
		} else if (length == null) {
			status = 411; // the body must come with Content-Length
		} else {
			byte[] body = new byte[Integer.parseInt(length)];
			InputStream in = ex.getRequestBody();
			for (int n = 0, r; n < body.length; n += r) {
				if ((r = in.read(body, n, body.length - n)) < 0) {
					throw new IOException("short body");
				}
			}
			try {
				reply = answer(body);
			} catch (IOException e) {
				status = 400;
			}
		}
		ex.sendResponseHeaders(status, reply.length > 0 ? reply.length : -1);
		OutputStream out = ex.getResponseBody();
		out.write(reply);
		out.close();
	}

	/** One request body (big-endian: u2 netType, then its fields) → the reply body. */
	synchronized byte[] answer(byte[] body) throws IOException {
		requests++;
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		int type = in.readShort();
		Account a;
		switch (type) {
		case 1: // login by name: name, password, gameCode
			a = byName.get(in.readUTF());
			if (a != null && a.password.equals(in.readUTF())) {
				ok(out).writeUTF(a.id);
				loginTail(out);
			} else {
				refuse(out).writeUTF("用户名或密码错误");
			}
			break;
		case 8: // login by id: id, password, gameCode
			a = byId.get(in.readUTF());
			if (a != null && a.password.equals(in.readUTF())) {
				ok(out).writeUTF(a.name);
				loginTail(out);
			} else {
				refuse(out).writeUTF("用户ID或密码错误");
			}
			break;
		case 4: // register: name, password, confirm, phone
			String name = in.readUTF(), password = in.readUTF(), confirm = in.readUTF(), phone = in.readUTF();
			if (name.length() == 0 || !password.equals(confirm)) {
				refuse(out).writeUTF("用户名或密码无效");
			} else if ((a = add(name, password, phone)) == null) {
				refuse(out).writeUTF("用户名已存在");
			} else {
				ok(out).writeUTF(a.id);
			}
			break;
		case 2: // upload: id, gameCode, save bytes, one 0x00
			a = byId.get(in.readUTF());
			in.readUTF();
			byte[] rest = new byte[in.available()];
			in.readFully(rest);
			int n = rest.length > 0 && rest[rest.length - 1] == 0 ? rest.length - 1 : rest.length;
			if (a != null && n > 0) {
				a.save = Arrays.copyOf(rest, n);
				ok(out);
			} else {
				refuse(out);
			}
			break;
		case 3: // download: id, gameCode → save (at least SAVE_SIZE bytes), one end byte
			a = byId.get(in.readUTF());
			if (a != null && a.save != null) {
				ok(out).write(Arrays.copyOf(a.save, Math.max(SAVE_SIZE, a.save.length)));
				out.writeByte(0);
			} else {
				refuse(out);
			}
			break;
		case 5: // coins: id
			a = byId.get(in.readUTF());
			if (a != null) {
				ok(out).writeInt(a.coins);
			} else {
				refuse(out);
			}
			break;
		case 7: // service list: id, gameCode
			a = byId.get(in.readUTF());
			if (a != null) {
				ok(out).writeShort(services.length);
				for (int[] s : services) {
					out.writeInt(s[0]);
					out.writeInt(s[1]);
				}
			} else {
				refuse(out);
			}
			break;
		default: // 6 payment (id, gameCode, payType) is always refused; unknown types too
			refuse(out);
		}
		return bytes.toByteArray();
	}

	private static DataOutputStream ok(DataOutputStream out) throws IOException {
		out.writeShort(1);
		return out;
	}

	private static DataOutputStream refuse(DataOutputStream out) throws IOException {
		out.writeShort(0);
		return out;
	}

	/** After the id or name of a login: announcement (none), user level, level required to pay. */
	private static void loginTail(DataOutputStream out) throws IOException {
		out.writeUTF("");
		out.writeShort(1);
		out.writeShort(1);
	}
}
