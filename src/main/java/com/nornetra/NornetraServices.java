package com.nornetra;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.nornetra.utils.EndorsementOperation;
import com.nornetra.utils.Hex;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * ## NorneTra JSON Services
 *
 * This library uses the JSON services of NorneTra to call actions in code.
 * Requests are signed with an HMAC-SHA256 of the payload using the API key.
 */
public class NornetraServices {

	/**
	 * Also used as the key algorithm for SecretKeySpec, so Mac and key stay in step.
	 */
	private static final String ALGORITHM = "HmacSHA256";
	private final String webId, apiKey;
	private String baseUrl = "https://nornetra.com";
	private static final String ASYNC_BASE_URL = "https://async.nornetra.com";
	
	public NornetraServices(String webId, String apiKey) {
		this.webId = webId;
		this.apiKey = apiKey;
	}
	
	/**
	 * baseUrl is concatenated directly with paths that start with "/", so it should not end with a
	 * slash.
	 */
	public NornetraServices(String webId, String apiKey, String baseUrl) {
		this.webId = webId;
		this.apiKey = apiKey;
		this.baseUrl = baseUrl;
	}
	
	/**
	 * Valida si el archivo ya contiene metadatos NOM-151 incluidos.
	 * @param file documento
	 * @return Respuesta en JSON
	 */
	public JsonNode nom151Validate(byte[] file) {
		// Every file sent through this call is named "file.pdf" in the multipart part.
		return post(file, "file.pdf", baseUrl + "/api/nom151/validate");
	}
	
	/**
	 * Agrega NOM-151 al documento.
	 * @param file documento
	 * @param fileName nombre con extensión
	 * @return Respuesta en JSON
	 */
	public JsonNode nom151Stamp(byte[] file, String fileName) {
		return post(file, fileName, baseUrl + "/api/nom151/stamp");
	}
	
	/**
	 * This is the main action, call NorneTra using a JsonNode, the authentication integrity
	 * checks are calculated automatically.
	 *
	 * @param params JsonNode with the info that specifies the operation to
	 *		perform.
	 * @return JsonNode specifying the output of the operation.
	 * @throws JsonProcessingException if the response is not valid JSON
	 */
	public JsonNode request(JsonNode params) throws JsonProcessingException {
		return request(params, "/developers/json");
	}
	
	/**
	 * This is the main action, call NorneTra using a JsonNode, the authentication integrity
	 * checks are calculated automatically.
	 *
	 * @param params JsonNode with the info that specifies the operation to
	 *		perform.
	 * @param path ej.: "/api/documentset"
	 * @return JsonNode specifying the output of the operation.
	 * @throws JsonProcessingException if the response is not valid JSON
	 */
	public JsonNode request(JsonNode params, String path) throws JsonProcessingException {
		ObjectMapper mapper = new ObjectMapper();
		return mapper.readTree((String)hashAndPost(params.toString(), path, "text"));
	}

	/**
	 * Request a new Document Set.
	 *
	 * @param name Name of the Document Set
	 * @param metadata optional metadata, omitted when null
	 * @return JsonNode json response
	 * @throws JsonProcessingException if the response is not valid JSON
	 */
	public JsonNode createDocumentSet(String name, JsonNode metadata) throws JsonProcessingException {
		ObjectNode node = JsonNodeFactory.instance.objectNode();
		node.put("name", name);
		if (metadata != null) {
			node.set("metadata", metadata);
		}
		return request(node, "/api/documentset");
	}

	/**
	 * Closes a Document Set with the given workflow.
	 *
	 * @param documentSet Is the Document Set ID returned on the creation of the
	 * document set
	 * @param workflow Information about the requester and the signers
	 * @return JsonNode json response
	 * @throws JsonProcessingException if the response is not valid JSON
	 */
	public JsonNode closeDocumentSet(String documentSet, JsonNode workflow) throws JsonProcessingException {
		ObjectNode node = JsonNodeFactory.instance.objectNode();
		node.put("documentSet", documentSet);
		node.set("workflow", workflow);
		return request(node, "/api/documentset/close");
	}

	/**
	 * Get JSON with Document Set information.
	 *
	 * @param documentSet Is the Document Set ID returned on the creation of the
	 * document set.
	 * @return JSON with Document Set information.
	 */
	public JsonNode getDocumentSet(String documentSet) {
		return hashAndGet("/api/documentset/" + documentSet);
	}

	/**
	 * Sends a workflow for the given Document Set.
	 *
	 * @param documentSet Is the Document Set ID returned on the creation of the
	 * document set.
	 * @param workflow Workflow object to register.
	 * @return JsonNode
	 * @throws JsonProcessingException if the response is not valid JSON
	 */
	public JsonNode workflowSet(String documentSet, JsonNode workflow) throws JsonProcessingException {
		return request(workflow, "/api/" + documentSet + "/workflowSet");
	}

	/**
	 * Same as request, but sent to the async endpoint.
	 *
	 * @param params JsonNode with the info that specifies the operation to
	 *		perform.
	 * @return JsonNode specifying the output of the operation.
	 * @throws JsonProcessingException if the response is not valid JSON
	 */
	public JsonNode requestAsync(JsonNode params) throws JsonProcessingException {
		ObjectMapper mapper = new ObjectMapper();
		// Always sent to ASYNC_BASE_URL; the baseUrl given to the constructor is ignored here.
		return mapper.readTree((String)hashAndPost(ASYNC_BASE_URL, params.toString(), "/request", "text"));
	}
	
	/**
	 * Valida la marca de tiempo contra el documento.
	 * @param file Documento original
	 * @param timestamp Marca de tiempo en formato binario
	 * @return JSON con el resultado de la operación, o null si la respuesta no es JSON válido.
	 */
	public JsonNode timestampValidate(byte[] file, byte[] timestamp) {
		ObjectNode node = JsonNodeFactory.instance.objectNode();
		node.put("timestamp", Base64.getEncoder().encodeToString(timestamp));
		node.put("file", Base64.getEncoder().encodeToString(file));
		String response = (String) hashAndPost(node.toString(), "/api/timestamp/validate", "text");
		try {
			// Non-200 responses arrive as plain error text, so this returns null for them as well
			// as for malformed JSON.
			return new ObjectMapper().readValue(response, JsonNode.class);
		} catch (JsonProcessingException ex) {
			ex.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Adquiere marca de tiempo del hash SHA-256 (hexadecimal) del archivo proveido.
	 * @param file archivo
	 * @return JSON con la respuesta, o null si la respuesta no es JSON válido.
	 * @throws NoSuchAlgorithmException Error
	 */
	public JsonNode timestamp(byte[] file) throws NoSuchAlgorithmException {
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		md.update(file);
		// The 32-byte SHA-256 digest is sent hex-encoded here, unlike sha256(), which returns
		// Base64.
		String hash = Hex.encodeHexString(md.digest());
		return timestamp(hash);
	}
	
	/**
	 * Adquiere marca de tiempo del hash proveído.
	 * @param hash Hash del archivo
	 * @return JSON con la respuesta, o null si la respuesta no es JSON válido.
	 */
	public JsonNode timestamp(String hash) {
		ObjectNode node = JsonNodeFactory.instance.objectNode();
		node.put("hash", hash);
		String response = (String) hashAndPost(node.toString(), "/api/timestamp", "text");
		try {
			return new ObjectMapper().readValue(response, JsonNode.class);
		} catch (JsonProcessingException ex) {
			ex.printStackTrace();
		}
		return null;
	}

	public JsonNode endorse(String ticket, String endorsement, JsonNode endorser, JsonNode endorsee,
			EndorsementOperation operation) throws JsonProcessingException {
		ObjectNode node = JsonNodeFactory.instance.objectNode();
		node.put("endorsment", endorsement);
		node.put("endorser", endorser);
		if (endorsee != null) {
			node.put("endorsee", endorsee);
		}
		if (operation != null) {
			// The enum's toString() is sent in lower case.
			node.put("operation", operation.toString().toLowerCase());
		}
		return request(node, "/api/document/" + ticket + "/endorse");
	}

	/**
	 * Returns JSON with the list of documents.
	 *
	 * @param params JSON string with the info that specifies the operation to
	 *		perform.
	 * @return String that contains the JSON string with the list of documents.
	 */
	public String docs(String params) {
		return (String) hashAndPost(params, "/developers/docs", "text");
	}

	/**
	 * Delete multiple documents.
	 *
	 * @param params JSON string with the info that specifies the operation to
	 *		perform.
	 * @return String that contains the JSON string with the deleted documents.
	 * @deprecated
	 */
	@Deprecated
	public String deleteDocument(String params) {
		return (String) hashAndPost(params, "/developers/delete/", "text");
	}

	/**
	 * Restore multiple documents.
	 *
	 * @param params JSON string with the info that specifies the operation to
	 *		perform.
	 * @return String that contains the JSON string with the restored documents.
	 * @deprecated
	 */
	@Deprecated
	public String restoreDocument(String params) {
		return (String) hashAndPost(params, "/developers/restore/", "text");
	}

	public JsonNode saveTemplate(JsonNode params) throws JsonProcessingException {
		ObjectMapper mapper = new ObjectMapper();
		return mapper.readTree((String)hashAndPost(params.toString(), "/developers/template/save", "text"));
	}

	/**
	 * Obtiene datos del envio de correo certificado.
	 *
	 * @param ticket Ticket del correo certificado.
	 * @return Respuesta en JSON.
	 */
	public JsonNode getCertifiedEmailData(String ticket) {
		return hashAndGet("/api/certifiedEmail/" + ticket + "/data");
	}

	/**
	 * Obtiene el documento certificado especificado en params.
	 *
	 * @param params JsonNode con los datos para conseguir los archivos.
	 * @return JsonNode que contiene la respuesta.
	 * @throws JsonProcessingException error
	 */
	public JsonNode getData(JsonNode params) throws JsonProcessingException {
		ObjectMapper mapper = new ObjectMapper();
		return mapper.readTree((String)hashAndPost(params.toString(), "/developers/webhook", "text"));
	}

	/**
	 * Obtiene el objeto con información del reporte solicitado.
	 *
	 * @param ticket String con el ticket del documento certificado.
	 * @return JsonNode que contiene la respuesta.
	 */
	public JsonNode getReport(String ticket) {
		return hashAndGet("/api/report/" + ticket);
	}

	/**
	 * Obtiene un archivo solicitado con el ticket.
	 *
	 * @param docType String con el tipo de archivo.
	 * @param ticket String del documento certificado.
	 * @return JsonNode con la respuesta.
	 */
	public JsonNode getDocument(String docType, String ticket) {
		return hashAndGet("/api/document/" + docType + "/" + ticket);
	}

	/**
	 * Obtiene los archivos solicitados por webhook.
	 *
	 * @param params String JSON con los datos para conseguir los archivos.
	 * @return byte[] que contiene el archivo requerido, o el mensaje de error si la
	 *		respuesta no fue 200.
	 */
	public byte[] getDocumentFromWebhook(String params) {
		return (byte[]) hashAndPost(params, "/developers/webhook", "bytes");
	}

	private JsonNode hashAndGet(String path) {
		try {
			// GET requests have no body, so the HMAC is taken over the path alone, without the
			// base URL. For example, "/api/report/" plus the ticket is signed as one string. IDs
			// are concatenated into it without escaping.
			byte[] hmac = hmacSha256(this.apiKey, path);
			String hmacB64 = Base64.getEncoder().encodeToString(hmac);
			String url = this.baseUrl + path;
			return this.get(this.webId, hmacB64, url);
		} catch (NoSuchAlgorithmException | InvalidKeyException e) {
			e.printStackTrace();
			return null;
		}
	}

	private Object hashAndPost(String jsonParams, String path, String responseType) {
		return hashAndPost(baseUrl, jsonParams, path, responseType);
	}
	private Object hashAndPost(String baseUrl, String jsonParams, String path, String responseType) {
		try {
			// The signature covers the exact JSON text that is sent, so jsonParams must reach
			// post() unchanged and go out as UTF-8. Reformatting or re-serializing it after
			// signing changes the bytes and breaks the HMAC. Only the body is signed; baseUrl and
			// path are not part of it.
			byte[] hmac = hmacSha256(this.apiKey, jsonParams);
			String hmacB64 = Base64.getEncoder().encodeToString(hmac);
			String url = baseUrl + path;
			return this.post(jsonParams, this.webId, hmacB64, url, responseType);
		} catch (NoSuchAlgorithmException | InvalidKeyException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	private String sha256(byte[] data) throws NoSuchAlgorithmException {
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		byte[] hash = md.digest(data);
		return Base64.getEncoder().encodeToString(hash);
	}
	
	private byte[] hmacSha256(String key, String data) throws NoSuchAlgorithmException, InvalidKeyException {
		// The API key's UTF-8 bytes are used directly as the HMAC key.
		byte[] keyData = key.getBytes(StandardCharsets.UTF_8);

		final Mac mac = Mac.getInstance(ALGORITHM);
		mac.init(new SecretKeySpec(keyData, ALGORITHM));

		return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
	}
	
	private String readStreamAsString(InputStream stream) throws IOException {
		StringBuilder result = null;
		if (stream == null) {
			return null;
		}
		BufferedReader br = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
		String line = null;
		while ((line = br.readLine()) != null) {
			if (result == null) {
				result = new StringBuilder(line);
			} else {
				result.append('\n').append(line);
			}
		}
		// null when there is no stream or it has no lines
		return result == null ? null : result.toString();
	}
	
	private byte[] readStreamAsBytes(InputStream stream) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// Reads in 2048-byte chunks until end of stream. Unlike readStreamAsString, a null stream
		// is not handled.
		byte[] buffer = new byte[2048];
		int read;
		while ((read = stream.read(buffer, 0, buffer.length)) != -1) {
			bos.write(buffer, 0, read);
		}
		bos.flush();
		return bos.toByteArray();
	}
	
	/**
	 * The path argument is a full URL, with baseUrl already prepended by the caller. Returns the
	 * parsed JSON on 200, an object with status "error" and "code - body" on other codes, and null
	 * on any exception.
	 */
	private JsonNode post(byte[] file, String fileName, String path) {
		HttpURLConnection con = null;
		try {
			// Multipart uploads are signed over the Base64 SHA-256 of the raw file, not over the
			// multipart body. The same digest is also sent in the Content-SHA256 header.
			String sha256Base64 = sha256(file);
			byte[] hmac = hmacSha256(this.apiKey, sha256Base64);
			String hmacBase64 = Base64.getEncoder().encodeToString(hmac);

			String boundary = "--------------------------" + System.currentTimeMillis();
			URL url = new URL(path);
			con = (HttpURLConnection) url.openConnection();
			con.setUseCaches(false);
			con.setDoOutput(true);
			con.setDoInput(true);
			con.setRequestProperty("Accept", "*/*");
			// This is the same "signmage webId:hmac" header used by the JSON calls, but the HMAC
			// is over the file digest.
			con.setRequestProperty("Authorization", "signmage " + this.webId + ":" + hmacBase64);
			con.setRequestProperty("Content-SHA256", sha256Base64);
			con.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

			DataOutputStream out = new DataOutputStream(con.getOutputStream());
			out.writeBytes("--" + boundary + "\r\n");
			// writeBytes keeps only the low eight bits of each char. fileName and the boundary go
			// out unchanged only when every character fits in one byte.
			out.writeBytes("Content-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"\r\n");
			// The part is always labelled as PDF, whatever extension fileName has.
			out.writeBytes("Content-Type: application/pdf\r\n");
			out.writeBytes("\r\n");
			out.write(file);
			out.writeBytes("\r\n");
			out.writeBytes("--" + boundary + "--\r\n");
			out.flush();
			out.close();

			int res = con.getResponseCode();
			if (res == 200) {
				InputStream responseStream = con.getInputStream();
				return new ObjectMapper().readValue(readStreamAsString(responseStream), JsonNode.class);
			} else {
				ObjectNode node = JsonNodeFactory.instance.objectNode();
				InputStream errorStream = con.getErrorStream();
				node.put("status", "error");
				node.put("error", res + " - " + readStreamAsString(errorStream));
				return node;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (con != null) {
				con.disconnect();
			}
		}
	}

	private JsonNode get(String webId, String hmacB64, String path) {
		StringBuilder authHeader = new StringBuilder();
		authHeader.append("signmage ").append(webId).append(":").append(hmacB64);
		HttpURLConnection con = null;
		ObjectMapper mapper = new ObjectMapper();
		try {
			URL url = new URL(path);
			con = (HttpURLConnection) url.openConnection();
			con.setRequestMethod("GET");

			con.setRequestProperty("Authorization", authHeader.toString());
			// HttpURLConnection.getInputStream throws IOException for 4xx and 5xx responses. In
			// that case this method returns null rather than an error body.
			con.getResponseCode();
			InputStream responseStream = con.getInputStream();
			return mapper.readTree(readStreamAsString(responseStream));
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (con != null) {
				con.disconnect();
			}
		}
	}

	private Object post(String params, String webId, String hmacB64, String path, String responseType) {
		Object result = null;
		StringBuilder authHeader = new StringBuilder();
		authHeader.append("signmage ").append(webId).append(":").append(hmacB64);
		HttpURLConnection con = null;
		try {
			URL url = new URL(path);
			con = (HttpURLConnection) url.openConnection();
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			con.setRequestProperty("Authorization", authHeader.toString());
			DataOutputStream out = new DataOutputStream(con.getOutputStream());
			out.write(params.getBytes(StandardCharsets.UTF_8));
			out.flush();
			out.close();
			int res = con.getResponseCode();
			if (res == 200) {
				InputStream responseStream = con.getInputStream();
				// Any responseType other than "text" reads the body as raw bytes.
				if (responseType.equals("text")) {
					result = readStreamAsString(responseStream);
				} else {
					result = readStreamAsBytes(responseStream);
				}
			} else {
				StringBuilder sb = new StringBuilder();
				sb.append("Response code: ").append(res).append("; ");
				InputStream errorStream = con.getErrorStream();
				sb.append("Error message: ").append(readStreamAsString(errorStream));
				// Non-200 responses are not thrown. They come back as "Response code: N; Error
				// message: ..." text, or its UTF-8 bytes. That text is not JSON, so callers that
				// parse the result fail on it. When there is no error stream, the message ends in
				// "null".
				result = responseType.equals("text") ? sb.toString() : sb.toString().getBytes(StandardCharsets.UTF_8);
			}
		} catch (IOException e) {
			e.printStackTrace();
			// Every IOException happens before result is assigned, so I/O failures return null.
			return result;
		} finally {
			if (con != null) {
				con.disconnect();
			}
		}
		return result;
	}
}
