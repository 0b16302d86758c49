/*
 * Connects as a client to a message server over a socket, registers one template per configured
 * variable name, then reads URL-encoded XML messages line by line and checks them against XML
 * Schemas named in a configuration document. load fills every setting and must succeed before run,
 * which the constructor enforces. Each constraint pairs a schema URL with a type; "syntax" schemas
 * check single messages and "sequence" schemas check the accumulated messages wrapped in a
 * variables element. In "immediate" mode each message is checked on arrival; in "timeout" mode
 * messages are only accumulated and checked once after reading stops.
 */
package amico.modules;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class Validator
{
	protected String communicatorHost = "localhost";
	protected int communicatorPort = 3320;
	protected String mode = "immediate";
	/**
	 * Milliseconds measured from the start of reading; zero or a negative value means reading is
	 * never cut short.
	 */
	protected int timeout = 0;	
	protected String[] variables;
	/**
	 * Row i holds the schema URL at index 0 and the constraint type at index 1, and lines up with
	 * validators[i].
	 */
	protected String[][] constraints;
	protected javax.xml.validation.Validator[] validators;
	/**
	 * Concatenation of stored messages, each carrying its time attribute, kept for the life of the
	 * connection.
	 */
	protected String sequenceString = "";

	DocumentBuilderFactory factory;
	DocumentBuilder builder;
	TransformerFactory tFactory;
	Transformer[] transformers;
	
	
	public static void main(String[] args)
	{
		if (args.length >= 1)
			new Validator(args[0]);
		else
			new Validator();
	}

	
	public Validator()
	{
		this("file:conf/validator/config.xml");
	}

	
	public Validator(String configFileName)
	{
		// Blocks until the connection's input ends or the timeout breaks the loop.
		// Nothing runs when the configuration can't be loaded.
		if (load(configFileName))
			run();
	}
	
	
	public void run()
	{
		try (Socket socket = new Socket(communicatorHost, communicatorPort))
		{
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			PrintWriter out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream()));

			for (int i=0; i<variables.length; i++)
			{
				String var = variables[i];
				// For a variable named speed this sends "ADD TEMPLATE speed
				// <speed><%=speed%></speed>".
				String template = "ADD TEMPLATE " + var + " ";
				template += "<" + var + ">";
				template += "<%=" + var + "%>";
				template += "</" + var + ">";
				out.println(template);
				out.flush();
				System.out.println(template);
			}
			
			long startTime = System.currentTimeMillis();
			
			long previousTime = startTime;		
			String line;
			while ((line = in.readLine()) != null)
			{
				// Gap since the previous line, or since reading began for the first line.
				long time = System.currentTimeMillis() - previousTime;
				previousTime = System.currentTimeMillis();

				// Decoding also turns each '+' into a space.
				line = URLDecoder.decode(line, "UTF-8");
				validate(line, time, mode.equals("immediate"));				
			
				// Checked only after a line arrives, so a connection that stays silent is not cut
				// off by the timeout.
				if ((timeout > 0) && (timeout < System.currentTimeMillis() - startTime))
					break;
			}

			if (mode.equals("timeout"))
				validateAll();				

		} catch (Exception e)
		{
			e.printStackTrace(System.out);
		}
	}

	
	protected void validate(String variableData, long time, boolean validate)
	{		
		// attach the time since last message
		String timeAttribute = "time=\"" + time + "\"";
		
		// The result of this syntax check is ignored, so a message that fails it can still join
		// the sequence.
		if (validate)
			validate(variableData, "syntax", "Syntax of '" + variableData + "' is OK.", "Syntax of '" + variableData + "' is WRONG.");
			
		// The time attribute goes before the first '>', so "<a>1</a>" with a gap of 40 becomes "<a
		// time="40">1</a>"; a line with no '>', or starting with one, is never stored.
		int n = variableData.indexOf(">");
		if (n > 0)
		{
			variableData = variableData.substring(0, n) + " " + timeAttribute + variableData.substring(n);
			
			// This local copy shadows the field and is committed only if the sequence check
			// passes, so a rejected message is dropped from the history.
			String sequenceString = this.sequenceString + variableData;
			if (validate)
			{			
				if (validate("<variables>" + sequenceString +  "</variables>", "sequence", "Sequence of messages is OK.", 
					"Sequence of messages is WRONG. { " + sequenceString + "}"))
					this.sequenceString = sequenceString;
			}
			else
				this.sequenceString = sequenceString;
		}
	}


	protected void validateAll()
	{
		validate("<variables>" + sequenceString +  "</variables>", "syntax", "Syntax of variables is OK.", "Syntax of variables is WRONG. { " + sequenceString + " }");
		validate("<variables>" + sequenceString +  "</variables>", "sequence", "Sequence of messages is OK.", "Sequence of messages is WRONG. { " + sequenceString + "}");
	}
	

	protected boolean validate(String variableData, String validationType, String messageOK, String messageError)
	{		
		boolean valid = true;

		// Every constraint of the requested type runs, each on a fresh parse; with no matching
		// constraint the method returns true.
		for (int i=0; i<constraints.length; i++)
		{
			String url = constraints[i][0];
			String type = constraints[i][1];
			
			if (type.equals(validationType))
			{
				try
				{
					InputStream input = new ByteArrayInputStream(variableData.getBytes("UTF-8"));
					Document document = builder.parse(input);
					validators[i].validate(new DOMSource(document));
					System.out.println(messageOK);
				} catch (Exception e)
				{
					System.out.println("ERROR, CHECKING " + type.toUpperCase() + ": \"" + url + "\"");
					System.out.println("    \"" + messageError + "\"");
					System.out.println("    " + e.getMessage());

					// The loop continues so every matching schema reports its result.
					valid = false;
				}
			}
		}
		
		return valid;
	}

	
	public boolean load(String configURL)
	{
		try
		{
			try 
			{
				factory = DocumentBuilderFactory.newInstance();
				// messages come from the network; do not resolve external entities
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				factory.setExpandEntityReferences(false);
				builder = factory.newDocumentBuilder();
				tFactory = TransformerFactory.newInstance();
			} catch (Exception e)
			{
				e.printStackTrace();
				return false;
			}
			
		    // The configuration is parsed with the same builder, so its entity settings apply here
		    // too.
		    Document docConfig = builder.parse(new URL(configURL).openStream());
		    XPath xpath = XPathFactory.newInstance().newXPath();
		    
			// find out the parameters for the communicator
			String expression = null;
			String value = null;
			double number = 0;
			
			expression = "/validation/communicator/@host";
			// A missing attribute yields an empty string here.
			value = (String)xpath.evaluate(expression, docConfig, XPathConstants.STRING);
			communicatorHost = value;
			
			expression = "/validation/communicator/@port";
			// A missing numeric attribute evaluates to NaN, and casting NaN to int gives 0.
			number = (Double)xpath.evaluate(expression, docConfig, XPathConstants.NUMBER);
			communicatorPort = (int) number;
			
			expression = "/validation/@mode";
			value = (String)xpath.evaluate(expression, docConfig, XPathConstants.STRING);
			mode = value;	
		
			expression = "/validation/@timeout";
			number = (Double)xpath.evaluate(expression, docConfig, XPathConstants.NUMBER);
			// With the cast above, a missing timeout becomes 0, which disables the time limit in
			// run.
			timeout = (int) number;
		
			NodeList variableNodes = (NodeList)xpath.evaluate("/validation/variables/variable", docConfig, XPathConstants.NODESET);
			NodeList constraintNodes = (NodeList)xpath.evaluate("/validation/constraints/constraint", docConfig, XPathConstants.NODESET);
		
			// find out the variables that are being validated
			variables = new String[variableNodes.getLength()];
			for (int i=0; i<variableNodes.getLength(); i++)
			{			
				Node variableNode = variableNodes.item(i);	
				String variable = (String)xpath.evaluate("@name", variableNode, XPathConstants.STRING);
				variables[i] = variable;
			}
	
			// find out the constraints that are being validated
			constraints = new String[constraintNodes.getLength()][2];
			validators = new javax.xml.validation.Validator[constraintNodes.getLength()];

			for (int i=0; i<constraintNodes.getLength(); i++)
			{			
				Node constraintNode = constraintNodes.item(i);	
				String type = (String)xpath.evaluate("@type", constraintNode, XPathConstants.STRING);	
				String url = (String)xpath.evaluate("@url", constraintNode, XPathConstants.STRING);
				
				constraints[i][0] = url;
				constraints[i][1] = type;
				
				// This local factory shadows the DocumentBuilderFactory field of the same name.
				SchemaFactory factory = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
				// A schema that cannot be fetched or compiled throws here, and load then returns
				// false.
				Schema schema = factory.newSchema(new URL(url));
				validators[i] = schema.newValidator();
			}
			return true;
		} catch (XPathExpressionException xpee)
		{
			xpee.printStackTrace();
		} catch (SAXException sxe)
		{
			sxe.printStackTrace();
		} catch (IOException ioe)
		{
			ioe.printStackTrace();
		}
		// Reached after any of the caught exceptions; other runtime exceptions propagate to the
		// caller.
		return false;
	}	
}
