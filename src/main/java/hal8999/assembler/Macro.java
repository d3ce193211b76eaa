/*
 * Records the body lines of one macro and produces expanded copies of them. When argument names
 * are set, add scans each line once and stores, per line in lineRefs, where each argument name
 * occurs. expand then rewrites a fresh copy of every line from those stored positions without
 * scanning it again. Lines must be added before expand is called, because expand uses the lineRefs
 * and buffer that the first add creates.
 */
package hal8999.assembler;

import hal8999.hexedit.ToolException;

final class Macro
{
	String name;
	String[] argNames;
	String[] lines;
	int varArgIndex;
	int lineCount;
	int extraCount;
	String[] extraArgs;
	/**
	 * Scratch list of packed references for the line being scanned; it starts at 22 entries,
	 * doubles when full, and only its used part is copied into lineRefs.
	 */
	private int[] tokenRefs;
	int[][] lineRefs;
	StringBuffer buffer;

	private Macro()
	{
		varArgIndex = -1;
		lines = new String[0x10];
		lineCount = 0;
	}
	Macro(String name, String[] argNames, int varArgIndex)
	throws ToolException
	{
		this();
		// At most 15 argument names are accepted.
		if(argNames.length >= 0x10) throw new ToolException("Syntax Error");
		this.name = name;
		this.argNames = argNames;
		this.varArgIndex = varArgIndex;
	}

	Macro(int extraCount)
	{
		this();
		this.extraCount = extraCount;
	}

	Macro(String[] args)
	{
		this();
		// The first element becomes the only argument name and the rest are kept as extraArgs, so
		// {"n","1","2"} gives argNames {"n"} and extraCount 2.
		argNames = new String[] { args[0] };
		extraCount = args.length-1;
		extraArgs = new String[extraCount];
		System.arraycopy(args, 1, extraArgs, 0, extraArgs.length);
	}

	final void add(String line)
	{
		if(lineCount == lines.length)
		{
			String[] buf = lines;
			lines = new String[lines.length << 1];
			System.arraycopy(buf, 0, lines, 0, buf.length);
			// lineRefs is kept as long as lines so that lineRefs[lineCount] stays in range after
			// the growth.
			if(lineRefs != null)
			{
				int[][] refBuf = lineRefs;
				lineRefs = new int[lines.length][];
				for(int i=0; i < refBuf.length; i++)
				{
					lineRefs[i] = refBuf[i];
				}
			}
		}
		if(argNames != null)
		{
			if(lineRefs == null)
			{
				lineRefs = new int[lines.length][];
				tokenRefs = new int[0x16];
				buffer = new StringBuffer();
			}
			int lineIndex = 0;
			int lineLen = line.length();
			int refCount = 0;
			// The two sets differ only by ';', which ends a token but is not skipped as a
			// separator.
			String whiteSpace = " \t,()~!*/%+-&^|<>=?:";
			String lineSpace = " \t,;()~!*/%+-&^|<>=?:";
			while(lineIndex < lineLen)
			{
				int tokenIndex = Asm2HexAssembler.skipChars(line, lineIndex, lineLen, whiteSpace);
				lineIndex = Asm2HexAssembler.findDelimiter(line, tokenIndex, lineLen, lineSpace);
				if(lineIndex == tokenIndex) break;
				String token;
				// A quoted token of two or more characters is compared without its quotes, and its
				// position moves past the opening quote, so 'n' in a body is replaced inside the
				// quotes.
				if(lineIndex - tokenIndex > 1 && (line.charAt(tokenIndex) == '\''
					&& line.charAt(lineIndex-1) == '\''
					|| line.charAt(tokenIndex) == '\"'
					&& line.charAt(lineIndex-1) == '\"'))
				{
					tokenIndex++;
					token = line.substring(tokenIndex, lineIndex-1);
				}
				else
				{
					token = line.substring(tokenIndex, lineIndex);
				}
				// Only the first equal name counts, and positions are recorded left to right,
				// which the reverse pass in expand relies on.
				for(int i=0; i < argNames.length; i++)
				{
					if(token.equals(argNames[i]))
					{
						if(refCount == tokenRefs.length)
						{
							int[] buf = tokenRefs;
							tokenRefs = new int[tokenRefs.length << 1];
							System.arraycopy(buf, 0, tokenRefs, 0, buf.length);
						}
						// position in the upper bits, argument index in the low byte
						tokenRefs[refCount++] = (tokenIndex << 8) | i;
						break;
					}
				}
			}
			// Every scanned line gets its own exact-size reference array, which is empty when no
			// argument occurs.
			lineRefs[lineCount] = new int[refCount];
			System.arraycopy(tokenRefs, 0, lineRefs[lineCount], 0, refCount);
		}
		lines[lineCount++] = line;
	}

	final String[] expand(String[] args)
	{
		// Surplus arguments of a variadic call are folded into the variadic slot, joined by
		// commas: names a,*b,c with args x,y1,y2,z give argCount 1, args[1] = "y1,y2" and args[2]
		// = buf[3] = z.
		if(varArgIndex != -1 && args.length != argNames.length)
		{
			int argCount = args.length - argNames.length;
			String[] buf = args;
			args = new String[argNames.length];
			for(int i=0; i <= varArgIndex; i++)
			{
				args[i] = buf[i];
			}
			for(int var=1; var <= argCount; var++)
			{
				args[varArgIndex] = new StringBuffer().append(args[varArgIndex]).append(",").append(buf[varArgIndex+var]).toString();
			}
			for(int i=varArgIndex+1; i < args.length; i++)
			{
				args[i] = buf[argCount+i];
			}
		}
		String[] newLines = new String[lineCount];
		for(int lineIndex=0; lineIndex < lineCount; lineIndex++)
		{
			buffer.delete(0, buffer.length());
			buffer.append(lines[lineIndex]);
			int[] refs = lineRefs[lineIndex];
			// References are applied from last to first so that a replacement of a different
			// length never shifts positions still to be used; for "a,a" with references at 0 and
			// 2, position 2 is replaced first.
			for(int refIndex=refs.length-1; refIndex >= 0; refIndex--)
			{
				int tokenRef = refs[refIndex];
				int tokenIndex = tokenRef >>> 8;
				int argIndex = tokenRef & 0xff;
				buffer.replace(tokenIndex, tokenIndex + argNames[argIndex].length(), args[argIndex]);
			}
			newLines[lineIndex] = buffer.toString();
		}
		return newLines;
	}
}
