package de.selnenia.ewms.core.lang.def;

import org.antlr.v4.runtime.tree.ParseTreeListener;

/**
 * This interface defines a complete listener for a parse tree produced by
 * {@link EOSExParser}.
 */
@SuppressWarnings("javadoc")
public interface EOSExListener extends ParseTreeListener {
	/**
	 * Enter a parse tree produced by {@link EOSExParser#calculationScript}.
	 * @param ctx the parse tree
	 */
	void enterCalculationScript(EOSExParser.CalculationScriptContext ctx);
	/**
	 * Exit a parse tree produced by {@link EOSExParser#calculationScript}.
	 * @param ctx the parse tree
	 */
	void exitCalculationScript(EOSExParser.CalculationScriptContext ctx);
	/**
	 * Enter a parse tree produced by {@link EOSExParser#function}.
	 * @param ctx the parse tree
	 */
	void enterFunction(EOSExParser.FunctionContext ctx);
	/**
	 * Exit a parse tree produced by {@link EOSExParser#function}.
	 * @param ctx the parse tree
	 */
	void exitFunction(EOSExParser.FunctionContext ctx);
	/**
	 * Enter a parse tree produced by {@link EOSExParser#ifThenElse}.
	 * @param ctx the parse tree
	 */
	void enterIfThenElse(EOSExParser.IfThenElseContext ctx);
	/**
	 * Exit a parse tree produced by {@link EOSExParser#ifThenElse}.
	 * @param ctx the parse tree
	 */
	void exitIfThenElse(EOSExParser.IfThenElseContext ctx);
	/**
	 * Enter a parse tree produced by {@link EOSExParser#functionArguments}.
	 * @param ctx the parse tree
	 */
	void enterFunctionArguments(EOSExParser.FunctionArgumentsContext ctx);
	/**
	 * Exit a parse tree produced by {@link EOSExParser#functionArguments}.
	 * @param ctx the parse tree
	 */
	void exitFunctionArguments(EOSExParser.FunctionArgumentsContext ctx);
	/**
	 * Enter a parse tree produced by {@link EOSExParser#functionParameters}.
	 * @param ctx the parse tree
	 */
	void enterFunctionParameters(EOSExParser.FunctionParametersContext ctx);
	/**
	 * Exit a parse tree produced by {@link EOSExParser#functionParameters}.
	 * @param ctx the parse tree
	 */
	void exitFunctionParameters(EOSExParser.FunctionParametersContext ctx);
	/**
	 * Enter a parse tree produced by {@link EOSExParser#functionParameter}.
	 * @param ctx the parse tree
	 */
	void enterFunctionParameter(EOSExParser.FunctionParameterContext ctx);
	/**
	 * Exit a parse tree produced by {@link EOSExParser#functionParameter}.
	 * @param ctx the parse tree
	 */
	void exitFunctionParameter(EOSExParser.FunctionParameterContext ctx);
	/**
	 * Enter a parse tree produced by {@link EOSExParser#functionParameterName}.
	 * @param ctx the parse tree
	 */
	void enterFunctionParameterName(EOSExParser.FunctionParameterNameContext ctx);
	/**
	 * Exit a parse tree produced by {@link EOSExParser#functionParameterName}.
	 * @param ctx the parse tree
	 */
	void exitFunctionParameterName(EOSExParser.FunctionParameterNameContext ctx);
	/**
	 * Enter a parse tree produced by {@link EOSExParser#functionParameterValue}.
	 * @param ctx the parse tree
	 */
	void enterFunctionParameterValue(EOSExParser.FunctionParameterValueContext ctx);
	/**
	 * Exit a parse tree produced by {@link EOSExParser#functionParameterValue}.
	 * @param ctx the parse tree
	 */
	void exitFunctionParameterValue(EOSExParser.FunctionParameterValueContext ctx);
	/**
	 * Enter a parse tree produced by {@link EOSExParser#propertyRef}.
	 * @param ctx the parse tree
	 */
	void enterPropertyRef(EOSExParser.PropertyRefContext ctx);
	/**
	 * Exit a parse tree produced by {@link EOSExParser#propertyRef}.
	 * @param ctx the parse tree
	 */
	void exitPropertyRef(EOSExParser.PropertyRefContext ctx);
	/**
	 * Enter a parse tree produced by {@link EOSExParser#variableRef}.
	 * @param ctx the parse tree
	 */
	void enterVariableRef(EOSExParser.VariableRefContext ctx);
	/**
	 * Exit a parse tree produced by {@link EOSExParser#variableRef}.
	 * @param ctx the parse tree
	 */
	void exitVariableRef(EOSExParser.VariableRefContext ctx);
	/**
	 * Enter a parse tree produced by {@link EOSExParser#characteristic2DRef}.
	 * @param ctx the parse tree
	 */
	void enterCharacteristic2DRef(EOSExParser.Characteristic2DRefContext ctx);
	/**
	 * Exit a parse tree produced by {@link EOSExParser#characteristic2DRef}.
	 * @param ctx the parse tree
	 */
	void exitCharacteristic2DRef(EOSExParser.Characteristic2DRefContext ctx);
	/**
	 * Enter a parse tree produced by {@link EOSExParser#characteristic3DRef}.
	 * @param ctx the parse tree
	 */
	void enterCharacteristic3DRef(EOSExParser.Characteristic3DRefContext ctx);
	/**
	 * Exit a parse tree produced by {@link EOSExParser#characteristic3DRef}.
	 * @param ctx the parse tree
	 */
	void exitCharacteristic3DRef(EOSExParser.Characteristic3DRefContext ctx);
	/**
	 * Enter a parse tree produced by {@link EOSExParser#characteristic3DExtremeLineRef}.
	 * @param ctx the parse tree
	 */
	void enterCharacteristic3DExtremeLineRef(EOSExParser.Characteristic3DExtremeLineRefContext ctx);
	/**
	 * Exit a parse tree produced by {@link EOSExParser#characteristic3DExtremeLineRef}.
	 * @param ctx the parse tree
	 */
	void exitCharacteristic3DExtremeLineRef(EOSExParser.Characteristic3DExtremeLineRefContext ctx);
	/**
	 * Enter a parse tree produced by the {@code compareEqNeqExpr}
	 * labeled alternative in {@link EOSExParser#expression}.
	 * @param ctx the parse tree
	 */
	void enterCompareEqNeqExpr(EOSExParser.CompareEqNeqExprContext ctx);
	/**
	 * Exit a parse tree produced by the {@code compareEqNeqExpr}
	 * labeled alternative in {@link EOSExParser#expression}.
	 * @param ctx the parse tree
	 */
	void exitCompareEqNeqExpr(EOSExParser.CompareEqNeqExprContext ctx);
	/**
	 * Enter a parse tree produced by the {@code powerExpr}
	 * labeled alternative in {@link EOSExParser#expression}.
	 * @param ctx the parse tree
	 */
	void enterPowerExpr(EOSExParser.PowerExprContext ctx);
	/**
	 * Exit a parse tree produced by the {@code powerExpr}
	 * labeled alternative in {@link EOSExParser#expression}.
	 * @param ctx the parse tree
	 */
	void exitPowerExpr(EOSExParser.PowerExprContext ctx);
	/**
	 * Enter a parse tree produced by the {@code addSubExpr}
	 * labeled alternative in {@link EOSExParser#expression}.
	 * @param ctx the parse tree
	 */
	void enterAddSubExpr(EOSExParser.AddSubExprContext ctx);
	/**
	 * Exit a parse tree produced by the {@code addSubExpr}
	 * labeled alternative in {@link EOSExParser#expression}.
	 * @param ctx the parse tree
	 */
	void exitAddSubExpr(EOSExParser.AddSubExprContext ctx);
	/**
	 * Enter a parse tree produced by the {@code textExpr}
	 * labeled alternative in {@link EOSExParser#expression}.
	 * @param ctx the parse tree
	 */
	void enterTextExpr(EOSExParser.TextExprContext ctx);
	/**
	 * Exit a parse tree produced by the {@code textExpr}
	 * labeled alternative in {@link EOSExParser#expression}.
	 * @param ctx the parse tree
	 */
	void exitTextExpr(EOSExParser.TextExprContext ctx);
	/**
	 * Enter a parse tree produced by the {@code numberExpr}
	 * labeled alternative in {@link EOSExParser#expression}.
	 * @param ctx the parse tree
	 */
	void enterNumberExpr(EOSExParser.NumberExprContext ctx);
	/**
	 * Exit a parse tree produced by the {@code numberExpr}
	 * labeled alternative in {@link EOSExParser#expression}.
	 * @param ctx the parse tree
	 */
	void exitNumberExpr(EOSExParser.NumberExprContext ctx);
	/**
	 * Enter a parse tree produced by the {@code ifThenElseExpr}
	 * labeled alternative in {@link EOSExParser#expression}.
	 * @param ctx the parse tree
	 */
	void enterIfThenElseExpr(EOSExParser.IfThenElseExprContext ctx);
	/**
	 * Exit a parse tree produced by the {@code ifThenElseExpr}
	 * labeled alternative in {@link EOSExParser#expression}.
	 * @param ctx the parse tree
	 */
	void exitIfThenElseExpr(EOSExParser.IfThenElseExprContext ctx);
	/**
	 * Enter a parse tree produced by the {@code parensExpr}
	 * labeled alternative in {@link EOSExParser#expression}.
	 * @param ctx the parse tree
	 */
	void enterParensExpr(EOSExParser.ParensExprContext ctx);
	/**
	 * Exit a parse tree produced by the {@code parensExpr}
	 * labeled alternative in {@link EOSExParser#expression}.
	 * @param ctx the parse tree
	 */
	void exitParensExpr(EOSExParser.ParensExprContext ctx);
	/**
	 * Enter a parse tree produced by the {@code logicalAndOrExpr}
	 * labeled alternative in {@link EOSExParser#expression}.
	 * @param ctx the parse tree
	 */
	void enterLogicalAndOrExpr(EOSExParser.LogicalAndOrExprContext ctx);
	/**
	 * Exit a parse tree produced by the {@code logicalAndOrExpr}
	 * labeled alternative in {@link EOSExParser#expression}.
	 * @param ctx the parse tree
	 */
	void exitLogicalAndOrExpr(EOSExParser.LogicalAndOrExprContext ctx);
	/**
	 * Enter a parse tree produced by the {@code functionExpr}
	 * labeled alternative in {@link EOSExParser#expression}.
	 * @param ctx the parse tree
	 */
	void enterFunctionExpr(EOSExParser.FunctionExprContext ctx);
	/**
	 * Exit a parse tree produced by the {@code functionExpr}
	 * labeled alternative in {@link EOSExParser#expression}.
	 * @param ctx the parse tree
	 */
	void exitFunctionExpr(EOSExParser.FunctionExprContext ctx);
	/**
	 * Enter a parse tree produced by the {@code characteristic3DRefExpr}
	 * labeled alternative in {@link EOSExParser#expression}.
	 * @param ctx the parse tree
	 */
	void enterCharacteristic3DRefExpr(EOSExParser.Characteristic3DRefExprContext ctx);
	/**
	 * Exit a parse tree produced by the {@code characteristic3DRefExpr}
	 * labeled alternative in {@link EOSExParser#expression}.
	 * @param ctx the parse tree
	 */
	void exitCharacteristic3DRefExpr(EOSExParser.Characteristic3DRefExprContext ctx);
	/**
	 * Enter a parse tree produced by the {@code nanExpr}
	 * labeled alternative in {@link EOSExParser#expression}.
	 * @param ctx the parse tree
	 */
	void enterNanExpr(EOSExParser.NanExprContext ctx);
	/**
	 * Exit a parse tree produced by the {@code nanExpr}
	 * labeled alternative in {@link EOSExParser#expression}.
	 * @param ctx the parse tree
	 */
	void exitNanExpr(EOSExParser.NanExprContext ctx);
	/**
	 * Enter a parse tree produced by the {@code propertyRefExpr}
	 * labeled alternative in {@link EOSExParser#expression}.
	 * @param ctx the parse tree
	 */
	void enterPropertyRefExpr(EOSExParser.PropertyRefExprContext ctx);
	/**
	 * Exit a parse tree produced by the {@code propertyRefExpr}
	 * labeled alternative in {@link EOSExParser#expression}.
	 * @param ctx the parse tree
	 */
	void exitPropertyRefExpr(EOSExParser.PropertyRefExprContext ctx);
	/**
	 * Enter a parse tree produced by the {@code notExpr}
	 * labeled alternative in {@link EOSExParser#expression}.
	 * @param ctx the parse tree
	 */
	void enterNotExpr(EOSExParser.NotExprContext ctx);
	/**
	 * Exit a parse tree produced by the {@code notExpr}
	 * labeled alternative in {@link EOSExParser#expression}.
	 * @param ctx the parse tree
	 */
	void exitNotExpr(EOSExParser.NotExprContext ctx);
	/**
	 * Enter a parse tree produced by the {@code compareGtLtExpr}
	 * labeled alternative in {@link EOSExParser#expression}.
	 * @param ctx the parse tree
	 */
	void enterCompareGtLtExpr(EOSExParser.CompareGtLtExprContext ctx);
	/**
	 * Exit a parse tree produced by the {@code compareGtLtExpr}
	 * labeled alternative in {@link EOSExParser#expression}.
	 * @param ctx the parse tree
	 */
	void exitCompareGtLtExpr(EOSExParser.CompareGtLtExprContext ctx);
	/**
	 * Enter a parse tree produced by the {@code characteristic3DExtremeLineRefExpr}
	 * labeled alternative in {@link EOSExParser#expression}.
	 * @param ctx the parse tree
	 */
	void enterCharacteristic3DExtremeLineRefExpr(EOSExParser.Characteristic3DExtremeLineRefExprContext ctx);
	/**
	 * Exit a parse tree produced by the {@code characteristic3DExtremeLineRefExpr}
	 * labeled alternative in {@link EOSExParser#expression}.
	 * @param ctx the parse tree
	 */
	void exitCharacteristic3DExtremeLineRefExpr(EOSExParser.Characteristic3DExtremeLineRefExprContext ctx);
	/**
	 * Enter a parse tree produced by the {@code characteristic2DRefExpr}
	 * labeled alternative in {@link EOSExParser#expression}.
	 * @param ctx the parse tree
	 */
	void enterCharacteristic2DRefExpr(EOSExParser.Characteristic2DRefExprContext ctx);
	/**
	 * Exit a parse tree produced by the {@code characteristic2DRefExpr}
	 * labeled alternative in {@link EOSExParser#expression}.
	 * @param ctx the parse tree
	 */
	void exitCharacteristic2DRefExpr(EOSExParser.Characteristic2DRefExprContext ctx);
	/**
	 * Enter a parse tree produced by the {@code variableNameExpr}
	 * labeled alternative in {@link EOSExParser#expression}.
	 * @param ctx the parse tree
	 */
	void enterVariableNameExpr(EOSExParser.VariableNameExprContext ctx);
	/**
	 * Exit a parse tree produced by the {@code variableNameExpr}
	 * labeled alternative in {@link EOSExParser#expression}.
	 * @param ctx the parse tree
	 */
	void exitVariableNameExpr(EOSExParser.VariableNameExprContext ctx);
	/**
	 * Enter a parse tree produced by the {@code mulDivExpr}
	 * labeled alternative in {@link EOSExParser#expression}.
	 * @param ctx the parse tree
	 */
	void enterMulDivExpr(EOSExParser.MulDivExprContext ctx);
	/**
	 * Exit a parse tree produced by the {@code mulDivExpr}
	 * labeled alternative in {@link EOSExParser#expression}.
	 * @param ctx the parse tree
	 */
	void exitMulDivExpr(EOSExParser.MulDivExprContext ctx);
	/**
	 * Enter a parse tree produced by the {@code bitAndOrExpr}
	 * labeled alternative in {@link EOSExParser#expression}.
	 * @param ctx the parse tree
	 */
	void enterBitAndOrExpr(EOSExParser.BitAndOrExprContext ctx);
	/**
	 * Exit a parse tree produced by the {@code bitAndOrExpr}
	 * labeled alternative in {@link EOSExParser#expression}.
	 * @param ctx the parse tree
	 */
	void exitBitAndOrExpr(EOSExParser.BitAndOrExprContext ctx);
	/**
	 * Enter a parse tree produced by the {@code constantExpr}
	 * labeled alternative in {@link EOSExParser#expression}.
	 * @param ctx the parse tree
	 */
	void enterConstantExpr(EOSExParser.ConstantExprContext ctx);
	/**
	 * Exit a parse tree produced by the {@code constantExpr}
	 * labeled alternative in {@link EOSExParser#expression}.
	 * @param ctx the parse tree
	 */
	void exitConstantExpr(EOSExParser.ConstantExprContext ctx);
	/**
	 * Enter a parse tree produced by the {@code variableRefExpr}
	 * labeled alternative in {@link EOSExParser#expression}.
	 * @param ctx the parse tree
	 */
	void enterVariableRefExpr(EOSExParser.VariableRefExprContext ctx);
	/**
	 * Exit a parse tree produced by the {@code variableRefExpr}
	 * labeled alternative in {@link EOSExParser#expression}.
	 * @param ctx the parse tree
	 */
	void exitVariableRefExpr(EOSExParser.VariableRefExprContext ctx);
	/**
	 * Enter a parse tree produced by {@link EOSExParser#variableDefinition}.
	 * @param ctx the parse tree
	 */
	void enterVariableDefinition(EOSExParser.VariableDefinitionContext ctx);
	/**
	 * Exit a parse tree produced by {@link EOSExParser#variableDefinition}.
	 * @param ctx the parse tree
	 */
	void exitVariableDefinition(EOSExParser.VariableDefinitionContext ctx);
	/**
	 * Enter a parse tree produced by {@link EOSExParser#returnResult}.
	 * @param ctx the parse tree
	 */
	void enterReturnResult(EOSExParser.ReturnResultContext ctx);
	/**
	 * Exit a parse tree produced by {@link EOSExParser#returnResult}.
	 * @param ctx the parse tree
	 */
	void exitReturnResult(EOSExParser.ReturnResultContext ctx);
}
