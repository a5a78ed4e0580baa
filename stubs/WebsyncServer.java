// Stand-in for the Bralatec websync server: answers the uninstaller's delete-client-content request.
// Start: java stubs/WebsyncServer.java [port]
import java.net.InetSocketAddress;
import java.util.prefs.Preferences;

import com.sun.net.httpserver.HttpServer;

public class WebsyncServer {

	private static final String DELETE_PATH = "/websync/deleteClientContent";

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;

		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext(DELETE_PATH, exchange -> {
			System.out.println("served: "+ exchange.getRequestMethod() +" "+ exchange.getRequestURI());
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();

		//store the delete address where the installed Bralatec keeps it
		String deleteUrl = "http://127.0.0.1:"+ port + DELETE_PATH;
		Preferences websyncPrefs = Preferences.userRoot().node("bralatec/websync");
		websyncPrefs.put("deleteClientContentUrl", deleteUrl);
		websyncPrefs.flush();
		System.out.println("websync stand-in listening, deleteClientContentUrl=="+ deleteUrl);
	}
}
