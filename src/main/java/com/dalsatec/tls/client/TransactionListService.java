/*
 * Maps a flat JSON input onto an IVR transaction-list SOAP request, calls the service through a
 * generated binding stub, and returns a JSONObject holding the reply as a JSON string under
 * "backendOutput" plus a status summary under "log_str". The "Category" value picks the reply
 * shape: WD, DP and CK return only the transaction array, while QS returns optional detail arrays
 * and last-deposit fields. A failure at any step, including bad input, is caught and reported as
 * retCode -1. main builds a sample input and prints both keys.
 */
package com.dalsatec.tls.client;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalsatec.backend.DalsatecBackendProxy;
import com.dalsatec.examples.IVRTransactionListEndpoint1BindingStub;
import com.dalsatec.tls.Category;
import com.dalsatec.tls.IVRTransactionListRequest;
import com.dalsatec.tls.IVRTransactionListResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class TransactionListService implements DalsatecBackendProxy {

	/**
	 * One logger per instance, named "Backend", receives the success detail for QS and every error
	 * report.
	 */
	Logger logger = LogManager.getLogger("Backend");

	/**
	 * Manual runner. Every value is passed as a string because callBackend reads each key with
	 * getString.
	 */
	public static void main(String args[]) {
		try {
			System.out.println("Running proxy..");
			JSONObject input = new JSONObject();
			input.put("AccountNum", "5203760878");
			input.put("BankNum", "102");
			input.put("Category", "WD");
			input.put("AcctType", "DDA");
			input.put("webServicesTimeout", "5000");
			input.put("channelID", "AR");
			input.put("userID", "TESTUSER");
			input.put("webServicesEndpoint",
					"http://webservice.example:81/TIBCO_PH24IVR_TESTU/Processes/ProcessStarters/SOAPServiceStarters/IVRTransactionListService.serviceagent/IVRTransactionListEndpoint1");

			JSONObject output = new TransactionListService().callBackend(input);
			System.out.println("Backend Output is " + output.getString("backendOutput"));
			System.out.println("The Log String is  " + output.getString("log_str"));
		} catch (Exception e) {
			System.out.println("Got exception - " + e.getMessage());
		}
	}

	@Override
	public JSONObject callBackend(JSONObject input) {
		// Starts empty, and each path below adds to it. Callers read "backendOutput" and
		// "log_str".
		JSONObject output = new JSONObject();
		// Declared outside the try so the catch block can name the endpoint and timeout. They are
		// still null if the failure happens before they are read.
		String endPoint = null;
		String wsTimeout = null;
		String log_str = null;

		try {
			// Prepare WS Request Body
			IVRTransactionListRequest request = new IVRTransactionListRequest();
			// The same raw category string is compared again after the call to choose the reply
			// shape.
			Category category = new Category(input.getString("Category"));
			request.setBankNum(input.getString("BankNum"));
			request.setChannelInd(input.getString("channelID"));
			request.setUserID(input.getString("userID"));
			request.setCategory(category);
			request.setAcctType(input.getString("AcctType"));
			request.setAccountNum(input.getString("AccountNum"));

			// Call Web Service
			IVRTransactionListEndpoint1BindingStub proxy = new IVRTransactionListEndpoint1BindingStub();
			wsTimeout = input.getString("webServicesTimeout");
			// The timeout is read as milliseconds. A non-numeric value throws
			// NumberFormatException, which ends in the retCode -1 reply.
			proxy.setTimeout(Integer.parseInt(wsTimeout));
			endPoint = input.getString("webServicesEndpoint");
			// Replaces the stub's built-in address with the endpoint from the input.
			proxy._setProperty("javax.xml.rpc.service.endpoint.address", endPoint);

			IVRTransactionListResponse resp = proxy.IVRTransactionListOperation(request);

			// Prepare WS Response Body
			int retCode = Integer.parseInt(resp.getStatus().getStatusCD());
			ObjectMapper om = new ObjectMapper();
			// A category outside these four leaves "backendOutput" unset, but "log_str" is still
			// built.
			if (input.getString("Category").equals("WD") || input.getString("Category").equals("DP")
					|| input.getString("Category").equals("CK")) {

				String jsonAcctArray = om.writerWithDefaultPrettyPrinter()
						.writeValueAsString(resp.getIVRTransactionListDetails().getTransactions());
				// Removes the pretty printer's line breaks so the array fits inside a one-line
				// string. "\r\n" is removed first, because removing "\n" first would leave stray
				// "\r" characters.
				jsonAcctArray = jsonAcctArray.replaceAll("\r\n", "");
				jsonAcctArray = jsonAcctArray.replaceAll("\n", "");

				if (retCode == 0) { // all ok
					// Splices the serialised array in as raw JSON text, giving for example
					// {"retCode":"0","transDetails":[...]}.
					output.put("backendOutput", "{\"retCode\":\"0\",\"transDetails\":" + jsonAcctArray + "}");

				} else { // got an error
					// quote escapes the status description so that quotes in it cannot break the
					// JSON.
					output.put("backendOutput", "{\"retCode\":\"" + retCode + "\",\"returnMessage\":"
							+ JSONObject.quote(resp.getStatus().getStatusDesc()) + "}");
				}
			} else if (input.getString("Category").equals("QS")) {
				
				String lastDepositAmount = "";
				String lastDepositAmountOutput = "";
				// When the amount is null, its key is left out of the reply.
				if (resp.getIVRTransactionListDetails().getLastDepAmt() != null) {
					lastDepositAmount =  om.writerWithDefaultPrettyPrinter().writeValueAsString(resp.getIVRTransactionListDetails().getLastDepAmt());
					lastDepositAmountOutput = ",\"lastDepositAmount\":" + lastDepositAmount;
				}
				else {
					lastDepositAmountOutput = "";
				}
				String lastDepositDateOutput = "";
				String lastDepositDate = "";
				// The date is trimmed and then serialised as a quoted JSON string. Unlike the
				// amount, the date key is emitted even when the service returns no date.
				if (resp.getIVRTransactionListDetails().getLastDepDate() != null) {
					lastDepositDate = om.writerWithDefaultPrettyPrinter().writeValueAsString(resp.getIVRTransactionListDetails().getLastDepDate().trim());
					lastDepositDateOutput = ",\"lastDepositDate\":" + lastDepositDate;	
				}
				else {
					lastDepositDate = "";
					lastDepositDate = om.writerWithDefaultPrettyPrinter().writeValueAsString(lastDepositDate);
					lastDepositDateOutput = ",\"lastDepositDate\":" + lastDepositDate;
				}
				// All three arrays are serialised without a null check. The checks below decide
				// whether each one is used.
				String jsonWithdrawalsArray = om.writerWithDefaultPrettyPrinter()
						.writeValueAsString(resp.getIVRTransactionListDetails().getWithdrawals());
				String jsonElectronicWithdrawalsArray = om.writerWithDefaultPrettyPrinter()
						.writeValueAsString(resp.getIVRTransactionListDetails().getElecWithdrawals());
				String jsonTransactionsArray = om.writerWithDefaultPrettyPrinter()
						.writeValueAsString(resp.getIVRTransactionListDetails().getTransactions());

				jsonWithdrawalsArray = jsonWithdrawalsArray.replaceAll("\r\n", ""); // strip off all unwanted chars
				jsonWithdrawalsArray = jsonWithdrawalsArray.replaceAll("\n", "");

				jsonElectronicWithdrawalsArray = jsonElectronicWithdrawalsArray.replaceAll("\r\n", ""); // strip off all
																										// unwanted
																										// chars
				jsonElectronicWithdrawalsArray = jsonElectronicWithdrawalsArray.replaceAll("\n", "");

				jsonTransactionsArray = jsonTransactionsArray.replaceAll("\r\n", ""); // strip off all unwanted chars
				jsonTransactionsArray = jsonTransactionsArray.replaceAll("\n", "");

				String transDetailsOutput = "";
				// A null or empty array leaves its key out, so a successful QS reply can be as
				// short as {"retCode":"0"} plus the date.
				if (resp.getIVRTransactionListDetails().getTransactions() != null
						&& resp.getIVRTransactionListDetails().getTransactions().length > 0) {
					transDetailsOutput = ",\"transDetails\":" + jsonTransactionsArray;
				} else {
					transDetailsOutput = "";
				}

				String withdrawalsDetailsOutput = "";
				if (resp.getIVRTransactionListDetails().getWithdrawals() != null
						&& resp.getIVRTransactionListDetails().getWithdrawals().length > 0) {
					withdrawalsDetailsOutput = ",\"withdrawalsDetails\":" + jsonWithdrawalsArray;
				} else {
					withdrawalsDetailsOutput = "";
				}

				String ElectronicWithdrawalsDetailsOutput = "";
				if (resp.getIVRTransactionListDetails().getElecWithdrawals() != null
						&& resp.getIVRTransactionListDetails().getElecWithdrawals().length > 0) {
					ElectronicWithdrawalsDetailsOutput = ",\"ElectronicWithdrawalsDetails\":"
							+ jsonElectronicWithdrawalsArray;
				} else {
					ElectronicWithdrawalsDetailsOutput = "";
				}

				if (retCode == 0) { // all ok
					logger.info("The transDetailsOutput is " + transDetailsOutput);
					// Each fragment starts with a comma, so appending them after retCode keeps the
					// object valid, for example
					// {"retCode":"0","transDetails":[...],"lastDepositDate":"..."}.
					output.put("backendOutput",
							"{\"retCode\":\"0\"" + transDetailsOutput + withdrawalsDetailsOutput
									+ ElectronicWithdrawalsDetailsOutput + lastDepositAmountOutput + lastDepositDateOutput
									+ "}");
				} else {// got an error
					output.put("backendOutput", "{\"retCode\":\"" + retCode + "\",\"returnMessage\":"
							+ JSONObject.quote(resp.getStatus().getStatusDesc()) + "}");
				}
			}
			// Built for every category once the reply is parsed, whatever branch ran above.
			log_str = "{\"retCode\":\"" + retCode + "\",\"returnMessage\":" + JSONObject.quote(resp.getStatus().getStatusDesc()) + "}";
			if (retCode != 0) {
				// A non-zero code also adds the CICS response code and message from the status
				// block.
				log_str = "{\"retCode\":\"" + retCode + "\",\"returnMessage\":" + JSONObject.quote(resp.getStatus().getStatusDesc())
						+ ",\"CICSResponseCode\":\"" + resp.getStatus().getCICSStatus().getResponseCode()
						+ "\",\"CICSResponseMessage\":\"" + resp.getStatus().getCICSStatus().getResponseMessage()
						+ "\"}";
				logger.error("WebService retCode is non-zero " + log_str);
			}
		} catch (Exception e) {
			// Catches any failure: missing input keys, the service call, number parsing or
			// serialisation.
			e.printStackTrace();
			logger.error("While calling the WS at " + endPoint + " with timeout [" + wsTimeout + " ms], got exception - "
					+ e.getMessage());
			// If this put fails, the exception is swallowed and "backendOutput" stays unset.
			try {
				// the exception text may contain quotes, so it is escaped as a JSON string
				output.put("backendOutput", "{\"retCode\":\"-1\",\"returnMessage\":" + JSONObject.quote(e.toString()) + "}");
			} catch (JSONException e1) {
			}
		} finally {
			try {
				// Runs on both paths. log_str is still null when the failure came before it was
				// built.
				output.put("log_str", log_str);
			} catch (JSONException e) {
			}
		}

		// The method never throws, so callers must check retCode inside "backendOutput" to find
		// errors.
		return output;
	}

}
