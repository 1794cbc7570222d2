/*
 * EOSEx: the formula language of calculated variables and event expressions.
 *
 * A calculation script is either one expression, e.g.
 *     Sum($K_in.SGas.p_minsky.vc->Auto, 2) * 0.5
 * or variable definitions followed by a return statement, e.g.
 *     var dv = Delta($K_in.SGas.p_minsky.vc->Auto);
 *     return ReBound(dv, 0.0006 @ Raster = Hour);
 *
 * EOSExScriptVisitor reads the operator token types of the labeled alternatives by number
 * (MUL 30, ADD 32, GE 34, GT 35, LE 36, EQ 38, AND 40, BITAND 42), so the lexer rules keep
 * their order.
 */
grammar EOSEx;

@lexer::members {
	/** Type of the last token handed to the parser; a '-' after an operand subtracts. */
	private int lastTokenType = Token.INVALID_TYPE;

	@Override
	public Token nextToken() {
		Token token = super.nextToken();
		lastTokenType = token.getType();
		return token;
	}

	private boolean isSignAllowed() {
		switch (lastTokenType) {
		case NUMBER: case TEXT: case CONSTANT: case NAN: case RPAREN: case RBRACE:
		case SEARCH_POLICY: case UW: case LW:
			return false;
		default:
			return true;
		}
	}
}

calculationScript
	: expression EOF
	| variableDefinition* returnResult EOF
	;

function
	: UW LPAREN functionArguments? functionParameters? RPAREN
	;

ifThenElse
	: IF LPAREN expression RPAREN (LBRACE expression RBRACE | expression)
	  ELSE (LBRACE expression RBRACE | expression)
	;

functionArguments
	: expression (COMMA expression)*
	;

functionParameters
	: AT functionParameter (COMMA functionParameter)*
	;

functionParameter
	: functionParameterName (ASSIGN functionParameterValue)?
	;

functionParameterName
	: UW
	;

functionParameterValue
	: NUMBER | UW | LW | CONSTANT
	;

propertyRef
	: DOLLAR PROPERTY ARROW (SEARCH_POLICY | LW)
	;

variableRef
	: DOLLAR VARIABLE ARROW (SEARCH_POLICY | LW)
	;

characteristic2DRef
	: DOLLAR CHARACTERISTIC_2D ARROW (SEARCH_POLICY | LW)
	;

characteristic3DRef
	: DOLLAR CHARACTERISTIC_3D ZW_SELECTION? ARROW (SEARCH_POLICY | LW)
	;

characteristic3DExtremeLineRef
	: DOLLAR CHARACTERISTIC_3D EXTREME_LINE_XY_SELECTION ARROW (SEARCH_POLICY | LW)
	;

// Alternatives further up bind tighter.
expression
	: LPAREN expression RPAREN                                  # parensExpr
	| function                                                  # functionExpr
	| ifThenElse                                                # ifThenElseExpr
	| propertyRef                                               # propertyRefExpr
	| variableRef                                               # variableRefExpr
	| characteristic2DRef                                       # characteristic2DRefExpr
	| characteristic3DRef                                       # characteristic3DRefExpr
	| characteristic3DExtremeLineRef                            # characteristic3DExtremeLineRefExpr
	| NUMBER                                                    # numberExpr
	| CONSTANT                                                  # constantExpr
	| TEXT                                                      # textExpr
	| NAN                                                       # nanExpr
	| LW                                                        # variableNameExpr
	| NOT expression                                            # notExpr
	| <assoc=right> expression POW expression                   # powerExpr
	| expression operand=(MUL | DIV) expression                 # mulDivExpr
	| expression operand=(ADD | SUB) expression                 # addSubExpr
	| expression operand=(GE | GT | LE | LT) expression         # compareGtLtExpr
	| expression operand=(EQ | NEQ) expression                  # compareEqNeqExpr
	| expression operand=(BITAND | BITOR) expression            # bitAndOrExpr
	| expression operand=(AND | OR) expression                  # logicalAndOrExpr
	;

variableDefinition
	: VAR LW ASSIGN expression SEMICOLON
	;

returnResult
	: RETURN expression SEMICOLON?
	;

// keywords, ahead of the words
VAR       : 'var' ;
RETURN    : 'return' ;
IF        : 'if' ;
ELSE      : 'else' ;
NAN       : 'NaN' ;
CONSTANT  : 'TRUE' | 'FALSE' | 'PI' | 'RASTER' ;
SEARCH_POLICY
	: 'Auto' | 'Parent' | 'Children' | 'ThisOrParent' | 'ThisOrChildren' | 'This'
	| 'DirectChildren' | 'TopChildren' | 'All'
	;

DOLLAR    : '$' ;
ARROW     : '->' ;
AT        : '@' ;
ASSIGN    : '=' ;
COMMA     : ',' ;
SEMICOLON : ';' ;
LPAREN    : '(' ;
RPAREN    : ')' ;
LBRACE    : '{' ;
RBRACE    : '}' ;
NOT       : '!' ;
POW       : '^' ;

// output axis of a 3D characteristic: [z] or [w]
ZW_SELECTION : '[' [zZwW] ']' ;
// extreme line of a 3D characteristic, e.g. [XoverMinZ]: x or y at the minimum or maximum over z or w
EXTREME_LINE_XY_SELECTION : '[' [xXyY] 'over' [mM] ('in' | 'ax') [zZwW] ']' ;

// A '-' before a digit is the number's sign unless an operand stands before it, so "a-1" subtracts.
NUMBER : ({isSignAllowed()}? '-')? DIGITS ('.' DIGITS)? ([eE] [+-]? DIGITS)? ;
TEXT   : '"' ~["\r\n]* '"' ;

// Reference names, written after '$' (see LogicalAnalyzer.SPECIAL_CHARS):
// variable               token(_location).medium.unit(_specialization).source
VARIABLE          : NAME_CHAR+ '.' NAME_CHAR+ '.' UNIT '.' NAME_CHAR+ ;
// property               group.property
PROPERTY          : NAME_CHAR+ '.' NAME_CHAR+ ;
// 2D characteristic      token(_location).medium.inputUnit~outputUnit(_specialization)
CHARACTERISTIC_2D : NAME_CHAR+ '.' NAME_CHAR+ '.' UNIT '~' UNIT ;
// 3D characteristic      token(_location).medium.<xUnit,yUnit>~<zUnit(,wUnit)>(_specialization)
CHARACTERISTIC_3D : NAME_CHAR+ '.' NAME_CHAR* '.<' UNIT ',' UNIT '>~<' UNIT (',' UNIT)? '>' NAME_CHAR* ;

// function and parameter names
UW : [A-Z] NAME_CHAR* ;
// script variable names and structure object keys
LW : [a-z] NAME_CHAR* ;

MUL    : '*' ;
DIV    : '/' ;
ADD    : '+' ;
SUB    : '-' ;
GE     : '>=' ;
GT     : '>' ;
LE     : '<=' ;
LT     : '<' ;
EQ     : '==' ;
NEQ    : '!=' ;
AND    : '&&' ;
OR     : '||' ;
BITAND : '&' ;
BITOR  : '|' ;

LINE_COMMENT : '//' ~[\r\n]* -> skip ;
WS           : [ \t\r\n]+ -> skip ;

fragment DIGITS    : [0-9]+ ;
fragment NAME_CHAR : ~[ \t\r\n.,;$@=<>~!^*/+\-&|()[\]{}"] ;
// unit names may hold a '/', e.g. T/p
fragment UNIT      : (NAME_CHAR | '/')+ ;
