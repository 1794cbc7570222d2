/*
 * Converts an EOSEx parse tree into a ScriptTree whose nodes mirror the parsed calculation script.
 * Most overridden visit methods first call their super method, which visits the children and folds
 * their trees into a fresh ScriptTree through aggregateResult. They then tag that tree with a node
 * for the current rule, so the tree is built bottom up with operands as subtrees of their operator
 * or function node. Rules that set no node, such as terminals or function argument lists, leave no
 * trace of their own; their children's trees are spliced into the nearest ancestor. Reference
 * rules turn token text into property, variable or characteristic reference objects in either a
 * search-policy form or a structure-object-instance form.
 */
package de.selnenia.ewms.core.lang.def;

import de.selnenia.ewms.core.lang.script.CalculationExpressionRootNode;
import de.selnenia.ewms.core.lang.script.CalculationScriptRootNode;
import de.selnenia.ewms.core.lang.script.Characteristic2DInstanceReferenceNode;
import de.selnenia.ewms.core.lang.script.Characteristic2DReferenceNode;
import de.selnenia.ewms.core.lang.script.Characteristic3DExtremeLineInstanceReferenceNode;
import de.selnenia.ewms.core.lang.script.Characteristic3DExtremeLineReferenceNode;
import de.selnenia.ewms.core.lang.script.Characteristic3DInstanceReferenceNode;
import de.selnenia.ewms.core.lang.script.Characteristic3DReferenceNode;
import de.selnenia.ewms.core.lang.script.ConstantNode;
import de.selnenia.ewms.core.lang.script.FunctionNode;
import de.selnenia.ewms.core.lang.script.FunctionParameterNode;
import de.selnenia.ewms.core.lang.script.FunctionParameterValue;
import de.selnenia.ewms.core.lang.script.FunctionParametersNode;
import de.selnenia.ewms.core.lang.script.NaNNode;
import de.selnenia.ewms.core.lang.script.NumberNode;
import de.selnenia.ewms.core.lang.script.PropertyInstanceReferenceNode;
import de.selnenia.ewms.core.lang.script.PropertyReferenceNode;
import de.selnenia.ewms.core.lang.script.ReturnNode;
import de.selnenia.ewms.core.lang.script.ScriptTree;
import de.selnenia.ewms.core.lang.script.TextNode;
import de.selnenia.ewms.core.lang.script.UnrecodnizedFunctionNode;
import de.selnenia.ewms.core.lang.script.VariableDefinitionNode;
import de.selnenia.ewms.core.lang.script.VariableInstanceReferenceNode;
import de.selnenia.ewms.core.lang.script.VariableNameNode;
import de.selnenia.ewms.core.lang.script.VariableReferenceNode;
import de.selnenia.ewms.core.structure.Property;
import de.selnenia.ewms.core.structure.PropertyGroup;
import de.selnenia.ewms.core.structure.SearchPolicy;
import de.selnenia.ewms.core.variable.calculated.Characteristic2DInstanceReference;
import de.selnenia.ewms.core.variable.calculated.Characteristic2DReference;
import de.selnenia.ewms.core.variable.calculated.Characteristic3DExtremeLineInstanceReference;
import de.selnenia.ewms.core.variable.calculated.Characteristic3DExtremeLineReference;
import de.selnenia.ewms.core.variable.calculated.Characteristic3DInstanceReference;
import de.selnenia.ewms.core.variable.calculated.Characteristic3DReference;
import de.selnenia.ewms.core.variable.calculated.FormulaOperation;
import de.selnenia.ewms.core.variable.calculated.PropertyInstanceReference;
import de.selnenia.ewms.core.variable.calculated.PropertyReference;
import de.selnenia.ewms.core.variable.calculated.VariableInstanceReference;
import de.selnenia.ewms.core.variable.calculated.VariableReference;

/**
 * Builds a {@link ScriptTree} from an EOSEx parse tree.
 */
@SuppressWarnings("CheckReturnValue")
public class EOSExScriptVisitor extends EOSExBaseVisitor<ScriptTree> {
    /**
     * Each rule visit starts from an empty ScriptTree with no node and no subtrees; terminal
     * tokens also produce such an empty tree, which aggregateResult then drops.
     */
    @Override
    protected ScriptTree defaultResult() {
        return new ScriptTree();
    }

    /**
     * Folds one child's tree into the parent's. A child with a node is kept as one subtree, and a
     * child with no node but with subtrees is flattened so its subtrees become direct subtrees of
     * the aggregate. A child with neither is discarded. For example, a parenthesised sum yields a
     * node-less tree holding the Sum tree, and the parent receives the Sum tree directly. Subtrees
     * keep the order of the children, so the first subtree of a binary operator is its left
     * operand.
     */
    @Override
    protected ScriptTree aggregateResult(ScriptTree aggregate, ScriptTree nextResult) {
        if (nextResult.getNode() != null) {
            aggregate.getSubTrees().add(nextResult);
        } else if (!nextResult.getSubTrees().isEmpty()) {
            aggregate.getSubTrees().addAll(nextResult.getSubTrees());
        }
        return aggregate;
    }

    @Override
    public ScriptTree visitVariableNameExpr(EOSExParser.VariableNameExprContext ctx) {
        // The super call must come first because it creates the tree holding the already-built
        // children; the node is then set on that same tree so the children stay attached.
        ScriptTree result = super.visitVariableNameExpr(ctx);
        // The node carries the full source text of the rule, not just one token.
        result.setNode(new VariableNameNode(ctx.getText(), ctx));
        return result;
    }

    @Override
    public ScriptTree visitNumberExpr(EOSExParser.NumberExprContext ctx) {
        ScriptTree result = super.visitNumberExpr(ctx);
        // The token text is parsed with Java's double syntax, so "2.5" becomes 2.5; text that Java
        // cannot parse raises NumberFormatException out of the visit.
        double number = Double.parseDouble(ctx.NUMBER().getText());
        result.setNode(new NumberNode(number, ctx));
        return result;
    }

    @Override
    public ScriptTree visitConstantExpr(EOSExParser.ConstantExprContext ctx) {
        ScriptTree result = super.visitConstantExpr(ctx);
        result.setNode(new ConstantNode(ctx.CONSTANT().getText(), ctx));
        return result;
    }

    @Override
    public ScriptTree visitTextExpr(EOSExParser.TextExprContext ctx) {
        ScriptTree result = super.visitTextExpr(ctx);
        // remove quotes
        String quotedText = ctx.TEXT().getText();
        // The first and last characters are dropped whatever they are, so a literal "abc" in
        // quotes gives abc and an empty literal gives the empty string; anything between the
        // quotes is kept exactly as written.
        String textContent = quotedText.substring(1, quotedText.length() - 1);
        result.setNode(new TextNode(textContent, ctx));
        return result;
    }

    @Override
    public ScriptTree visitNanExpr(EOSExParser.NanExprContext ctx) {
        ScriptTree result = super.visitNanExpr(ctx);
        // A NaN literal stores only its parse context; the node has no value field.
        result.setNode(new NaNNode(ctx));
        return result;
    }

    @Override
    public ScriptTree visitNotExpr(EOSExParser.NotExprContext ctx) {
        ScriptTree result = super.visitNotExpr(ctx);
        // The operator token yields an empty tree and is dropped, so the Not node's subtrees are
        // just the operand expression trees.
        result.setNode(new FunctionNode(FormulaOperation.Not, ctx));
        return result;
    }

    @Override
    public ScriptTree visitPowerExpr(EOSExParser.PowerExprContext ctx) {
        ScriptTree result = super.visitPowerExpr(ctx);
        // Both operand expressions become subtrees in source order, base first.
        result.setNode(new FunctionNode(FormulaOperation.Power, ctx));
        return result;
    }

    @Override
    public ScriptTree visitIfThenElse(EOSExParser.IfThenElseContext ctx) {
        ScriptTree result = super.visitIfThenElse(ctx);
        // Keyword tokens leave nothing, so the If node's subtrees are the rule's expression
        // children in source order.
        result.setNode(new FunctionNode(FormulaOperation.If, ctx));
        return result;
    }

    @Override
    public ScriptTree visitMulDivExpr(EOSExParser.MulDivExprContext ctx) {
        ScriptTree result = super.visitMulDivExpr(ctx);
        // Only MUL maps to Mult; any other operator token of this rule becomes Div, so a/b gives
        // Div with subtrees a then b.
        if (ctx.operand.getType() == EOSExParser.MUL) {
            result.setNode(new FunctionNode(FormulaOperation.Mult, ctx));
        } else {
            result.setNode(new FunctionNode(FormulaOperation.Div, ctx));
        }
        return result;
    }

    @Override
    public ScriptTree visitAddSubExpr(EOSExParser.AddSubExprContext ctx) {
        ScriptTree result = super.visitAddSubExpr(ctx);
        // Only ADD maps to Sum; every other token becomes Diff, so a-b gives Diff with a as first
        // and b as second subtree.
        if (ctx.operand.getType() == EOSExParser.ADD) {
            result.setNode(new FunctionNode(FormulaOperation.Sum, ctx));
        } else {
            result.setNode(new FunctionNode(FormulaOperation.Diff, ctx));
        }
        return result;
    }

    @Override
    public ScriptTree visitCompareGtLtExpr(EOSExParser.CompareGtLtExprContext ctx) {
        ScriptTree result = super.visitCompareGtLtExpr(ctx);
        // GE, GT and LE are tested explicitly; any token other than these three is treated as Lt.
        if (ctx.operand.getType() == EOSExParser.GE) {
            result.setNode(new FunctionNode(FormulaOperation.Ge, ctx));
        } else if (ctx.operand.getType() == EOSExParser.GT) {
            result.setNode(new FunctionNode(FormulaOperation.Gt, ctx));
        } else if (ctx.operand.getType() == EOSExParser.LE) {
            result.setNode(new FunctionNode(FormulaOperation.Le, ctx));
        } else {
            result.setNode(new FunctionNode(FormulaOperation.Lt, ctx));
        }
        return result;
    }

    @Override
    public ScriptTree visitCompareEqNeqExpr(EOSExParser.CompareEqNeqExprContext ctx) {
        ScriptTree result = super.visitCompareEqNeqExpr(ctx);
        // Only EQ maps to Eq; every other token of this rule becomes NotEq.
        if (ctx.operand.getType() == EOSExParser.EQ) {
            result.setNode(new FunctionNode(FormulaOperation.Eq, ctx));
        } else {
            result.setNode(new FunctionNode(FormulaOperation.NotEq, ctx));
        }
        return result;
    }

    @Override
    public ScriptTree visitBitAndOrExpr(EOSExParser.BitAndOrExprContext ctx) {
        ScriptTree result = super.visitBitAndOrExpr(ctx);
        // Only BITAND maps to BitAnd; the remaining token becomes BitOr.
        if (ctx.operand.getType() == EOSExParser.BITAND) {
            result.setNode(new FunctionNode(FormulaOperation.BitAnd, ctx));
        } else {
            result.setNode(new FunctionNode(FormulaOperation.BitOr, ctx));
        }
        return result;
    }

    @Override
    public ScriptTree visitLogicalAndOrExpr(EOSExParser.LogicalAndOrExprContext ctx) {
        ScriptTree result = super.visitLogicalAndOrExpr(ctx);
        // Only AND maps to And; the remaining token becomes Or.
        if (ctx.operand.getType() == EOSExParser.AND) {
            result.setNode(new FunctionNode(FormulaOperation.And, ctx));
        } else {
            result.setNode(new FunctionNode(FormulaOperation.Or, ctx));
        }
        return result;
    }

    @Override
    public ScriptTree visitFunction(EOSExParser.FunctionContext ctx) {
        ScriptTree result = super.visitFunction(ctx);
        // The first child's text is the function name; the argument and parameter trees are
        // already in result as subtrees.
        String functionName = ctx.getChild(0).getText();
        try {
            // Enum.valueOf needs an exact, case-sensitive match with a constant name, so "Sum"
            // maps to FormulaOperation.Sum while "sum" does not.
            FormulaOperation operation = Enum.valueOf(FormulaOperation.class, functionName);
            result.setNode(new FunctionNode(operation, ctx));
        } catch (Exception e) {
            result.setNode(new UnrecodnizedFunctionNode(functionName, ctx));
        }
        return result;
    }

    @Override
    public ScriptTree visitFunctionArguments(EOSExParser.FunctionArgumentsContext ctx) {
        // Sets no node, so the parent's aggregateResult splices the argument trees directly into
        // the function node's subtrees.
        return super.visitFunctionArguments(ctx);
    }

    @Override
    public ScriptTree visitFunctionParameters(EOSExParser.FunctionParametersContext ctx) {
        ScriptTree result = super.visitFunctionParameters(ctx);
        // Groups the individual parameter trees under one node inside the function's subtrees.
        result.setNode(new FunctionParametersNode(ctx));
        return result;
    }

    @Override
    public ScriptTree visitFunctionParameter(EOSExParser.FunctionParameterContext ctx) {
        ScriptTree result = super.visitFunctionParameter(ctx);
        // Both parts are optional in the parse tree; without a name or UW token the tree stays
        // node-less and its value subtree is passed straight up into the FunctionParametersNode.
        if (ctx.functionParameterName() != null && ctx.functionParameterName().UW() != null) {
            result.setNode(new FunctionParameterNode(ctx.functionParameterName().UW().getText(), ctx));
        }
        return result;
    }

    @Override
    public ScriptTree visitFunctionParameterValue(EOSExParser.FunctionParameterValueContext ctx) {
        ScriptTree result = super.visitFunctionParameterValue(ctx);
        // The value is kept as raw source text and is not evaluated here.
        result.setNode(new FunctionParameterValue(ctx.getText(), ctx));
        return result;
    }

    @Override
    public ScriptTree visitPropertyRef(EOSExParser.PropertyRefContext ctx) {
        ScriptTree result = super.visitPropertyRef(ctx);
        String propertyKey = ctx.PROPERTY().getText();
        // split takes a regular expression, so the dot is escaped; a key G.P gives group G and
        // property name P. The key is expected to contain a dot, and segments after the second are
        // not used.
        String[] parts = propertyKey.split("\\.");
        Property prop = new Property(new PropertyGroup(null, parts[0]), parts[1], null);
        // The search-policy form is checked first, so it wins when both a policy and an LW key are
        // present; with neither, no node is set and the tree is spliced into the parent. Unlike in
        // visitFunction, a policy text naming no SearchPolicy constant is not caught and aborts
        // the visit with IllegalArgumentException.
        if (ctx.SEARCH_POLICY() != null) {
            SearchPolicy searchPolicy = Enum.valueOf(SearchPolicy.class, ctx.SEARCH_POLICY().getText());
            PropertyReference pr = new PropertyReference(prop, searchPolicy);
            result.setNode(new PropertyReferenceNode(pr, ctx));
        } else if (ctx.LW() != null) {
            // The LW text is the key of the structure object whose instance value is referenced.
            String structureObjectKey = ctx.LW().getText();
            PropertyInstanceReference pri = new PropertyInstanceReference(prop, structureObjectKey);
            result.setNode(new PropertyInstanceReferenceNode(pri, ctx));
        }
        return result;
    }

    @Override
    public ScriptTree visitVariableRef(EOSExParser.VariableRefContext ctx) {
        ScriptTree result = super.visitVariableRef(ctx);
        String variableName = ctx.VARIABLE().getText();
        // Same precedence as for properties: search policy first, then the LW instance key,
        // otherwise no node.
        if (ctx.SEARCH_POLICY() != null) {
            SearchPolicy searchPolicy = Enum.valueOf(SearchPolicy.class, ctx.SEARCH_POLICY().getText());
            VariableReference varRef = new VariableReference(variableName, searchPolicy);
            result.setNode(new VariableReferenceNode(varRef, ctx));
        } else if (ctx.LW() != null) {
            String structureObjectKey = ctx.LW().getText();
            VariableInstanceReference varInstRef = new VariableInstanceReference(variableName, structureObjectKey);
            result.setNode(new VariableInstanceReferenceNode(varInstRef, ctx));
        }
        return result;
    }

    @Override
    public ScriptTree visitCharacteristic2DRef(EOSExParser.Characteristic2DRefContext ctx) {
        ScriptTree result = super.visitCharacteristic2DRef(ctx);
        String characteristicName = ctx.CHARACTERISTIC_2D().getText();
        // Same precedence again; the characteristic name is taken unchanged from the token.
        if (ctx.SEARCH_POLICY() != null) {
            SearchPolicy searchPolicy = Enum.valueOf(SearchPolicy.class, ctx.SEARCH_POLICY().getText());
            Characteristic2DReference characteristicRef = new Characteristic2DReference(characteristicName,
                    searchPolicy);
            result.setNode(new Characteristic2DReferenceNode(characteristicRef, ctx));
        } else if (ctx.LW() != null) {
            String structureObjectKey = ctx.LW().getText();
            Characteristic2DInstanceReference characteristicRef = new Characteristic2DInstanceReference(
                    characteristicName, structureObjectKey);
            result.setNode(new Characteristic2DInstanceReferenceNode(characteristicRef, ctx));
        }
        return result;
    }

    @Override
    public ScriptTree visitCharacteristic3DRef(EOSExParser.Characteristic3DRefContext ctx) {
        ScriptTree result = super.visitCharacteristic3DRef(ctx);
        String characteristicName = ctx.CHARACTERISTIC_3D().getText();
        // Without a ZW_SELECTION token the reference reads the z value.
        String zwSelection = "z";
        // Only the second character is used and it is lowercased, so a selector whose second
        // character is W gives w; the rest of the token is ignored.
        if (ctx.ZW_SELECTION() != null) {
            // skip the first character and take the z/w selector
            zwSelection = ctx.ZW_SELECTION().getText().substring(1, 2).toLowerCase();
        }
        // The same zw selection is passed to whichever reference form is built.
        if (ctx.SEARCH_POLICY() != null) {
            SearchPolicy searchPolicy = Enum.valueOf(SearchPolicy.class, ctx.SEARCH_POLICY().getText());
            Characteristic3DReference characteristicRef = new Characteristic3DReference(characteristicName,
                    searchPolicy, zwSelection);
            result.setNode(new Characteristic3DReferenceNode(characteristicRef, ctx));
        } else if (ctx.LW() != null) {
            String structureObjectKey = ctx.LW().getText();
            Characteristic3DInstanceReference characteristicRef = new Characteristic3DInstanceReference(
                    characteristicName, structureObjectKey, zwSelection);
            result.setNode(new Characteristic3DInstanceReferenceNode(characteristicRef, ctx));
        }
        return result;
    }

    @Override
    public ScriptTree visitCharacteristic3DExtremeLineRef(EOSExParser.Characteristic3DExtremeLineRefContext ctx) {
        ScriptTree result = super.visitCharacteristic3DExtremeLineRef(ctx);
        String characteristicName = ctx.CHARACTERISTIC_3D().getText();
        // The token packs three choices at fixed offsets: index 1 for x or y, indices 6 to 8 for
        // min or max, and index 9 for z or w, so it must be at least ten characters long.
        String extremeLineXYSelection = ctx.EXTREME_LINE_XY_SELECTION().getText();
        String xySelection = extremeLineXYSelection.substring(1, 2).toLowerCase();
        String minMaxSelection = extremeLineXYSelection.substring(6, 9).toLowerCase();
        String zwSelection = extremeLineXYSelection.substring(9, 10).toLowerCase();
        // Each flag is true only on an exact lowercase match; if indices 6 to 8 read MAX,
        // searchForMinimum is false, and any letter other than x or z also gives false.
        boolean searchForX = xySelection.equals("x");
        boolean searchForMinimum = minMaxSelection.equals("min");
        boolean searchForZ = zwSelection.equals("z");
        // Search policy again takes precedence over the LW key; with neither present no node is
        // set.
        if (ctx.SEARCH_POLICY() != null) {
            SearchPolicy searchPolicy = Enum.valueOf(SearchPolicy.class, ctx.SEARCH_POLICY().getText());
            Characteristic3DExtremeLineReference characteristicExtremeLineRef = new Characteristic3DExtremeLineReference(
                    characteristicName, searchPolicy, searchForX, searchForMinimum, searchForZ);
            result.setNode(new Characteristic3DExtremeLineReferenceNode(characteristicExtremeLineRef, ctx));
        } else if (ctx.LW() != null) {
            String structureObjectKey = ctx.LW().getText();
            Characteristic3DExtremeLineInstanceReference characteristicExtremeLineRef = new Characteristic3DExtremeLineInstanceReference(
                    characteristicName, structureObjectKey, searchForX, searchForMinimum, searchForZ);
            result.setNode(new Characteristic3DExtremeLineInstanceReferenceNode(characteristicExtremeLineRef, ctx));
        }
        return result;
    }

    @Override
    public ScriptTree visitCalculationScript(EOSExParser.CalculationScriptContext ctx) {
        ScriptTree result = super.visitCalculationScript(ctx);
        // A non-null expression child selects CalculationExpressionRootNode, otherwise
        // CalculationScriptRootNode is used; in both cases the top-level children's trees become
        // its subtrees.
        if (ctx.expression() != null) {
            result.setNode(new CalculationExpressionRootNode(ctx));
        } else {
            result.setNode(new CalculationScriptRootNode(ctx));
        }
        return result;
    }

    @Override
    public ScriptTree visitVariableDefinition(EOSExParser.VariableDefinitionContext ctx) {
        ScriptTree result = super.visitVariableDefinition(ctx);
        // A node is set only when an LW name is present; otherwise the definition's child trees
        // are spliced into the parent.
        if (ctx.LW() != null) {
            result.setNode(new VariableDefinitionNode(ctx.LW().getText(), ctx));
        }
        return result;
    }

    @Override
    public ScriptTree visitReturnResult(EOSExParser.ReturnResultContext ctx) {
        ScriptTree result = super.visitReturnResult(ctx);
        // The ReturnNode's subtrees are the trees produced by its children.
        result.setNode(new ReturnNode(ctx));
        return result;
    }
}
