/*
 * Maps the scheme word at the start of a header value to a constant, and lets each constant decode
 * an identity from the rest of a credentials value. decodeCredentials is the entry point: it picks
 * the scheme, cuts off the scheme word, and returns null instead of throwing on malformed Base64.
 * readInt and readBuffer read little-endian NTLM fields.
 */
package com.dalvinia.net.http.auth;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The HTTP authentication schemes: which identities each accepts and how recorded credentials of
 * each are read back.
 */
public enum HttpAuthenticationScheme
{
	Basic
	{
		@Override
		FixedIdentity decode(String token)
		{
			String text = new String(Base64.getDecoder().decode(token.trim()), StandardCharsets.ISO_8859_1);
			int colon = text.indexOf(':');
			// Splits at the first colon only, so a password may contain colons. With no colon, the
			// whole text is the user and the password is empty.
			String user = colon < 0 ? text : text.substring(0, colon);
			String password = colon < 0 ? "" : text.substring(colon + 1);
			// a Windows server behind Basic takes DOMAIN\\user
			int slash = user.indexOf('\\');
			if (slash > 0)
			{
				return new FixedIdentity(user.substring(slash + 1), password, user.substring(0, slash), null);
			}
			return new FixedIdentity(user, password, null, null);
		}
	},
	Digest
	{
		@Override
		FixedIdentity decode(String token)
		{
			// the password is never sent, only the user name
			Matcher m = USERNAME_PARAM.matcher(token);
			return m.find() ? new FixedIdentity(m.group(1), null, null, null) : null;
		}
	},
	NTLM
	{
		@Override
		FixedIdentity decode(String token)
		{
			byte[] msg = Base64.getDecoder().decode(token.trim());
			// only the type 3 (authenticate) message names the user
			if (msg.length < 64 || !new String(msg, 0, 8, StandardCharsets.ISO_8859_1).equals("NTLMSSP\0") || readInt(msg, 8) != 3)
			{
				return null;
			}
			// Bit 0 of the flags field at offset 60 selects UTF-16LE strings instead of
			// ISO-8859-1.
			boolean unicode = msg.length >= 64 && (readInt(msg, 60) & 1) != 0;
			// The buffer fields at offsets 28, 36 and 44 describe the domain, the user and the
			// workstation. An empty domain becomes null.
			String domain = readBuffer(msg, 28, unicode);
			return new FixedIdentity(readBuffer(msg, 36, unicode), null, domain.isEmpty() ? null : domain,
					readBuffer(msg, 44, unicode));
		}
	};

	/** The identity recorded in a credentials header value of this scheme ("Basic dXNlcjpwdw=="), or null. */
	abstract FixedIdentity decode(String token);

	/** Whether the scheme can authenticate with this identity: a user name is needed by all. */
	public boolean validateIdentity(FixedIdentity id)
	{
		return id != null && id.getUsername() != null && id.getUsername().length() > 0;
	}

	/** The scheme a header value (challenge or credentials) starts with, or null if unknown. */
	public static HttpAuthenticationScheme forHeaderValue(String value)
	{
		if (value == null)
		{
			return null;
		}
		// The first token before a space or comma names the scheme, and Negotiate is read as NTLM.
		// For example, a value starting with Digest gives Digest.
		String name = value.trim().split("[ ,]", 2)[0];
		for (HttpAuthenticationScheme scheme : values())
		{
			if (scheme.name().equalsIgnoreCase(name) || (scheme == NTLM && "Negotiate".equalsIgnoreCase(name)))
			{
				return scheme;
			}
		}
		return null;
	}

	/** The identity a recorded credentials header value carries, or null when it names none. */
	public static FixedIdentity decodeCredentials(String value)
	{
		HttpAuthenticationScheme scheme = forHeaderValue(value);
		// Measured on the trimmed value so that it matches the substring taken below. A value with
		// no space carries no token and gives null.
		int space = value == null ? -1 : value.trim().indexOf(' ');
		if (scheme == null || space < 0)
		{
			return null;
		}
		try
		{
			return scheme.decode(value.trim().substring(space + 1));
		}
		catch (IllegalArgumentException e)
		{
			return null;
		}
	}

	static int readInt(byte[] b, int at)
	{
		// Reads four bytes little-endian: the bytes 03 00 00 00 give 3.
		return (b[at] & 0xff) | (b[at + 1] & 0xff) << 8 | (b[at + 2] & 0xff) << 16 | (b[at + 3] & 0xff) << 24;
	}

	static String readBuffer(byte[] msg, int at, boolean unicode)
	{
		// Each buffer field is a 2-byte length followed by a 4-byte offset. A zero length, or a
		// range that runs past the end, gives an empty string.
		int length = (msg[at] & 0xff) | (msg[at + 1] & 0xff) << 8;
		int offset = readInt(msg, at + 4);
		if (length == 0 || offset < 0 || offset + length > msg.length)
		{
			return "";
		}
		return new String(msg, offset, length, unicode ? StandardCharsets.UTF_16LE : StandardCharsets.ISO_8859_1);
	}

	static final Pattern USERNAME_PARAM = Pattern.compile("username=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);
}
