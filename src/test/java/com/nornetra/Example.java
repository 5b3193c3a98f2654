package com.nornetra;

import com.fasterxml.jackson.databind.JsonNode;
import com.nornetra.stub.NornetraStub;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Example: a few calls of NornetraServices against the stand-in server of stubs/.
 */
public class Example {

	/**
	 * Creates a document set, timestamps a file and validates the timestamp, printing each answer.
	 *
	 * @param args not used
	 * @throws Exception on a failed call
	 */
	public static void main(String[] args) throws Exception {
		// The stub accepts only requests signed with this same web id and key, so both must match
		// those passed below.
		NornetraStub stub = NornetraStub.start("my-web-id", "my-api-key");
		try {
			NornetraServices nornetra = new NornetraServices("my-web-id", "my-api-key", stub.url());
			System.out.println("Document set: " + nornetra.createDocumentSet("Contracts", null));
			byte[] file = "Contract of sale".getBytes(StandardCharsets.UTF_8);
			JsonNode timestamp = nornetra.timestamp(file);
			System.out.println("Timestamp: " + timestamp);
			// The timestamp field is Base64; validation takes the decoded bytes with the same
			// file.
			byte[] token = Base64.getDecoder().decode(timestamp.get("timestamp").asText());
			System.out.println("Validation: " + nornetra.timestampValidate(file, token));
		} finally {
			// Stopping in finally shuts the server down even when a call throws.
			stub.stop();
		}
	}
}
