// A stand-in for the bank's IVR transaction list SOAP service, which can't be had here. It answers
// IVRTransactionListOperation in the WSDL's document/literal form from a data file, one transaction
// a line: bank,account,kind (WD, DP, CK or EW),date,amount,description.
// Run: java stubs/IVRTransactionListServer.java PORT stubs/accounts.csv

import com.sun.net.httpserver.HttpServer;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;

public class IVRTransactionListServer {

	public static void main(String[] args) throws Exception {
		Path data = Path.of(args[1]);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> {
			int code = 200;
			String reply;
			try {
				reply = answer(exchange.getRequestBody(), Files.readAllLines(data));
			} catch (Exception e) {
				code = 500;
				reply = e.toString();
			}
			byte[] body = reply.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
			exchange.sendResponseHeaders(code, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}

	static String answer(InputStream request, List<String> lines) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Document doc = factory.newDocumentBuilder().parse(request);
		String bank = text(doc, "BankNum"), account = text(doc, "AccountNum"), category = text(doc, "Category");
		List<String[]> rows = new ArrayList<>();
		for (String line : lines) {
			String[] row = line.split(",", 6);
			if (row.length == 6 && row[0].equals(bank) && row[1].equals(account)) {
				rows.add(row);
			}
		}
		String status = "<StatusCD>0</StatusCD><StatusDesc>Success</StatusDesc>";
		StringBuilder details = new StringBuilder();
		if (rows.isEmpty()) {
			status = "<StatusCD>8</StatusCD><StatusDesc>Account not found</StatusDesc><CICSStatus>"
					+ "<ResponseCode>13</ResponseCode><ResponseMessage>NOTFND</ResponseMessage></CICSStatus>";
		} else if (category.equals("QS")) {
			append(details, "Transactions", rows, null);
			append(details, "Withdrawals", rows, "WD");
			append(details, "ElecWithdrawals", rows, "EW");
			String[] deposit = null;
			for (String[] row : rows) {
				if (row[2].equals("DP")) {
					deposit = row;
				}
			}
			if (deposit != null) {
				details.append("<LastDepAmt>").append(escape(deposit[4])).append("</LastDepAmt><LastDepDate>")
						.append(escape(deposit[3])).append("</LastDepDate>");
			}
		} else {
			append(details, "Transactions", rows, category);
		}
		return "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>"
				+ "<IVRTransactionListResponse xmlns=\"http://dalsatec.com/tls\"><Status>" + status
				+ "</Status><IVRTransactionListDetails>" + details
				+ "</IVRTransactionListDetails></IVRTransactionListResponse></soapenv:Body></soapenv:Envelope>";
	}

	static String text(Document doc, String name) {
		return doc.getElementsByTagNameNS("*", name).item(0).getTextContent().trim();
	}

	/** Appends the rows of that kind (all rows for a null kind) as elements of that name. */
	static void append(StringBuilder details, String name, List<String[]> rows, String kind) {
		for (String[] row : rows) {
			if (kind == null || row[2].equals(kind)) {
				details.append("<").append(name).append("><Date>").append(escape(row[3])).append("</Date><Amount>")
						.append(escape(row[4])).append("</Amount><Description>").append(escape(row[5]))
						.append("</Description></").append(name).append(">");
			}
		}
	}

	static String escape(String value) {
		return value.replace("&", "&amp;").replace("<", "&lt;");
	}
}
