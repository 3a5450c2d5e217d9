// Plays the data-service host server that loads these plug-ins; the real host is not part of this
// project. Run it with stubs/run host (README):
//   convert CLASS CONFIG.xml|- VALUE...   creates the converter, initialize(config), prints convert(value)
//   request SERVER.xml REQUEST.xml IP     authenticates the request's SecurityToken, runs the
//                                         processors and the TargetService, prints the response
import ischool.dsa.contract.IContract;
import ischool.dsa.dbhelper3.converter.IConverter;
import ischool.dsa.exception.DSAServerException;
import ischool.dsa.exception.DSAServiceException;
import ischool.dsa.interfaces.DocumentService;
import ischool.dsa.interfaces.IUserInfo;
import ischool.dsa.security.IAuthenticator;
import ischool.dsa.security.processor.IUserInfoProcessor;
import ischool.dsa.utility.DSRequest;
import ischool.dsa.utility.DSResponse;
import ischool.dsa.utility.DSStatus;
import ischool.dsa.utility.XmlHelper;
import ischool.dsa.utility.XmlUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.w3c.dom.Element;

public class Host
{
	public static void main(String[] args) throws Exception
	{
		if (args[0].equals("convert"))
		{
			IConverter converter = (IConverter) create(args[1]);
			converter.initialize(args[2].equals("-") ? null : read(args[2]));
			for (int i = 3; i < args.length; i++)
			{
				try
				{
					System.out.println(args[i] + " -> " + converter.convert(args[i]));
				}
				catch (RuntimeException ex)
				{
					System.out.println(args[i] + " -> error: " + ex.getMessage());
				}
			}
		}
		else
		{
			StandIns.start();
			DSResponse response = request(read(args[1]), new DSRequest(read(args[2])), args[3]);
			System.out.println(response.toString(false));
		}
		System.exit(0);
	}

	public static DSResponse request(Element server, DSRequest request, String clientIp)
	{
		DSResponse response = new DSResponse();
		try
		{
			IContract contract = contract(XmlUtil.selectElement(server, "Database"));
			Element token = request.getElement("Header/SecurityToken");
			IUserInfo user = null;
			for (Element config : XmlUtil.selectElements(server, "Authenticator"))
				if (config.getAttribute("Type").equals(token.getAttribute("Type")))
				{
					IAuthenticator authenticator = (IAuthenticator) create(config.getAttribute("Class"));
					authenticator.init(contract, config);
					user = authenticator.authenticate(token, clientIp);
				}
			if (user == null)
				throw new DSAServerException(DSStatus.CredentialInvalid());
			for (Element config : XmlUtil.selectElements(server, "Processor"))
				user = ((IUserInfoProcessor) create(config.getAttribute("Class"))).process(contract, user, config, token);
			for (Element config : XmlUtil.selectElements(server, "Service"))
				if (config.getAttribute("Name").equals(request.getElementText("Header/TargetService")))
				{
					DocumentService service = (DocumentService) create(config.getAttribute("Class"));
					service.contract = contract;
					for (Element resource : XmlUtil.selectElements(config, "Resource"))
						service.resources.put(resource.getAttribute("Name"), resource);
					service.request = request;
					service.response = response;
					service.execute();
				}
			response.addElement("Header/Status", "Code", "0");
			response.addElement("Header", "UserName", user.getUserName());
		}
		catch (RuntimeException ex)
		{
			String code = DSStatus.UnhandledException("").getCode();
			if (ex instanceof DSAServerException)
				code = ((DSAServerException) ex).getStatus().getCode();
			if (ex instanceof DSAServiceException)
				code = ((DSAServiceException) ex).getCode();
			StringBuilder messages = new StringBuilder();
			for (Throwable each = ex; each != null; each = each.getCause())
				messages.append(each.getMessage()).append("\n");
			response.addElement("Header/Status", "Code", code);
			response.addElement("Header/Status", "Message", messages.toString().trim());
		}
		return response;
	}

	static IContract contract(Element database)
	{
		return () -> {
			try
			{
				return DriverManager.getConnection(XmlUtil.getElementText(database, "Url"),
						XmlUtil.getElementText(database, "User"), XmlUtil.getElementText(database, "Password"));
			}
			catch (SQLException ex)
			{
				throw new DSAServerException(DSStatus.ConnectionError(ex.getMessage()), ex);
			}
		};
	}

	static Element read(String file) throws IOException
	{
		try (FileInputStream input = new FileInputStream(file))
		{
			return new XmlHelper(input).getBaseXml();
		}
	}

	private static Object create(String className)
	{
		try
		{
			return Class.forName(className).getDeclaredConstructor().newInstance();
		}
		catch (ReflectiveOperationException ex)
		{
			throw new DSAServerException(DSStatus.InvalidConfigFile(ex.toString()), ex);
		}
	}
}
