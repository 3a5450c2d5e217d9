/*
 * Signs the XML content of a request by reading a secure code from the database, hashing the
 * serialized content joined with that code, and returning the content with a Signature attribute
 * added. Database and other failures are rethrown as DSAServiceException, and the connection is
 * closed in every case.
 */
package garvevel.services;

import ischool.dsa.exception.DSAServiceException;
import ischool.dsa.interfaces.DocumentService;
import ischool.dsa.security.hash.HashProviderFactory;
import ischool.dsa.utility.ConnectionUtil;
import ischool.dsa.utility.XmlHelper;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.w3c.dom.Element;

public class SignLicense extends DocumentService
{
	@Override
	public void execute()
	{
		Connection conn = this.newDefaultConnection();

		try
		{
			// The query text comes from the "SecureCodeQuery" resource, and only the first row's
			// SecureCode column is used.
			String query = resources.get("SecureCodeQuery").getTextContent();
			Statement cmd = conn.createStatement();
			ResultSet result = cmd.executeQuery(query);

			if (result.next())
			{
				String secureCode = result.getString("SecureCode");
				String content = XmlHelper.convertToString(request.getContent());
				// The signature is the hash of the request content followed by the secure code
				String signature = HashProviderFactory.createInstance().compute(content + secureCode);

				// Parsing the same string that was hashed keeps the returned element identical to
				// what was signed.
				Element appKey = XmlHelper.parseXml(content);
				// The attribute is added after hashing, so it is not covered by the signature.
				appKey.setAttribute("Signature", signature);
				response.setContent(appKey);
			}
			else
			{
				throw new DSAServiceException(this, "1", "取得應用程式安全代碼失敗。");
			}
		}
		catch (SQLException ex)
		{
			throw new DSAServiceException(this.getClass().getName(), "1", ex.getMessage(), ex);
		}
		catch (ClassNotFoundException ex)
		{
			throw new DSAServiceException(this.getClass().getName(), "2", ex.getMessage(), ex);
		}
		catch (Exception ex)
		{
			throw new DSAServiceException(this.getClass().getName(), "3", "Unhandle Exception : " + ex.getMessage(), ex);
		}
		finally
		{
			// This runs whether signing succeeded or threw.
			ConnectionUtil.closeConnection(conn);
		}
	}
}
