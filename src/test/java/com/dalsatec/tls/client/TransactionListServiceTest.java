/*
 * Tests TransactionListService end to end against the local server in stubs, which is started once
 * for the whole class before any test runs. Setup binds that server to a free port and points the
 * JVM-wide HTTP proxy properties at it. The endpoint host in each input therefore only has to be
 * named, provided the client follows these standard properties. Each test builds an input with
 * call, runs callBackend and parses the backendOutput and log_str strings it returns as JSON.
 */
package com.dalsatec.tls.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** Runs each job against the stand-in service in stubs/, reached as the README's run does. */
public class TransactionListServiceTest {

	@BeforeClass
	public static void startStandIn() throws Exception {
		int port;
		// Binding port 0 makes the OS choose a free port; the socket is closed at once so the
		// server can bind that number itself.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		// The stand-in is a single-file program in the unnamed package, reachable only by reflection.
		Class.forName("IVRTransactionListServer").getMethod("main", String[].class)
				.invoke(null, (Object) new String[] { String.valueOf(port), "stubs/accounts.csv" });
		// These properties stay set for the rest of the JVM, so every test's request goes to the
		// local server.
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", String.valueOf(port));
	}

	/** A null account leaves AccountNum out: org.json's put drops a null value. */
	private static JSONObject call(String account, String category) {
		JSONObject input = new JSONObject();
		input.put("AccountNum", account);
		// The server only returns rows whose bank and account columns both match, so this bank
		// number must match the one in the data file.
		input.put("BankNum", "102");
		input.put("Category", category);
		input.put("AcctType", "DDA");
		input.put("webServicesTimeout", "5000");
		input.put("channelID", "AR");
		input.put("userID", "TESTUSER");
		input.put("webServicesEndpoint", "http://webservice.example:81/IVRTransactionListEndpoint1");
		return new TransactionListService().callBackend(input);
	}

	/**
	 * Each description is followed by ";", so both order and count are checked: two rows A and B
	 * give "A;B;".
	 */
	private static String descriptions(JSONArray transactions) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < transactions.length(); i++) {
			text.append(transactions.getJSONObject(i).getString("description")).append(";");
		}
		return text.toString();
	}

	@Test
	public void mainPrintsBothOutputFields() {
		// System.out is restored in finally, so later output is printed normally even if main
		// throws.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			TransactionListService.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		String text = printed.toString();
		// These checks show that main's built-in request returns "ATM withdrawal Main St" but not
		// the deposit "Payroll deposit". The double space in the log prefix is part of the printed
		// text.
		assertTrue(text, text.contains("Backend Output is {\"retCode\":\"0\",\"transDetails\":"));
		assertTrue(text, text.contains("\"ATM withdrawal Main St\""));
		assertFalse(text, text.contains("Payroll deposit"));
		assertTrue(text, text.contains("The Log String is  {\"retCode\":\"0\""));
	}

	@Test
	public void listHoldsExactlyThatKindOfRows() {
		// DP keeps only that account's DP rows, in the order they appear in the data file.
		JSONObject backend = new JSONObject(call("5203760878", "DP").getString("backendOutput"));
		assertEquals("0", backend.getString("retCode"));
		assertEquals("Payroll deposit;Mobile check deposit;", descriptions(backend.getJSONArray("transDetails")));
	}

	@Test
	public void quickSummaryGivesEachPartPresent() {
		// The last-deposit fields come from the last DP row the server finds for the account.
		JSONObject full = new JSONObject(call("5203760878", "QS").getString("backendOutput"));
		assertEquals("0", full.getString("retCode"));
		assertEquals(6, full.getJSONArray("transDetails").length());
		assertEquals("ATM withdrawal;ATM withdrawal Main St;", descriptions(full.getJSONArray("withdrawalsDetails")));
		assertEquals("Online bill payment;", descriptions(full.getJSONArray("ElectronicWithdrawalsDetails")));
		assertEquals("320.50", full.getString("lastDepositAmount"));
		assertEquals("2026-11-15", full.getString("lastDepositDate"));

		// This account has no DP or EW rows, so the server sends no last-deposit or
		// electronic-withdrawal elements. The service still gives an empty lastDepositDate but
		// leaves lastDepositAmount out.
		JSONObject withdrawalsOnly = new JSONObject(call("7700112233", "QS").getString("backendOutput"));
		assertEquals(2, withdrawalsOnly.getJSONArray("withdrawalsDetails").length());
		assertEquals("", withdrawalsOnly.getString("lastDepositDate"));
		assertFalse(withdrawalsOnly.has("lastDepositAmount"));
		assertFalse(withdrawalsOnly.has("ElectronicWithdrawalsDetails"));
	}

	@Test
	public void nonZeroStatusGivesReturnMessageAndCicsResponse() {
		// This account has no rows, so the server answers status 8 with a CICS status. Both a
		// plain category and QS are tried because the server handles QS separately.
		for (String category : new String[] { "CK", "QS" }) {
			JSONObject output = call("1111111111", category);
			JSONObject backend = new JSONObject(output.getString("backendOutput"));
			assertEquals("8", backend.getString("retCode"));
			assertEquals("Account not found", backend.getString("returnMessage"));
			JSONObject log = new JSONObject(output.getString("log_str"));
			assertEquals("8", log.getString("retCode"));
			assertEquals("13", log.getString("CICSResponseCode"));
			assertEquals("NOTFND", log.getString("CICSResponseMessage"));
		}
	}

	@Test
	public void failureBeforeTheCallGivesRetCodeMinusOneAndNoLog() {
		// With AccountNum left out, the call fails before any request is sent, so no log_str comes
		// back.
		JSONObject output = call(null, "WD");
		JSONObject backend = new JSONObject(output.getString("backendOutput"));
		assertEquals("-1", backend.getString("retCode"));
		assertTrue(backend.getString("returnMessage").contains("AccountNum"));
		assertFalse(output.has("log_str"));
	}

	@Test
	public void otherCategoryGivesOnlyTheLog() {
		// The account exists, so the server answers status 0 but lists no rows of kind XX.
		JSONObject output = call("5203760878", "XX");
		assertFalse(output.has("backendOutput"));
		assertEquals("0", new JSONObject(output.getString("log_str")).getString("retCode"));
	}
}
