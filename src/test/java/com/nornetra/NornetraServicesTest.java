/*
 * Tests NornetraServices end to end against one NornetraStub started on a local port for the whole
 * class. Most tests rely on the stub echoing an unrouted request's path and JSON body back, so
 * they show that the client chose the right path and sent the right body. Document sets,
 * timestamps and NOM-151 stamps instead go through routes where the stub keeps state or checks an
 * HMAC, so a stamp or token made by one call must pass the matching validate call. A second client
 * with the wrong key shows how each kind of call reports a 401.
 */
package com.nornetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nornetra.stub.NornetraStub;
import com.nornetra.utils.EndorsementOperation;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jobs of NornetraServices, against the stand-in server of stubs/.
 */
public class NornetraServicesTest {

	private static final String WEB_ID = "web-id", API_KEY = "api-key";
	private static final ObjectMapper MAPPER = new ObjectMapper();
	private static final byte[] PDF = "%PDF-1.4 contract".getBytes(StandardCharsets.UTF_8);
	private static NornetraStub stub;
	/**
	 * wrongKey has the same web id but a different key, so every request it signs fails the stub's
	 * signature check with 401.
	 */
	private static NornetraServices nornetra, wrongKey;

	@BeforeClass
	public static void start() throws Exception {
		// One server serves every test, and document sets made by one test stay in its memory
		// until stop.
		stub = NornetraStub.start(WEB_ID, API_KEY);
		nornetra = new NornetraServices(WEB_ID, API_KEY, stub.url());
		wrongKey = new NornetraServices(WEB_ID, "wrong-key", stub.url());
	}

	@AfterClass
	public static void stop() {
		stub.stop();
	}

	@Test
	public void nom151StampedFileValidates() {
		JsonNode stamped = nornetra.nom151Stamp(PDF, "contract.pdf");
		assertEquals("contract.pdf", stamped.get("fileName").asText());
		// Jackson writes the binary field as Base64, so it is decoded before being sent back for
		// validation.
		byte[] file = Base64.getDecoder().decode(stamped.get("file").asText());
		assertTrue(nornetra.nom151Validate(file).get("valid").asBoolean());
	}

	@Test
	public void requestGoesToDefaultOrGivenPath() throws Exception {
		JsonNode params = MAPPER.readTree("{\"action\":\"list\"}");
		// With no path given, request posts to /developers/json; the stub answers unknown paths by
		// echoing the path and body.
		assertEquals("/developers/json", nornetra.request(params).get("path").asText());
		JsonNode answer = nornetra.request(params, "/api/other");
		assertEquals("/api/other", answer.get("path").asText());
		assertEquals(params, answer.get("body"));
	}

	@Test
	public void documentSetIsCreatedGivenWorkflowClosedAndRead() throws Exception {
		JsonNode metadata = MAPPER.readTree("{\"client\":\"ACME\"}");
		// The non-ASCII name checks that the text survives the round trip to the server and back
		// unchanged.
		String id = nornetra.createDocumentSet("Contratos año", metadata).get("documentSet").asText();
		JsonNode workflow = MAPPER.readTree("{\"signers\":[\"ana@example.com\"]}");
		assertEquals(workflow, nornetra.workflowSet(id, workflow).get("workflow"));
		assertEquals("closed", nornetra.closeDocumentSet(id, workflow).get("status").asText());
		JsonNode read = nornetra.getDocumentSet(id);
		assertEquals("Contratos año", read.get("name").asText());
		assertEquals(metadata, read.get("metadata"));
		assertEquals("closed", read.get("status").asText());
		// The stub answers an unknown set with 404 and an empty body, and the test expects that to
		// surface as a JSON parse error.
		assertThrows(JsonProcessingException.class, () -> nornetra.closeDocumentSet("unknown", workflow));
	}

	@Test
	public void requestAsyncReachesFixedAddress() throws Exception {
		// This installs a JVM-wide handler that sends every https URL to this stub. requestAsync
		// takes no base URL, so without it the call could not reach the local server.
		stub.routeHttps();
		JsonNode params = MAPPER.readTree("{\"action\":\"batch\"}");
		JsonNode answer = new NornetraServices(WEB_ID, API_KEY).requestAsync(params);
		assertEquals("/request", answer.get("path").asText());
		assertEquals(params, answer.get("body"));
	}

	@Test
	public void timestampOfFileValidatesAgainstIt() throws Exception {
		byte[] file = "abc".getBytes(StandardCharsets.UTF_8);
		JsonNode timestamp = nornetra.timestamp(file);
		// The expected value is the lowercase hex SHA-256 digest of the bytes abc, which the stub
		// echoes back as it was sent.
		assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", timestamp.get("hash").asText());
		byte[] token = Base64.getDecoder().decode(timestamp.get("timestamp").asText());
		assertTrue(nornetra.timestampValidate(file, token).get("valid").asBoolean());
	}

	@Test
	public void endorseSendsEndorsementAndOperation() throws Exception {
		JsonNode endorser = MAPPER.readTree("{\"name\":\"Ana\"}");
		// The fourth argument is null; the enum constant GUARANTEE must reach the server as the
		// lowercase string guarantee.
		JsonNode answer = nornetra.endorse("T1", "E1", endorser, null, EndorsementOperation.GUARANTEE);
		assertEquals("/api/document/T1/endorse", answer.get("path").asText());
		assertEquals(endorser, answer.get("body").get("endorser"));
		assertEquals("guarantee", answer.get("body").get("operation").asText());
	}

	@Test
	public void developersCallsPostToTheirPaths() throws Exception {
		String params = "{\"tickets\":[\"T1\"]}";
		assertEquals("/developers/docs", MAPPER.readTree(nornetra.docs(params)).get("path").asText());
		// The delete and restore paths end with a slash, and the assertions hold the client to
		// exactly that.
		assertEquals("/developers/delete/", MAPPER.readTree(nornetra.deleteDocument(params)).get("path").asText());
		assertEquals("/developers/restore/", MAPPER.readTree(nornetra.restoreDocument(params)).get("path").asText());
		assertEquals("/developers/template/save", nornetra.saveTemplate(MAPPER.readTree(params)).get("path").asText());
		assertEquals("/developers/webhook", nornetra.getData(MAPPER.readTree(params)).get("path").asText());
		// getDocumentFromWebhook returns raw bytes, which here are the echoed JSON, so they are
		// parsed before being compared.
		JsonNode file = MAPPER.readTree(nornetra.getDocumentFromWebhook(params));
		assertEquals(MAPPER.readTree(params), file.get("body"));
	}

	@Test
	public void getCallsReadTheirPaths() {
		assertEquals("/api/certifiedEmail/T1/data", nornetra.getCertifiedEmailData("T1").get("path").asText());
		assertEquals("/api/report/T1", nornetra.getReport("T1").get("path").asText());
		assertEquals("/api/document/pdf/T1", nornetra.getDocument("pdf", "T1").get("path").asText());
	}

	@Test
	public void wrongKeyGivesEachCallsError() {
		// The calls report a 401 in different shapes: the upload gives a status/error object, docs
		// returns a text message, request throws when it parses the body, and timestamp and
		// getReport return null.
		JsonNode upload = wrongKey.nom151Validate(PDF);
		assertEquals("error", upload.get("status").asText());
		assertTrue(upload.get("error").asText().startsWith("401 - "));
		assertTrue(wrongKey.docs("{}").startsWith("Response code: 401; Error message: "));
		assertThrows(JsonProcessingException.class, () -> wrongKey.request(MAPPER.createObjectNode()));
		assertNull(wrongKey.timestamp("abc"));
		assertNull(wrongKey.getReport("T1"));
	}

	@Test
	public void webhookFileErrorComesBackAsBytes() {
		// Even the byte-returning call carries the error text, encoded as UTF-8 bytes.
		String error = new String(wrongKey.getDocumentFromWebhook("{}"), StandardCharsets.UTF_8);
		assertTrue(error.startsWith("Response code: 401; Error message: "));
	}
}
