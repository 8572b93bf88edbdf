/*
 * Splits a compact JWT into its three dot-separated parts, base64url-decodes each one, and parses
 * the header and payload as strictly checked UTF-8 JSON objects. decodeToken reports every
 * malformed input by returning null rather than throwing.
 */
package io.bravaria;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

import io.bravaria.util.Base64Url;
import io.bravaria.util.DecodeException;

public final class JwtDecoder {

	/**
	 * Fields are package-private and set only by decodeToken; signature holds the raw decoded
	 * bytes.
	 */
	public static final class DecodedToken {
		JSONObject header;
		JSONObject payload;
		byte[] signature;
	}

	public static DecodedToken decodeToken(String token) {
		if (token == null) { return null; }
		int firstDot = token.indexOf('.');
		if (firstDot == -1) { return null; }
		int secondDot = token.indexOf('.', firstDot + 1);
		if (secondDot == -1) { return null; }
		// Exactly two dots are required, so a four-part string such as a.b.c.d is rejected; empty
		// segments are not rejected at this step.
		if (token.indexOf('.', secondDot + 1) != -1) { return null; }
		String headb64;
		String payloadb64;
		String sigb64;
		try {
			headb64 = token.substring(0, firstDot);
			payloadb64 = token.substring(firstDot + 1, secondDot);
			sigb64 = token.substring(secondDot + 1);
		} catch (IndexOutOfBoundsException e) {
			// This should never happen, it really shouldn't.
			return null;
		}
		final byte[] headerBytes;
		final byte[] payloadBytes;
		final byte[] signatureBytes;
		try {
			headerBytes = Base64Url.decode(headb64.getBytes(StandardCharsets.UTF_8));
			payloadBytes = Base64Url.decode(payloadb64.getBytes(StandardCharsets.UTF_8));
			signatureBytes = Base64Url.decode(sigb64.getBytes(StandardCharsets.UTF_8));
		} catch (DecodeException e) {
			// cannot decode base64, therefore invalid token
			return null;
		}
		final String headerString;
		final String payloadString;
		try {
			// check that the decoded header/payload bytes are valid UTF-8
			headerString = StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(headerBytes)).toString();
			payloadString = StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(payloadBytes)).toString();
		} catch (CharacterCodingException e) {
			// contained invalid bytes, therefore invalid token
			return null;
		}
		final JSONObject header;
		final JSONObject payload;
		try {
			// JSONObject accepts only an object, so a header or payload that is a JSON array or a
			// bare value also yields null.
			header = new JSONObject(headerString);
			payload = new JSONObject(payloadString);
		} catch (JSONException e) {
			// decoded to invalid json, therefore invalid token
			return null;
		}

		DecodedToken decoded = new DecodedToken();
		decoded.header = header;
		decoded.payload = payload;
		decoded.signature = signatureBytes;
		return decoded;
	}
}
