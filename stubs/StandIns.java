// Stand-ins for the outside servers that the authenticators call, on this machine's loopback:
// Google's ClientLogin and the name service (/dsns/dsns) on https, port 443, and a Greening server
// (/greening) on http, port 80. Their accounts and the name table are in stubs/standin.properties;
// the settings in stubs/jvm.args point the code's fixed host names here.
import ischool.dsa.utility.DSResponse;
import ischool.dsa.utility.XmlHelper;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.UUID;

import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class StandIns
{
	private static boolean started;

	public static synchronized void start() throws Exception
	{
		if (started)
			return;
		Properties table = new Properties();
		try (InputStream input = new FileInputStream("stubs/standin.properties"))
		{
			table.load(input);
		}

		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
		https.createContext("/accounts/ClientLogin", exchange -> {
			Properties form = new Properties();
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			for (String pair : body.split("&"))
				form.setProperty(URLDecoder.decode(pair.split("=")[0], StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), StandardCharsets.UTF_8));
			String password = table.getProperty("google." + form.getProperty("Email"));
			if (form.getProperty("Passwd", "").equals(password))
				reply(exchange, 200, "SID=" + UUID.randomUUID() + "\nLSID=" + UUID.randomUUID() + "\nAuth=" + UUID.randomUUID() + "\n");
			else
				reply(exchange, 403, "Error=BadAuthentication\n");
		});
		https.createContext("/dsns/dsns", exchange -> {
			XmlHelper request = new XmlHelper(exchange.getRequestBody());
			DSResponse response = new DSResponse();
			response.addElement("Body", "DoorwayURL", table.getProperty("dsns." + request.getElementText("Body/DomainName"), ""));
			reply(exchange, 200, response.toString(false));
		});
		https.start();

		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		http.createContext("/greening", exchange -> {
			XmlHelper request = new XmlHelper(exchange.getRequestBody());
			String password = table.getProperty("greening." + request.getElementText("Header/SecurityToken/UserName"));
			boolean known = "DS.Base.Connect".equals(request.getElementText("Header/TargetService"))
					&& request.getElementText("Header/SecurityToken/Password").equals(password);
			DSResponse response = new DSResponse();
			response.addElement("Header/Status", "Code", known ? "0" : "511");
			reply(exchange, 200, response.toString(false));
		});
		http.start();
		started = true;
	}

	private static void reply(HttpExchange exchange, int code, String body) throws IOException
	{
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(code, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}
}
