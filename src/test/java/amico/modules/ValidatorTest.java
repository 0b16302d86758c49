/*
 * Tests run the Validator end to end against a fake communicator. The run method starts a one-shot
 * loopback server thread that records the first two lines the Validator sends into received, then
 * feeds it URL-encoded messages. The start method rewrites the shipped configuration to point at
 * that server's port and captures everything the Validator prints. The received field is filled by
 * the server thread and read by the test thread afterwards.
 */
package amico.modules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ValidatorTest
{
	List<String> received = new ArrayList<String>();


	/**
	 * Runs the Validator on the shipped configuration with the given mode, time limit and port,
	 * and returns what it printed.
	 */
	static String start(String mode, int timeout, int port) throws Exception
	{
		// Each replace only has an effect if the shipped file contains that exact attribute text,
		// such as mode="immediate"; otherwise the shipped value stays.
		String config = Files.readString(Path.of("conf/validator/config.xml"))
			.replace("mode=\"immediate\"", "mode=\"" + mode + "\"")
			.replace("timeout=\"0\"", "timeout=\"" + timeout + "\"")
			.replace("port=\"3320\"", "port=\"" + port + "\"");
		Path file = Files.createTempDirectory("validator").resolve("config.xml");
		Files.writeString(file, config);

		PrintStream stdout = System.out;
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// Output is redirected before construction because the Validator prints during its
		// constructor. Restoring it in finally keeps later tests printing normally even if
		// construction throws.
		System.setOut(new PrintStream(output, true));
		try
		{
			new Validator(file.toUri().toString());
		} finally
		{
			System.setOut(stdout);
		}
		return output.toString();
	}


	/**
	 * Plays the communicator: reads the two templates, sends each message URL-encoded, waiting
	 * pause ms after each, then closes.
	 */
	String run(String mode, int timeout, long pause, String... messages) throws Exception
	{
		// Port 0 lets the system pick a free port, read back later for the config. A backlog of 1
		// suffices since only the Validator connects.
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		Thread communicator = new Thread(() ->
		{
			// Closing the socket and server after the last message ends the Validator's input,
			// which finishes the run.
			try (server; Socket socket = server.accept())
			{
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
				PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
				// This read timeout stops the thread from waiting forever if the Validator never
				// sends its templates.
				socket.setSoTimeout(10000);
				received.add(in.readLine());
				received.add(in.readLine());
				for (String message : messages)
				{
					out.println(URLEncoder.encode(message, StandardCharsets.UTF_8));
					Thread.sleep(pause);
				}
			} catch (Exception e)
			{
				throw new RuntimeException(e);
			}
		});
		// As a daemon, a stuck communicator cannot keep the JVM alive after the tests.
		communicator.setDaemon(true);
		communicator.start();
		return start(mode, timeout, server.getLocalPort());
	}


	@Test
	void shippedConfigurationRegistersAndChecks() throws Exception
	{
		String output = run("immediate", 0, 0, "<x>1</x>");

		assertEquals(List.of("ADD TEMPLATE x <x><%=x%></x>", "ADD TEMPLATE y <y><%=y%></y>"), received);
		assertEquals("ADD TEMPLATE x <x><%=x%></x>\nADD TEMPLATE y <y><%=y%></y>\n"
			+ "Syntax of '<x>1</x>' is OK.\nSequence of messages is OK.\n", output);
	}


	@Test
	void immediateModeReportsEachMessage() throws Exception
	{
		String output = run("immediate", 0, 0, "<x>a é</x>", "<y>2</y>", "<y>3</y>", "<x>4</x>");

		assertTrue(output.contains("ERROR, CHECKING SYNTAX: \"file:conf/validator/syntax.xsd\"\n"
			+ "    \"Syntax of '<x>a é</x>' is WRONG.\"\n    cvc-"));
		assertTrue(output.contains("Syntax of '<y>2</y>' is OK.\nSequence of messages is OK."));
		assertTrue(output.contains("Syntax of '<y>3</y>' is OK.\nERROR, CHECKING SEQUENCE: \"file:conf/validator/sequence.xsd\"\n"
			+ "    \"Sequence of messages is WRONG."));
		// the rejected y is left out, so the x after it is in order
		assertTrue(output.endsWith("Syntax of '<x>4</x>' is OK.\nSequence of messages is OK.\n"));
	}


	@Test
	void timeoutModeChecksTheWholeDocumentAtTheEnd() throws Exception
	{
		String output = run("timeout", 0, 0, "<x>1</x>", "<y>2</y>", "<y>3</y>");

		assertFalse(output.contains("Syntax of '"));
		assertTrue(output.contains("Syntax of variables is OK.\nERROR, CHECKING SEQUENCE"));
		assertTrue(output.contains(">1</x><y time=\""));
	}


	@Test
	void timeLimitStopsAfterTheFirstLateMessage() throws Exception
	{
		// Messages go out at about 0, 1200 and 2400 ms against a 1000 ms limit. The late y is
		// still checked, but x3 never appears.
		String output = run("immediate", 1000, 1200, "<x>1</x>", "<y>2</y>", "<x>3</x>");

		assertTrue(output.contains("Syntax of '<y>2</y>' is OK."));
		assertFalse(output.contains("<x>3</x>"));
	}


	@Test
	void unreachableCommunicatorEndsTheRun() throws Exception
	{
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		closed.close();

		// Connecting to the just-closed port is refused, so the printed output begins with the
		// exception's class name.
		assertTrue(start("immediate", 0, closed.getLocalPort()).startsWith("java.net.ConnectException"));
	}
}
