/*
 * Parses formula text into a FormulaNode tree. getOperationTreeDeprecated strips whitespace
 * outside quoted text and caches results in the shared CACHE. getInternalOperationTree then masks
 * @ parameters, $...-> references and quoted text with °-marked placeholders. It rewrites if/else
 * into If(...) through replaceLogic, and infix operators into calls such as Sum(a,b) through
 * replaceOperands. Finally it folds innermost calls into nodes, each replaced by a #n# marker
 * until only the root remains, while CONSTANTS supplies values for constant names used as
 * arguments.
 */
package de.selnenia.ewms.core.variable.calculated;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Has only static members, so every caller shares one constant table and one parse cache.
 */
public class FormulaInterpreter {

	/**
	 * Matched by index with OPERAND_NAMES, and also used by split as the separators that cut
	 * operands apart. Two-character symbols come before their one-character prefixes, so a>=b is
	 * cut into a and b rather than a and =b.
	 */
	private static final String[] OPERANDS = new String[]{">=","<=", ">", "<", "!=", "==", "&&", "||", "&", "|", "^", "/", "*", "+", "-"};

	/**
	 * Call name written for the operator at the same index, so * becomes Mult(...).
	 */
	private static final String[] OPERAND_NAMES = new String[]{"Ge","Le", "Gt","Lt" ,"NotEq" ,"Eq" ,"And" ,"Or" ,"BitAnd" ,"BitOr" , "Power", "Div" , "Mult" , "Sum" , "Diff"};

	/**
	 * Indexes into OPERANDS in the order they are rewritten; an operator rewritten earlier binds
	 * tighter. "-" precedes "+" and "/" precedes "*" so chains keep left-to-right values.
	 */
	private static final int[] OPERAND_ORDER = new int[]{10, 11, 12, 14, 13, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9};

	/**
	 * An argument equal to a key is swapped for its value when the tree is built; RASTER maps to
	 * itself.
	 */
	private static final HashMap<String, String> CONSTANTS = new HashMap<>();

	/**
	 * Parsed trees keyed by the whitespace-free formula, shared by all threads and only touched
	 * inside synchronized(CACHE). Callers passing the same formula get the same node instance.
	 */
	private static final Map<String, FormulaNode> CACHE = new HashMap<>();

	static {
		CONSTANTS.put("TRUE", "1");
		CONSTANTS.put("FALSE", "0");
		CONSTANTS.put("PI", "3.14159265359");
		CONSTANTS.put("RASTER", "RASTER");
	}

    /**
     * Returns the tree for formula, or null for null input or an exception reaching this method.
     * Whitespace outside quoted text is dropped before the cache lookup, so differently spaced
     * formulas share one entry.
     */
    @Deprecated
	public static FormulaNode getOperationTreeDeprecated(String formula)
	{
		if(formula == null)
		{
			return null;
		}

		// Escaped quotes become \° so the literal pattern does not end a text at them; the tree
		// builder turns them back into \" when it restores a text argument.
		formula = formula.replace("\\\"", "\\°");

		// Text literals are replaced by placeholders so that whitespace inside them survives trimming
		Pattern textContent = Pattern.compile("\\\"[^\\\"]*\\\"");
		Matcher textContentMatcher = textContent.matcher(formula);
		int textContentCount = 0;
		Map<String, String> textContentDict = new HashMap<>();

		// Each pass rescans with a fresh matcher; the T°n° placeholder holds no quote, so each
		// literal is masked once and the loop ends. Example: concat("a b", x) becomes concat(T°1°,
		// x).
		while (textContentMatcher.find())
		{
			String replText = "T°"+(++textContentCount)+"°";
			formula = textContentMatcher.replaceFirst(replText);
			textContentDict.put(replText, textContentMatcher.group());
			textContentMatcher = textContent.matcher(formula);
		}

		// Removes spaces, CR, LF and tab everywhere except inside the masked literals, which are
		// put back afterwards.
		String trimmedFormula = formula.replace(" ","")
				.replace("\r", "")
				.replace("\n", "")
				.replace("\t", "");

		for(Map.Entry<String, String> entry : textContentDict.entrySet())
		{
			trimmedFormula = trimmedFormula.replace(entry.getKey(), entry.getValue());
		}

		// Lookup and insert are separate synchronized blocks, and the tree is built outside the
		// lock.
		synchronized (CACHE)
		{
			FormulaNode cachedNode;

			if((cachedNode = CACHE.get(trimmedFormula)) != null)
			{
				return cachedNode;
			}
		}

		try
		{
			FormulaNode node = getInternalOperationTree(trimmedFormula);

			synchronized (CACHE)
			{
				CACHE.put(trimmedFormula, node);
			}

			return node;
		}
		catch (Exception e)
		{
			// TODO: Handle better
		}

		return null;
	}

	/**
	 * Builds the tree for a whitespace-free formula in stages and returns an empty-text node
	 * instead of letting any exception out.
	 */
	private static FormulaNode getInternalOperationTree(String formula)
	{
		try
		{
			// A parameter runs from @ to the next ) with no paren or ° between; masking it as
			// @°n°) keeps its content from being read as arguments or operators.
			Pattern operationParameterContent = Pattern.compile("@[^()°]*\\)");
			Matcher paramMatcher = operationParameterContent.matcher(formula);
			int paramCount = 0;
			Map<String, String> paramDict = new HashMap<>();

			while (paramMatcher.find())
			{
				formula = paramMatcher.replaceFirst("@°"+(++paramCount)+"°)");
				paramDict.put("@°"+paramCount+"°)", paramMatcher.group());
				paramMatcher = operationParameterContent.matcher(formula);
			}

			// A reference is $ followed by anything but quotes and > up to ->word; masking it as
			// R°n° hides its characters from the operator rewriting.
			Pattern referenceSourceContent = Pattern.compile("\\$[^\">]*->\\w*");
			Matcher referenceMatcher = referenceSourceContent.matcher(formula);
			int referenceCount = 0;
			Map<String, String> referenceDict = new HashMap<>();

			while (referenceMatcher.find())
			{
				String replText = "R°"+(++referenceCount)+"°";
				formula = referenceMatcher.replaceFirst(replText);
				referenceDict.put(replText, referenceMatcher.group());
				referenceMatcher = referenceSourceContent.matcher(formula);
			}

			// The caller has already restored the literals, so they are hidden again before
			// whitespace removal and operator rewriting.
			Pattern textContent = Pattern.compile("\\\"[^\\\"]*\\\"");
			Matcher textContentMatcher = textContent.matcher(formula);
			int textContentCount = 0;
			Map<String, String> textContentDict = new HashMap<>();

			while (textContentMatcher.find())
			{
				String replText = "T°"+(++textContentCount)+"°";
				formula = textContentMatcher.replaceFirst(replText);
				textContentDict.put(replText, textContentMatcher.group());
				textContentMatcher = textContent.matcher(formula);
			}

			formula = formula.replaceAll("\\s", "");

			// Example: if(a>b){1}else{2} becomes If(a>b,1,2) here, and a+b*c becomes
			// Sum(a,Mult(b,c)) on the next line.
			formula = replaceLogic(formula);

			formula = replaceOperands(formula);

			// A name plus a paren group without nested parens, so each pass takes one innermost
			// call; the name never spans a comma or paren.
			Pattern operationPattern = Pattern.compile("[^(),]*\\([^()]*\\)");

			Pattern operationContentPattern = Pattern.compile("\\([^()]*\\)");
			Map<String, FormulaNode> nodes = new HashMap<String, FormulaNode>();
			Matcher match;
			int counter = 0;

			// Text lacking either paren is a single value and goes to the leaf branch; empty text
			// skips the loop and ends as an empty node.
			if(formula == null || formula.isEmpty() || (formula.contains("(") && formula.contains(")")))
			{
				// Innermost operations are resolved first and replaced by "#n#" node references
				while(formula != null && !formula.isEmpty())
				{
					formula = formula.trim();
					match = operationPattern.matcher(formula);
					String replaceName = "";

					if(match.find())
					{
						Matcher opc = operationContentPattern.matcher(match.group());

						if(opc.find())
						{
							String oc = opc.group().replace("(", "").replace(")", "").trim();
							// Anything after @ is the masked parameter key; the part before holds
							// the comma-separated arguments.
							String[] occontent = oc.split("@");

							if(occontent.length == 0)
							{
								continue;
							}

							String[] ocvals = occontent[0].split(",");

							ArrayList<FormulaNode> ocParams = new ArrayList<>();

							// Each argument is resolved in turn: a constant name to its value, a
							// text placeholder to its quoted literal, a reference placeholder to
							// its reference, and a #n# marker to the node built earlier. Anything
							// else becomes a leaf.
							for(String ocval : ocvals)
							{
								if(ocval == null || ocval.isEmpty())
								{
									continue;
								}

								String trOcval = ocval.trim();

								if(CONSTANTS.containsKey(trOcval))
								{
									trOcval = CONSTANTS.get(trOcval);
								}

								if(textContentDict.containsKey(trOcval))
								{
									trOcval = textContentDict.get(trOcval).replace("\\°", "\\\"");
								}

								if(referenceDict.containsKey(trOcval))
								{
									trOcval = referenceDict.get(trOcval);
								}

								FormulaNode param = nodes.get(trOcval);

								if(param == null)
								{
									param = new FormulaNode(trOcval);
								}

								ocParams.add(param);

							}

							String ocName = match.group().replace(opc.group(), "");

							// A group without a name is plain bracketing: with one argument its
							// parens are dropped and scanning resumes, while several arguments
							// throw and end in an empty node.
							if(ocName == null || ocName.isEmpty())
							{
								if(ocParams.size() == 1)
								{
									formula = formula.replace(match.group(), oc);
									continue;
								}
								else
								{
									throw new Exception();
								}
							}
							else if(ocName.startsWith("R°") && ocName.endsWith("°"))
							{
								// A masked reference used as the call name is restored to its
								// reference text.
								ocName = referenceDict.get(ocName);
							}

							FormulaNode on = new FormulaNode(ocName.trim(), ocParams);
							// Content with one @ part carries parameters; the key rebuilt as @°n°)
							// finds the masked text, which is stored without its @ and ).
							if(occontent.length == 2)
							{
								String key = ("@"+occontent[1].trim())+")";

								if(paramDict.containsKey(key))
								{
									on.setOperationParameters(paramDict.get(key).replace("@", "").replace(")", "").trim());
								}
							}

							// Example: Sum(a,Mult(b,c)) first turns Mult(b,c) into #0#, then
							// Sum(a,#0#) is built and returned once no paren remains.
							replaceName = "#" + counter++ + "#";

							nodes.put(replaceName, on);
							formula = formula.replace(match.group(), replaceName);

							if (!formula.contains("("))
							{
								return on;
							}
						}
					}
					else
					{
						return new FormulaNode("");
					}
				}
			}
			else
			{
				// Plain value: masked text or a reference is restored, but constant names are not
				// looked up here.
				if(textContentDict.containsKey(formula.trim()))
				{
					formula = textContentDict.get(formula.trim());
				}

				if(referenceDict.containsKey(formula.trim()))
				{
					formula = referenceDict.get(formula.trim());
				}

				return new FormulaNode(formula.trim());
			}
		}
		catch(Exception e)
		{
			//TODO: Handling
		}

		return new FormulaNode("");
	}

	/**
	 * Rewrites each if(c)t else f, with t and f bare or in braces, into If(c,t,f). Any shape it
	 * cannot parse stops the rewrite and returns the formula as converted so far.
	 */
	private static String replaceLogic(String formula)
    {
        // if must start the formula or follow a non-word character; the generated If has a capital
        // I, so it is never matched again.
        Pattern ifRegx = Pattern.compile("^if\\(|[^\\w]if\\(");
        Matcher ifMatch = ifRegx.matcher(formula);

        while (ifMatch.find())
        {
            // Starts at the ( after if, so getOpContent returns the balanced condition; skipping
            // its length plus 2 passes both parens.
            String formulaPart = formula.substring(ifMatch.end() - 1);
            String condition = getOpContent(formulaPart, '(', ')');

            if (condition == null)
            {
                return formula;
            }

            formulaPart = formulaPart.substring(condition.length() + 2);

            String trueVal;
            boolean isTrueBlock;

            if (formulaPart.startsWith("{"))
            {
                trueVal = getOpContent(formulaPart, '{', '}');
                isTrueBlock = true;
            } else
            {
                isTrueBlock = false;
                // An unbraced true branch runs up to the first else.
                trueVal = formulaPart.substring(0, formulaPart.indexOf("else"));
            }

            if (trueVal == null)
            {
                return formula;
            }

            if ((!isTrueBlock || !formulaPart.startsWith("{" + trueVal + "}else")) && (isTrueBlock || !formulaPart.startsWith(trueVal + "else")))
            {
                return formula;
            }

            // Skips the true branch, its braces if present (2) and else (4). Example: for
            // {1}else{2} this skips 7 characters, leaving {2}.
            formulaPart = formulaPart.substring(trueVal.length() + (isTrueBlock ? 6 : 4));

            boolean isFalseBlock;
            String falseVal;

            if (formulaPart.startsWith("{"))
            {
                isFalseBlock = true;
                falseVal = getOpContent(formulaPart, '{', '}');
            } else
            {
                isFalseBlock = false;
                // An unbraced false branch takes the whole rest of the formula.
                falseVal = formulaPart;
            }

            // The source text is rebuilt from its pieces; if the formula does not contain it
            // verbatim, rewriting stops.
            String logicOp = "if(" + condition + ")";

            if(isTrueBlock)
            {
                logicOp += "{" + trueVal + "}";
            }
            else
            {
                logicOp += trueVal;
            }

            if(isFalseBlock)
            {
                logicOp += "else{" + falseVal + "}";
            }
            else
            {
                logicOp += "else" + falseVal;
            }

            if(!formula.contains(logicOp))
            {
                return formula;
            }

            // Nested ifs in both branches are converted first; the condition is left unchanged.
            trueVal = replaceLogic(trueVal);
            falseVal = replaceLogic(falseVal);


            formula = formula.replace(logicOp, String.format("If(%s,%s,%s)", condition, trueVal, falseVal));

            ifMatch = ifRegx.matcher(formula);
        }

        return formula;
    }

    /**
     * Returns the text between the first startChar and its matching endChar, counting nested
     * pairs, or null if they never balance. Example: for (a,(b))x the scan stops at index 6 and
     * returns a,(b).
     */
    private static String getOpContent(String formula, char startChar, char endChar)
    {
        int openCount = 1;
        int closeCount = 0;

        int index = formula.indexOf(startChar);

        while(openCount != closeCount)
        {
            if(++index >= formula.length() )
            {
                break;
            }

            if(formula.charAt(index) == startChar)
            {
                openCount++;
            }
            else if (formula.charAt(index) == endChar)
            {
                closeCount++;
            }
        }

        if(index < formula.length())
        {
            String output = formula.substring(formula.indexOf(startChar) + 1, index);
            return output;
        }
        else
        {
            return null;
        }
    }

	/**
	 * Turns infix operators inside every paren group into call form, innermost group first, and
	 * returns the result without enclosing parens.
	 */
	private static String replaceOperands(String formula)
	{
		// The added parens make the whole formula one more group for the loop to reach.
		formula = "(" + formula + ")";

		Map<Integer, String> opReplaces = new HashMap<>();
		Pattern operationPattern = Pattern.compile("[^(),!=&|<>\\^*/+-]*\\([^()]*\\)");
		Pattern operationContentPattern = Pattern.compile("\\([^()]*\\)");
		Matcher match;
		int counter = 0;

		while ((match = operationPattern.matcher(formula)).find())
		{
			String operation = match.group();
			String partOperation = operation;
			String matchText = match.group();

			if (contains(matchText, OPERANDS))
			{
				match = operationContentPattern.matcher(matchText);
				match.find();

				matchText = match.group();

				String opContent = matchText.replace("(", "").replace(")", "").trim();
				// A trailing @ section is split off and put back unchanged, so only the
				// comma-separated arguments are rewritten.
				String[] opContentParts = opContent.split("@");

				opContent = opContent.replace("@" + opContentParts[opContentParts.length - 1], "");

				String[] opContentParams = opContent.split(",");
				opContent = "";

				for(String ocp : opContentParams)
				{
					if(opContent != "")
					{
						opContent += ",";
					}

					opContent += replaceUnorderedOperands(ocp);
				}

				if(opContentParts.length > 1)
				{
					opContent += "@" + opContentParts[opContentParts.length - 1];
				}

				if(operation != matchText)
				{
					partOperation = operation.replace(matchText, "") + "(" + opContent + ")";
				}
				else
				{
					partOperation = opContent;
				}
			}

			// Each group is parked as #n#, so the next pass reaches the enclosing group instead of
			// matching this one again.
			opReplaces.put(counter, partOperation);
			formula = formula.replace(operation, "#" + counter++ + "#");
		}

		Pattern operactionReplacePattert = Pattern.compile("#\\d+#");
		Matcher matcher;

		// Expands markers until none remain, since a stored group can itself hold markers of inner
		// groups.
		while((matcher = operactionReplacePattert.matcher(formula)).find())
		{
			String pt = matcher.group();

			formula = formula.replace(pt, opReplaces.get(Integer.parseInt(pt.replace("#", "").trim())));
		}

		while(formula.indexOf('(') == 0 && formula.lastIndexOf(')') == formula.length() - 1)
		{
			formula = formula.substring(1, formula.length() - 1);
		}

		return formula;
	}

	private static boolean contains(String str, String[] teils)
	{
		for(String teil : teils)
		{
			if(str.contains(teil))
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Operators are rewritten in OPERAND_ORDER order, so precedence comes from that order:
	 * arithmetic binds tightest, comparisons and logic loosest.
	 */
	private static String replaceUnorderedOperands(String formula)
	{
        for(int i = 0; i<OPERANDS.length; i++)
        {
            // Repeats until the symbol is gone, since each replaceOperand call folds one run of
            // it. Example: a+b*c becomes a+Mult(b,c), then Sum(a,Mult(b,c)).
            while(formula.contains(OPERANDS[OPERAND_ORDER[i]]))
            {
                formula = replaceOperand(formula, OPERANDS[OPERAND_ORDER[i]], OPERAND_NAMES[OPERAND_ORDER[i]]);
            }
        }

        // Sign minuses go back to - only now, so no earlier pass read them as subtraction.
        formula = formula.replace("§Minus","-");

		return formula;
	}

	/**
	 * Folds the first occurrence of operand, plus any chain of the same operator directly after
	 * it, into operandName(arg,...). Example: a+b+c becomes Sum(a,b,c).
	 */
	private static String replaceOperand(String formula, String operand, String operandName)
	{
		// Characters after which a minus counts as a sign.
		String[] operandSymbols = new String[]{"!", "=", ">", "<", "^", "*", "+", "/", "&", "|", "-", ","};

		// A leading minus or one following another operator is a sign, not a subtraction
		int minusIndex = formula.indexOf("-");

        while(minusIndex >= 0 && minusIndex < formula.length())
        {
            if(minusIndex == 0)
            {
                formula = "§Minus" + formula.substring(minusIndex + 1);
            }
            else if(minusIndex == formula.length() - 1)
            {

            }
            else
            {
                String minusTeil = formula.substring(minusIndex - 1, minusIndex);

                for(String opSymbol : operandSymbols)
                {
                    if(opSymbol.equals(minusTeil))
                    {
                        formula = formula.substring(0,minusIndex) + "§Minus" + formula.substring(minusIndex + 1);
                        break;
                    }
                }
            }

            // The §Minus marker holds no -, so the search moves past it.
            minusIndex = formula.indexOf("-", minusIndex + 1);
        }


        int operandIndex = formula.indexOf(operand);

		if(operandIndex < 0)
		{
			return formula;
		}
		else if(operandIndex == 0)
		{
			// An operator at the very start has no left operand and is dropped, so *a becomes a.
			return formula.length() > 1 ? formula.substring(1) : "";
		}

		// The left operand is the last piece of the text before the operator; what precedes it
		// stays as prefix. Example: for a+b*c and *, the operand is b and the prefix is a+.
		String[] firstVarParts = split(formula.substring(0, operandIndex), OPERANDS);

		ArrayList<String> vars = new ArrayList<>();

		vars.add(firstVarParts[firstVarParts.length - 1]);

		String formulaPrefix = formula.substring(0, operandIndex).substring(0, operandIndex - vars.get(0).length());
		String formulaSuffix = formula.substring(operandIndex + operand.length());

		// The chain goes on while the same operator follows an operand directly; another operator
		// or the end stops it, and the rest stays as suffix.
		while(formulaSuffix != null && !formulaSuffix.isEmpty())
		{
			operandIndex = formulaSuffix.indexOf(operand);

			if(operandIndex >= 0)
			{
				firstVarParts = split(formulaSuffix.substring(0, operandIndex), OPERANDS);
			}
			else
			{
				firstVarParts = split(formulaSuffix, OPERANDS);
			}

			if(firstVarParts.length == 0)
			{
				formulaSuffix = "";
				break;
			}

			// Empty pieces are not added as arguments.
			if(firstVarParts[0] != null && !firstVarParts[0].isEmpty())
			{
				vars.add(firstVarParts[0]);
			}

			if(firstVarParts.length > 1 || operandIndex == -1)
			{
				formulaSuffix = formulaSuffix.substring(firstVarParts[0].length());
				break;
			}

			formulaSuffix = formulaSuffix.substring(operandIndex + operand.length());
		}

		String operation = operandName + "(";

		for(int i = 0; i < vars.size(); i++)
		{
			operation += vars.get(i);

			if(i < vars.size()-1)
			{
				operation += ",";
			}
		}

		operation += ")";

		formula = formulaPrefix + operation + formulaSuffix;

		return formula;
	}

	/**
	 * Cuts str at each separator in turn, taken literally, keeping pieces in order; trailing empty
	 * pieces are dropped as Pattern.split does. Example: a+b*c with OPERANDS gives a, b and c.
	 */
	public static String[] split(String str, String[] splits)
	{
		ArrayList<String> result = new ArrayList<>();

		result.add(str);

		ArrayList<String> result2 = new ArrayList<>();

		for(String separator : splits)
		{
			Pattern splitPattern = Pattern.compile(separator, Pattern.LITERAL);

			for(String piece : result)
			{
				for(String teil : splitPattern.split(piece))
				{
					result2.add(teil);
				}
			}

			result.clear();
			result.addAll(result2);
			result2.clear();
		}

		return result.toArray(new String[0]);
	}

	/**
	 * Returns null for a name that is not a defined constant.
	 */
	public static String getConstantValue(String constant)
	{
		return CONSTANTS.get(constant);
	}
}
