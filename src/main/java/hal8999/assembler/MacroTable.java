/*
 * Keeps the defined macros and the state of a definition in progress. define validates a new
 * header, raises level and parks the macro in the slot at macroCount. startBody and addBodyLine
 * then append lines to that same slot. Since macroCount is not raised there, the parked macro
 * stays outside define's and findMacro's searches, which scan only slots below macroCount;
 * findMacro leaves its hit in foundIndex.
 */
package hal8999.assembler;

import hal8999.hexedit.ToolException;

final class MacroTable
{
	Macro[] macros;
	int macroCount;
	int level;
	int foundIndex;

	MacroTable()
	{
		macros = new Macro[0x10];
		clear();
	}

	final void clear()
	{
		macroCount = 0;
		level = 0;
	}

	final void define(String name, String[] args)
	throws ToolException
	{
		// A new definition is refused while one is open, that is, while level exceeds macroCount.
		if(level > macroCount) throw new ToolException("Syntax Error");
		if(name.startsWith(".")) throw new ToolException("Syntax Error");
		name = Asm2HexAssembler.stripLabelColons(name);
		int varArgIndex = -1;
		for(int i=0; i < args.length; i++)
		{
			String arg = args[i];
			// A leading '*' marks the single variadic argument, and the star is removed in place
			// in args.
			if(arg.startsWith("*"))
			{
				if(varArgIndex != -1) throw new ToolException("Syntax Error");
				arg = arg.substring(1);
				args[i] = arg;
				varArgIndex = i;
			}
			for(int j=i+1; j < args.length; j++)
			{
				// Later names may still carry their star, so both forms are compared.
				if(args[j].equals(arg) || args[j].equals("*" + arg)) throw new ToolException("Syntax Error");
			}
		}
		for(int i=0; i < macroCount; i++)
		{
			if(name.equals(macros[i].name))
			{
				// Same-name definitions conflict when some argument count would match both under
				// findMacro's rule: an existing fixed m with two arguments and a new variadic m
				// with one name clash, since a two-argument call fits both.
				if(varArgIndex != -1 && macros[i].varArgIndex != -1
					|| varArgIndex != -1 &&
						macros[i].varArgIndex == -1 &&
						args.length <= macros[i].argNames.length
					|| varArgIndex == -1 &&
						macros[i].varArgIndex != -1 &&
						args.length >= macros[i].argNames.length
					|| varArgIndex == -1 &&
						macros[i].varArgIndex == -1 &&
						args.length == macros[i].argNames.length)
				{
					throw new ToolException("Redefined Symbol");
				}
			}
		}
		level++;
		register(new Macro(name, args, varArgIndex));
	}

	final void register(Macro macro)
	{
		if(macroCount == macros.length)
		{
			Macro[] buf = macros;
			macros = new Macro[macros.length << 1];
			System.arraycopy(buf, 0, macros, 0, buf.length);
		}
		// The macro is stored at macroCount without raising macroCount.
		macros[macroCount] = macro;
	}

	final void startBody(String line)
	{
		// level is raised a second time when the body starts.
		level++;
		macros[macroCount].add(line);
	}

	final void addBodyLine(String line)
	{
		macros[macroCount].add(line);
	}

	final boolean isBusy()
	{
		if(level > macroCount) return true;
		else return false;
	}

	final boolean findMacro(String name, String line, int lineIndex)
	{
		// Names ending in ':' never match a macro.
		if(name.endsWith(":")) return false;
		int argCount = Asm2HexAssembler.countOperands(line, lineIndex);
		for(int i=0; i < macroCount; i++)
		{
			// A variadic macro matches its exact name count or more, and the first match in
			// definition order wins.
			if(name.equals(macros[i].name) &&
				(argCount == macros[i].argNames.length
				|| macros[i].varArgIndex != -1
					&& argCount > macros[i].argNames.length))
			{
				foundIndex = i;
				return true;
			}
		}
		return false;
	}
}
