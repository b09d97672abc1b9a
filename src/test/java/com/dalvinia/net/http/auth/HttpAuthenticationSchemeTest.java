/*
 * Checks that decodeCredentials recovers the identity from recorded Authorization values for
 * Basic, Digest and NTLM, and that it returns null for Basic data that is not valid base64. It
 * also checks that Basic rejects an empty user name. The NTLM case builds a minimal type 3 message
 * by hand.
 */
package com.dalvinia.net.http.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.Test;

/** Reading the identity out of recorded credentials headers. */
class HttpAuthenticationSchemeTest
{
	@Test
	void basicDigestAndNtlmCredentialsGiveTheirIdentity()
	{
		// A domain before the backslash in the Basic user name becomes the identity's domain.
		String basic = "Basic " + Base64.getEncoder().encodeToString("CORP\\ann:s3cret".getBytes(StandardCharsets.ISO_8859_1));
		assertEquals(new FixedIdentity("ann", "s3cret", "CORP", null), HttpAuthenticationScheme.decodeCredentials(basic));
		assertEquals("bob", HttpAuthenticationScheme.decodeCredentials("Digest username=\"bob\", realm=\"r\"").getUsername());

		// an NTLM type 3 message (unicode): domain, user and workstation buffers after the 64-byte header
		byte[] domain = "CORP".getBytes(StandardCharsets.UTF_16LE);
		byte[] user = "ann".getBytes(StandardCharsets.UTF_16LE);
		byte[] host = "PC1".getBytes(StandardCharsets.UTF_16LE);
		ByteBuffer msg = ByteBuffer.allocate(64 + domain.length + user.length + host.length).order(ByteOrder.LITTLE_ENDIAN);
		msg.put("NTLMSSP\0".getBytes(StandardCharsets.ISO_8859_1)).putInt(3);
		// The domain, user and workstation descriptors start at offset 28; each holds a length, a
		// maximum length and an offset, 8 bytes apiece, so together they fill 28 to 51.
		msg.position(28);
		int offset = 64;
		for (byte[] field : new byte[][] { domain, user, host })
		{
			msg.putShort((short)field.length).putShort((short)field.length).putInt(offset);
			offset += field.length;
		}
		// This is the flag word at offset 60; its lowest bit marks the strings as UTF-16LE, which
		// matches how they were encoded above.
		msg.putInt(60, 1);
		msg.position(64);
		msg.put(domain).put(user).put(host);
		FixedIdentity ntlm = HttpAuthenticationScheme.decodeCredentials("NTLM " + Base64.getEncoder().encodeToString(msg.array()));
		// The NTLM message carries no password, so that field is null.
		assertEquals(new FixedIdentity("ann", null, "CORP", "PC1"), ntlm);

		assertNull(HttpAuthenticationScheme.decodeCredentials("Basic %%%"));
		assertFalse(HttpAuthenticationScheme.Basic.validateIdentity(new FixedIdentity("", "pw", null, null)));
	}
}
