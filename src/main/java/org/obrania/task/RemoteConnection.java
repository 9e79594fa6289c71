/*
 * Talks to a remote service over HTTP POST, each request built from the configured base URL plus a
 * fixed path. Every request goes through connect, which adds the username and password to the form
 * fields and turns any status other than 200 into a ConnectionException. The JSON replies share a
 * shape: a boolean error flag with errorType and errorMessage, or a data field. Lists from the
 * data array become OrderModelItem values. getOrder saves an exported file into a local downloads
 * folder, asking before it overwrites one. sendOrder uploads a file as multipart with its MD5
 * hash.
 */
package org.obrania.task;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.obrania.exception.ConnectionException;
import org.obrania.model.OrderModelItem;
import org.obrania.util.FileUtil;
import org.obrania.util.Preferences;

public class RemoteConnection {

	/**
	 * Sent as the FiltroStato value when listing orders.
	 */
	private static final String		CHIUSO				= "1";

	private Preferences				preferences;
	
	/**
	 * One parser, reused by every call on this instance.
	 */
	private JsonParser				parser;

	public RemoteConnection(Preferences preferences) {
		this.preferences = preferences;
		
		this.parser = new JsonParser();
	}

	/**
	 * Sends only the credentials and maps each record's id and descrizione to an OrderModelItem.
	 */
	public List<OrderModelItem> getOrderTypes() throws ConnectionException, ClientProtocolException, IOException, Exception {
		CloseableHttpResponse response = connect(preferences.getGoGasBaseUrl() + "/Smistamento/TipiOrdine", preferences.getGoGasUsername(), preferences.getGoGasPassword(), null);

		// The body is read as UTF-8, the encoding of JSON, and parsed whole before the response is
		// closed, because closing releases the underlying stream.
		JsonReader reader = new JsonReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
		JsonElement jsonst;
		try {
			// Parsing inside try ensures the reader and the response are closed even when the body
			// is not valid JSON.
			jsonst = parser.parse(reader);
		} finally {
			reader.close();
			response.close();
		}
		
		// A reply that is not a JSON object throws here, before the error flag is read.
		JsonObject object = jsonst.getAsJsonObject();
		
		// Check the error flag returned by the server
		boolean error = object.get("error").getAsBoolean();
		
		if (error) {
			// The server's error type and message are joined with a space into one plain
			// Exception.
			throw new Exception(object.get("errorType").getAsString() + " " + object.get("errorMessage").getAsString());
		}

		List<OrderModelItem> orderTypeList = new ArrayList<>();
		JsonArray array = object.get("data").getAsJsonArray();
		for (int i = 0; i < array.size(); i++) {
			JsonObject record = array.get(i).getAsJsonObject();
			orderTypeList.add(new OrderModelItem(record.get("id").getAsString(), record.get("descrizione").getAsString()));
		}
		
		return orderTypeList;
	}

	/**
	 * Filters by the given order type and by the fixed state value; each record's dataconsegna
	 * becomes the item's label.
	 */
	public List<OrderModelItem> getOrders(String orderTypeId) throws ConnectionException, Exception {

		Map<String, String> params = new HashMap<>();
		params.put("FiltroTipologia", orderTypeId);
		params.put("FiltroStato", CHIUSO);

		CloseableHttpResponse response = connect(preferences.getGoGasBaseUrl() + "/Smistamento/ListaOrdini", preferences.getGoGasUsername(), preferences.getGoGasPassword(), params);

		JsonReader reader = new JsonReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
		JsonElement jsonst;
		try {
			jsonst = parser.parse(reader);
		} finally {
			reader.close();
			response.close();
		}
		
		JsonObject object = jsonst.getAsJsonObject();
		
		// Check the error flag returned by the server
		boolean error = object.get("error").getAsBoolean();
		
		if (error) {
			throw new Exception(object.get("errorType").getAsString() + " " + object.get("errorMessage").getAsString());
		}

		List<OrderModelItem> orderDateList = new ArrayList<>();
		JsonArray array = object.get("data").getAsJsonArray();
		for (int i = 0; i < array.size(); i++) {
			JsonObject record = array.get(i).getAsJsonObject();
			orderDateList.add(new OrderModelItem(record.get("id").getAsString(), record.get("dataconsegna").getAsString()));
		}
		
		return orderDateList;
	}

	public File getOrder(String orderId) throws ConnectionException, Exception {

		// A relative path, so the folder is created in the process's working directory.
		File outputDir = new File("downloads");
		if (!outputDir.exists()) {
			outputDir.mkdir();
		}

		Map<String, String> params = new HashMap<>();
		params.put("idDataOrdine", orderId);

		CloseableHttpResponse response = connect(preferences.getGoGasBaseUrl() + "/Smistamento/ExportFileSmistamento", preferences.getGoGasUsername(), preferences.getGoGasPassword(), params);

		Header contentDispositionHeader = response.getFirstHeader("content-disposition");
		// Takes the text between the first and second "=" of the header, so "attachment;
		// filename=ordine.csv" gives "ordine.csv". A missing header or one without "=" throws.
		String fileName = contentDispositionHeader.getValue().split("=")[1];

		File outputFile = new File(outputDir.getAbsolutePath() + File.separator + fileName);
		// Comparing canonical paths rejects any name that resolves outside the downloads folder,
		// such as one starting with "../".
		if (!outputFile.getCanonicalPath().startsWith(outputDir.getCanonicalPath() + File.separator)) {
			throw new IOException("Nome file non valido: " + fileName);
		}
		if (outputFile.exists()) {
			// A modal dialog with no parent, which blocks the calling thread until the user
			// answers.
			int option = JOptionPane.showConfirmDialog(null, "Attenzione, il file " + outputFile.getAbsolutePath() + " esiste già. Sovrascrivere?", "File esistente", JOptionPane.OK_CANCEL_OPTION,
					JOptionPane.WARNING_MESSAGE);
			// Closing the dialog or cancelling releases the response and returns null; OK goes on
			// to overwrite the file.
			if (option == JOptionPane.CLOSED_OPTION || option == JOptionPane.CANCEL_OPTION) {
				response.close();
				return null;
			}
		}

		// Opening the stream truncates any existing file before the copy starts.
		FileOutputStream out = new FileOutputStream(outputFile);
		try {
			FileUtil.copyStream(response.getEntity().getContent(), out, true);
		} finally {
			out.close();
			response.close();
		}

		return outputFile;
	}

	/**
	 * Returns true only when data is the string "OK"; a server error flag throws instead.
	 */
	public boolean sendOrder(String orderId, File orderFile) throws ConnectionException, Exception {

		Map<String, String> params = new HashMap<>();
		params.put("idDataOrdine", orderId);

		CloseableHttpResponse response = connect(preferences.getGoGasBaseUrl() + "/Smistamento/UpdateOrderFromFile", preferences.getGoGasUsername(), preferences.getGoGasPassword(), params,
				orderFile);
		
		JsonReader reader = new JsonReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
		JsonElement jsonst;
		try {
			jsonst = parser.parse(reader);
		} finally {
			reader.close();
			response.close();
		}
		
		JsonObject object = jsonst.getAsJsonObject();
		
		// Check the error flag returned by the server
		boolean error = object.get("error").getAsBoolean();
		
		if (error) {
			throw new Exception(object.get("errorType").getAsString() + " " + object.get("errorMessage").getAsString());
		}

		return "OK".equals(object.get("data").getAsString());
	}

	private CloseableHttpResponse connect(String url, String username, String password, Map<String, String> params) throws ConnectionException, ClientProtocolException, IOException {
		return connect(url, username, password, params, null);
	}

	private CloseableHttpResponse connect(String url, String username, String password, Map<String, String> params, File file) throws ConnectionException, ClientProtocolException, IOException {
		
		// Rejects empty values with code 0 before any network call is made.
		if (url == null || url.length() == 0 || username == null || username.length() == 0 || password == null || password.length() == 0) {
			throw new ConnectionException(0, "Empty params");
		}
		
		if (params == null) {
			params = new HashMap<>();
		}

		// The credentials are added to the map the caller passed in; each public method builds a
		// new map per call, so no values carry over between calls.
		params.put("username", username);
		params.put("password", password);

		HttpEntity entity = null;
		
		// Sending a file switches the body from URL-encoded form fields to multipart.
		if (file != null) {
			entity = getMultipartEntity(params, file);
		} else {
			entity = getSimpleEntity(params);
		}

		CloseableHttpClient httpclient = HttpClients.createDefault();
   
		HttpPost httpPost = new HttpPost(url);
		
		httpPost.setEntity(entity);
		CloseableHttpResponse response = httpclient.execute(httpPost);
		
		// Any status other than 200 closes the response and throws. 403 gets a fixed message, and
		// every other status carries its own code and reason phrase.
		if (response.getStatusLine().getStatusCode() != 200) {
			response.close();
			switch (response.getStatusLine().getStatusCode()) {
				case 403:
					throw new ConnectionException(403, "Credenziali non valide o utente non autorizzato");
				default:
					throw new ConnectionException(response.getStatusLine().getStatusCode(), response.getStatusLine().getReasonPhrase());
			}
		}
		
		return response;
	}

	/**
	 * Encodes the fields as application/x-www-form-urlencoded in UTF-8.
	 */
	private HttpEntity getSimpleEntity(Map<String, String> params) throws UnsupportedEncodingException {
		List<NameValuePair> postParams = new ArrayList<>();

		if (params != null) {
			for (Map.Entry<String, String> param : params.entrySet()) {
				postParams.add(new BasicNameValuePair(param.getKey(), param.getValue()));
			}
		}

		return new UrlEncodedFormEntity(postParams, "UTF-8");
	}

	private HttpEntity getMultipartEntity(Map<String, String> params, File file) throws UnsupportedEncodingException, IOException, FileNotFoundException {
		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

		if (params != null) {
			for (Map.Entry<String, String> param : params.entrySet()) {
				// UTF-8, as getSimpleEntity encodes the same fields.
				builder.addPart(param.getKey(), new StringBody(param.getValue(), ContentType.MULTIPART_FORM_DATA.withCharset("UTF-8")));
			}
		}

		// Reads the whole file once to compute the hex MD5, before the file body is attached.
		FileInputStream fis = new FileInputStream(file);
		String md5String = DigestUtils.md5Hex(fis);
		fis.close();

		// No charset is needed here, because the hex digest is plain ASCII.
		builder.addPart("md5", new StringBody(md5String, ContentType.MULTIPART_FORM_DATA));

		if (file != null) {
			builder.addPart("uploadedFile", new FileBody(file));
		}

		return builder.build();
	}
}
