import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A stand-in for the communicator server, for trying the Validator by hand: not the real program.
 * Run it with "java stubs/Communicator.java [port]". It listens on loopback, takes one module's
 * "ADD TEMPLATE name text" lines, then reads "name value" lines from standard input, and sends
 * each template that holds "<%=name%>", filled with the current values and URL-encoded, as one line.
 * At the end of its input it closes the connection.
 */
public class Communicator
{
	static Map<String, String> templates = new LinkedHashMap<String, String>();
	static Map<String, String> values = new HashMap<String, String>();
	static Pattern placeholder = Pattern.compile("<%=(.*?)%>");


	public static void main(String[] args) throws Exception
	{
		int port = (args.length >= 1) ? Integer.parseInt(args[0]) : 3320;
		ServerSocket server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
		System.out.println("Waiting for the module on port " + port + ".");
		Socket socket = server.accept();
		BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
		PrintWriter out = new PrintWriter(socket.getOutputStream(), true);

		Thread reader = new Thread(() ->
		{
			try
			{
				String line;
				while ((line = in.readLine()) != null)
				{
					System.out.println(line);
					String[] parts = line.split(" ", 4);
					if (parts.length == 4 && parts[0].equals("ADD") && parts[1].equals("TEMPLATE"))
						synchronized (templates)
						{
							templates.put(parts[2], parts[3]);
						}
				}
			} catch (Exception e)
			{
				// the connection was closed
			}
		});
		reader.setDaemon(true);
		reader.start();

		BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = input.readLine()) != null)
		{
			// one assignment a line: "name value"
			String[] parts = line.trim().split("\\s+", 2);
			if (parts.length < 2)
				continue;
			values.put(parts[0], parts[1]);

			synchronized (templates)
			{
				for (String template : templates.values())
				{
					if (!template.contains("<%=" + parts[0] + "%>"))
						continue;
					Matcher matcher = placeholder.matcher(template);
					StringBuffer message = new StringBuffer();
					while (matcher.find())
						matcher.appendReplacement(message, Matcher.quoteReplacement(values.getOrDefault(matcher.group(1), "")));
					matcher.appendTail(message);
					out.println(URLEncoder.encode(message.toString(), "UTF-8"));
				}
			}
		}
		socket.close();
		server.close();
	}
}
