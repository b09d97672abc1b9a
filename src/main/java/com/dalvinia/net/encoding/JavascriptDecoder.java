package com.dalvinia.net.encoding;

/**
 * Removes JavaScript string escapes (\n, \", \xHH, \\uHHHH...).
 */
public class JavascriptDecoder extends ChainedDecoder
{
	public JavascriptDecoder(IMultiPassVariableDecoder sub)
	{
		super(sub);
	}

	@Override
	String decode(String value)
	{
		return unescape(value);
	}

	/** The string with its escapes replaced; a malformed escape is kept as written. */
	public static String unescape(String s)
	{
		StringBuilder out = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			if (c != '\\' || i + 1 >= s.length())
			{
				out.append(c);
				continue;
			}
			char e = s.charAt(++i);
			int hex = e == 'x' ? 2 : e == 'u' ? 4 : 0;
			if (hex > 0)
			{
				if (isHex(s, i + 1, hex))
				{
					out.append((char)Integer.parseInt(s.substring(i + 1, i + 1 + hex), 16));
					i += hex;
				}
				else
				{
					out.append('\\').append(e);
				}
				continue;
			}
			switch (e)
			{
				case 'n': out.append('\n'); break;
				case 'r': out.append('\r'); break;
				case 't': out.append('\t'); break;
				case 'b': out.append('\b'); break;
				case 'f': out.append('\f'); break;
				case 'v': out.append('\u000b'); break;
				case '0': out.append('\0'); break;
				default: out.append(e); // \\ \' \" \/ and any other character stand for themselves
			}
		}
		return out.toString();
	}

	private static boolean isHex(String s, int start, int count)
	{
		if (start + count > s.length()) return false;
		for (int i = start; i < start + count; i++)
		{
			if (Character.digit(s.charAt(i), 16) < 0) return false;
		}
		return true;
	}

	private static final long serialVersionUID = 1L;
}
