/*
 * Expands a single-line pattern: the leading elements of params are parameter names and the last
 * element is the template text. The constructor validates the names, scans the template once and
 * stores each parameter occurrence as a packed position and index. match selects a pattern by name
 * and argument count, and expand rewrites a copy of the template with the caller's arguments.
 */
package hal8999.assembler;

import hal8999.hexedit.ToolException;

final class MacroPattern
{
	private String name;
	private String[] params;
	private int[] paramRefs;
	private StringBuffer buffer;

	MacroPattern(String name, String[] params)
	throws ToolException
	{
		this.name = name;
		this.params = params;
		// At most 16 elements are allowed, so there can be 15 parameter names besides the
		// template.
		if(params.length > 0x10) throw new ToolException("Syntax Error");
		// Each name is compared with every later name; the template, as the last element, is left
		// out of the check.
		for(int i=0; i < params.length-1; i++)
		{
			String param = params[i];
			for(int j=i+1; j < params.length-1; j++)
			{
				if(params[j].equals(param)) throw new ToolException("Syntax Error");
			}
		}
		// The occurrence list starts at 22 entries, doubles when full and is trimmed into
		// paramRefs at the end.
		int[] marks = new int[0x16];
		int markCount = 0;
		buffer = new StringBuffer();
		String pattern = params[params.length-1];
		int patIndex = 0;
		int patLen = pattern.length();
		String whiteSpace = " \t,()~!*/%+-&^|<>=?:";
		// The delimiters differ from whiteSpace only by ';', which ends a field but is not
		// skipped.
		String delimiters = " \t,;()~!*/%+-&^|<>=?:";
		while(patIndex < patLen)
		{
			int markIndex = Asm2HexAssembler.skipChars(pattern, patIndex, patLen, whiteSpace);
			patIndex = Asm2HexAssembler.findDelimiter(pattern, markIndex, patLen, delimiters);
			if(patIndex == markIndex) break;
			String field;
			// A quoted field is matched without its quotes, and its mark moves past the opening
			// quote, so the argument lands inside the quotes.
			if(patIndex - markIndex > 1 && (pattern.charAt(markIndex) == '\''
				&& pattern.charAt(patIndex-1) == '\''
				|| pattern.charAt(markIndex) == '\"'
				&& pattern.charAt(patIndex-1) == '\"'))
			{
				markIndex++;
				field = pattern.substring(markIndex, patIndex-1);
			}
			else
			{
				field = pattern.substring(markIndex, patIndex);
			}
			for(int i=0; i < params.length-1; i++)
			{
				if(field.equals(params[i]))
				{
					if(markCount == marks.length)
					{
						int[] buf = marks;
						marks = new int[marks.length << 1];
						System.arraycopy(buf, 0, marks, 0, buf.length);
					}
					// position in the upper bits, parameter index in the low byte
					marks[markCount++] = (markIndex << 8) | i;
					break;
				}
			}
		}
		paramRefs = new int[markCount];
		System.arraycopy(marks, 0, paramRefs, 0, markCount);
	}

	final boolean match(String name, int params)
	{
		// The count compared is the number of parameter names, excluding the template element.
		if(name.equals(this.name) && params == this.params.length-1)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	final String expand(String[] args)
	{
		buffer.delete(0, buffer.length());
		buffer.append(params[params.length-1]);
		// Marks are replaced from last to first so that earlier positions stay valid when an
		// argument's length differs from its name's.
		for(int i=paramRefs.length-1; i >= 0; i--)
		{
			int param = paramRefs[i];
			int markIndex = param >>> 8;
			int paramId = param & 0xff;
			// args is indexed by parameter number, so it needs an entry for each parameter name.
			buffer.replace(markIndex, markIndex + params[paramId].length(), args[paramId]);
		}
		return buffer.toString();
	}
}
