package de.selnenia.ewms.core.lang.def;

import org.antlr.v4.runtime.tree.ParseTreeVisitor;

/**
 * This interface defines a complete generic visitor for a parse tree produced
 * by {@link EOSExParser}.
 *
 * @param <T> The return type of the visit operation. Use {@link Void} for
 * operations with no return type.
 */
public interface EOSExVisitor<T> extends ParseTreeVisitor<T> {

    /**
     * Visit a parse tree produced by {@link EOSExParser#calculationScript}.
     *
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitCalculationScript(EOSExParser.CalculationScriptContext ctx);

    /**
     * Visit a parse tree produced by {@link EOSExParser#function}.
     *
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitFunction(EOSExParser.FunctionContext ctx);

    /**
     * Visit a parse tree produced by {@link EOSExParser#ifThenElse}.
     *
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitIfThenElse(EOSExParser.IfThenElseContext ctx);

    /**
     * Visit a parse tree produced by {@link EOSExParser#functionArguments}.
     *
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitFunctionArguments(EOSExParser.FunctionArgumentsContext ctx);

    /**
     * Visit a parse tree produced by {@link EOSExParser#functionParameters}.
     *
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitFunctionParameters(EOSExParser.FunctionParametersContext ctx);

    /**
     * Visit a parse tree produced by {@link EOSExParser#functionParameter}.
     *
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitFunctionParameter(EOSExParser.FunctionParameterContext ctx);

    /**
     * Visit a parse tree produced by {@link EOSExParser#functionParameterName}.
     *
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitFunctionParameterName(EOSExParser.FunctionParameterNameContext ctx);

    /**
     * Visit a parse tree produced by {@link EOSExParser#functionParameterValue}.
     *
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitFunctionParameterValue(EOSExParser.FunctionParameterValueContext ctx);

    /**
     * Visit a parse tree produced by {@link EOSExParser#propertyRef}.
     *
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitPropertyRef(EOSExParser.PropertyRefContext ctx);

    /**
     * Visit a parse tree produced by {@link EOSExParser#variableRef}.
     *
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitVariableRef(EOSExParser.VariableRefContext ctx);

    /**
     * Visit a parse tree produced by {@link EOSExParser#characteristic2DRef}.
     *
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitCharacteristic2DRef(EOSExParser.Characteristic2DRefContext ctx);

    /**
     * Visit a parse tree produced by {@link EOSExParser#characteristic3DRef}.
     *
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitCharacteristic3DRef(EOSExParser.Characteristic3DRefContext ctx);

    /**
     * Visit a parse tree produced by {@link EOSExParser#characteristic3DExtremeLineRef}.
     *
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitCharacteristic3DExtremeLineRef(EOSExParser.Characteristic3DExtremeLineRefContext ctx);

    /**
     * Visit a parse tree produced by the {@code compareEqNeqExpr}
     * labeled alternative in {@link EOSExParser#expression}.
     *
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitCompareEqNeqExpr(EOSExParser.CompareEqNeqExprContext ctx);

    /**
     * Visit a parse tree produced by the {@code powerExpr}
     * labeled alternative in {@link EOSExParser#expression}.
     *
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitPowerExpr(EOSExParser.PowerExprContext ctx);

    /**
     * Visit a parse tree produced by the {@code addSubExpr}
     * labeled alternative in {@link EOSExParser#expression}.
     *
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitAddSubExpr(EOSExParser.AddSubExprContext ctx);

    /**
     * Visit a parse tree produced by the {@code textExpr}
     * labeled alternative in {@link EOSExParser#expression}.
     *
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitTextExpr(EOSExParser.TextExprContext ctx);

    /**
     * Visit a parse tree produced by the {@code numberExpr}
     * labeled alternative in {@link EOSExParser#expression}.
     *
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitNumberExpr(EOSExParser.NumberExprContext ctx);

    /**
     * Visit a parse tree produced by the {@code ifThenElseExpr}
     * labeled alternative in {@link EOSExParser#expression}.
     *
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitIfThenElseExpr(EOSExParser.IfThenElseExprContext ctx);

    /**
     * Visit a parse tree produced by the {@code parensExpr}
     * labeled alternative in {@link EOSExParser#expression}.
     *
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitParensExpr(EOSExParser.ParensExprContext ctx);

    /**
     * Visit a parse tree produced by the {@code logicalAndOrExpr}
     * labeled alternative in {@link EOSExParser#expression}.
     *
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitLogicalAndOrExpr(EOSExParser.LogicalAndOrExprContext ctx);

    /**
     * Visit a parse tree produced by the {@code functionExpr}
     * labeled alternative in {@link EOSExParser#expression}.
     *
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitFunctionExpr(EOSExParser.FunctionExprContext ctx);

    /**
     * Visit a parse tree produced by the {@code characteristic3DRefExpr}
     * labeled alternative in {@link EOSExParser#expression}.
     *
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitCharacteristic3DRefExpr(EOSExParser.Characteristic3DRefExprContext ctx);

    /**
     * Visit a parse tree produced by the {@code nanExpr}
     * labeled alternative in {@link EOSExParser#expression}.
     *
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitNanExpr(EOSExParser.NanExprContext ctx);

    /**
     * Visit a parse tree produced by the {@code propertyRefExpr}
     * labeled alternative in {@link EOSExParser#expression}.
     *
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitPropertyRefExpr(EOSExParser.PropertyRefExprContext ctx);

    /**
     * Visit a parse tree produced by the {@code notExpr}
     * labeled alternative in {@link EOSExParser#expression}.
     *
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitNotExpr(EOSExParser.NotExprContext ctx);

    /**
     * Visit a parse tree produced by the {@code compareGtLtExpr}
     * labeled alternative in {@link EOSExParser#expression}.
     *
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitCompareGtLtExpr(EOSExParser.CompareGtLtExprContext ctx);

    /**
     * Visit a parse tree produced by the {@code characteristic3DExtremeLineRefExpr}
     * labeled alternative in {@link EOSExParser#expression}.
     *
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitCharacteristic3DExtremeLineRefExpr(EOSExParser.Characteristic3DExtremeLineRefExprContext ctx);

    /**
     * Visit a parse tree produced by the {@code characteristic2DRefExpr}
     * labeled alternative in {@link EOSExParser#expression}.
     *
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitCharacteristic2DRefExpr(EOSExParser.Characteristic2DRefExprContext ctx);

    /**
     * Visit a parse tree produced by the {@code variableNameExpr}
     * labeled alternative in {@link EOSExParser#expression}.
     *
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitVariableNameExpr(EOSExParser.VariableNameExprContext ctx);

    /**
     * Visit a parse tree produced by the {@code mulDivExpr}
     * labeled alternative in {@link EOSExParser#expression}.
     *
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitMulDivExpr(EOSExParser.MulDivExprContext ctx);

    /**
     * Visit a parse tree produced by the {@code bitAndOrExpr}
     * labeled alternative in {@link EOSExParser#expression}.
     *
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitBitAndOrExpr(EOSExParser.BitAndOrExprContext ctx);

    /**
     * Visit a parse tree produced by the {@code constantExpr}
     * labeled alternative in {@link EOSExParser#expression}.
     *
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitConstantExpr(EOSExParser.ConstantExprContext ctx);

    /**
     * Visit a parse tree produced by the {@code variableRefExpr}
     * labeled alternative in {@link EOSExParser#expression}.
     *
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitVariableRefExpr(EOSExParser.VariableRefExprContext ctx);

    /**
     * Visit a parse tree produced by {@link EOSExParser#variableDefinition}.
     *
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitVariableDefinition(EOSExParser.VariableDefinitionContext ctx);

    /**
     * Visit a parse tree produced by {@link EOSExParser#returnResult}.
     *
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitReturnResult(EOSExParser.ReturnResultContext ctx);
}
