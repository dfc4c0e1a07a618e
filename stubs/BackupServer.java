// Stand-in for the backup server that Setup account's "Servlet URL" names: a small HTTP
// server that keeps the accounts and each account's last backup in a folder.
// Start: java stubs/BackupServer.java PORT FOLDER   (then the URL is http://localhost:PORT/)
// A request's body starts with "COMMAND user password ;\r\n" (no command: the client's probe);
// a reply's body starts with 'O' on success, else with 'E' and the message the phone shows.

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class BackupServer implements HttpHandler {
	File folder;

	public static HttpServer start(int port, File folder) throws IOException {
		folder.mkdirs();
		BackupServer b = new BackupServer();
		b.folder = folder;
		HttpServer s = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		s.createContext("/", b);
		s.start();
		return s;
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("Backup server at http://localhost:" + args[0] + "/ keeping " + args[1]);
	}

	public void handle(HttpExchange x) throws IOException {
		byte[] reply;
		try {
			reply = answer(x.getRequestBody());
		} catch (Exception e) {
			reply = ("E" + e.getMessage() + "\r\n").getBytes("ISO-8859-1");
		}
		x.sendResponseHeaders(200, reply.length);
		OutputStream out = x.getResponseBody();
		out.write(reply);
		out.close();
	}

	byte[] answer(InputStream body) throws Exception {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int c; (c = body.read()) != '\n' && c >= 0;)
			line.write(c);
		String[] w = line.toString("ISO-8859-1").trim().split(" ");
		if (w.length != 4 || !w[3].equals(";"))
			return "OK\r\n".getBytes();
		File pass = new File(folder, w[1] + ".pass"), backup = new File(folder, w[1] + ".abk");
		if (w[0].equals("CREATE")) {
			if (pass.exists()) throw new Exception("Username is taken");
			Files.write(pass.toPath(), w[2].getBytes("ISO-8859-1"));
			return "OK\r\n".getBytes();
		}
		if (!pass.exists()) throw new Exception("Unknown user");
		if (!new String(Files.readAllBytes(pass.toPath()), "ISO-8859-1").equals(w[2]))
			throw new Exception("Wrong password");
		if (w[0].equals("BACKUP")) {
			byte[] data = readAll(body);
			DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(data));
			if (in.readInt() != 0x01A8) throw new Exception("Not a backup");
			int count = in.readInt(), sum = in.readInt(), n = 0, end = 12;
			for (; end < data.length - 2; n++) {
				int len = 4 + ((data[end] & 7) << 8 | data[end + 1] & 255);
				for (int i = end; i < end + len && i < data.length - 2; i++)
					sum -= data[i] & 255;
				end += len;
			}
			if (n != count || end != data.length - 2 || sum != 0)
				throw new Exception("Bad checksum");
			Files.write(backup.toPath(), java.util.Arrays.copyOf(data, end));
			return "OK\r\n".getBytes();
		}
		if (w[0].equals("RESTORE")) {
			if (!backup.exists()) throw new Exception("No backup yet");
			ByteArrayOutputStream r = new ByteArrayOutputStream();
			r.write("OK\r\n".getBytes());
			r.write(Files.readAllBytes(backup.toPath()));
			return r.toByteArray();
		}
		throw new Exception("Unknown command " + w[0]);
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;)
			b.write(buf, 0, n);
		return b.toByteArray();
	}
}
