// Stand-in for the loan portal server (m.loanportal.example), which can't be reached here.
// The app reaches it as its HTTP proxy (http.proxyHost=127.0.0.1, http.proxyPort=<port>).
// index.php?r=user/api/upgrade answers the release it was started with;
// index.php?r=user/api/device&uid=N records the uid and prints it.
// Run: java -cp target/classes portal.PortalServer <port> <version> <desc> <must> <apk>
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class PortalServer
{
	public final List<String> uids = new CopyOnWriteArrayList<String>();
	private final HttpServer server;

	public PortalServer(int port, String version, String desc, boolean must, String apk) throws IOException
	{
		final String release = "{\"version\":" + quote(version) + ",\"desc\":" + quote(desc) + ",\"must\":" + must + ",\"apk\":" + quote(apk) + "}";
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/index.php", new HttpHandler()
		{
			@Override
			public void handle(HttpExchange exchange) throws IOException
			{
				Map<String, String> query = new HashMap<String, String>();
				for (String pair : String.valueOf(exchange.getRequestURI().getQuery()).split("&"))
				{
					String[] kv = pair.split("=", 2);
					query.put(kv[0], kv.length > 1 ? kv[1] : "");
				}
				String route = query.get("r");
				String uid = query.get("uid");
				int status = 200;
				String body = "ok";
				if ("user/api/upgrade".equals(route))
				{
					body = release;
				}
				else if ("user/api/device".equals(route) && uid != null)
				{
					uids.add(uid);
					System.out.println("device registered: uid=" + uid);
				}
				else
				{
					status = 404;
				}
				byte[] bytes = body.getBytes("UTF-8");
				exchange.sendResponseHeaders(status, bytes.length);
				exchange.getResponseBody().write(bytes);
				exchange.close();
			}
		});
		server.start();
	}
	public int getPort()
	{
		return server.getAddress().getPort();
	}
	public void stop()
	{
		server.stop(0);
	}
	private static String quote(String s)
	{
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
	public static void main(String[] args) throws IOException
	{
		PortalServer portal = new PortalServer(Integer.parseInt(args[0]), args[1], args[2], Boolean.parseBoolean(args[3]), args[4]);
		System.out.println("loan portal stand-in on 127.0.0.1:" + portal.getPort());
	}
}
