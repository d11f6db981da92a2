lexer grammar MigrationScriptLexer;

// the lexer of MigrationScript.g; the token numbers are MigrationScriptParser's (imports/MigrationScript.tokens)
options { tokenVocab = MigrationScript; }

@header { package melnorio.server.language; }

@members {
	private List<String> errors = new ArrayList<String>();

	public void displayRecognitionError(String[] tokenNames, RecognitionException e) {
		String hdr = getErrorHeader(e);
		String msg = getErrorMessage(e, tokenNames);
		errors.add(hdr + " " + msg);
	}
	public List<String> getErrors() {
		return errors;
	}
}

T__15 : '(' ;
T__16 : ')' ;
T__17 : ',' ;
T__18 : '->' ;
T__19 : '.' ;
T__20 : '?' ;
T__21 : 'ACTION' ;
T__22 : 'CLASS' ;
T__23 : 'CONCAT(' ;
T__24 : 'FORM' ;
T__25 : 'NAVIGATOR' ;
T__26 : 'OBJECT' ;
T__27 : 'PROPERTY' ;
T__28 : 'STORED' ;
T__29 : 'TABLE' ;
T__30 : '[' ;
T__31 : ']' ;
T__32 : '{' ;
T__33 : '}' ;

fragment NEWLINE : '\r'? '\n' | '\r' ;
fragment SPACE : ' ' | '\t' | '\f' ;
fragment DIGIT : '0'..'9' ;
fragment DIGITS : DIGIT+ ;
fragment FIRST_ID_LETTER : 'a'..'z' | 'A'..'Z' | '_' ;
fragment NEXT_ID_LETTER : FIRST_ID_LETTER | DIGIT ;

PRIMITIVE_TYPE
	: 'INTEGER' | 'LONG' | 'DOUBLE' | 'BOOLEAN' | 'DATE' | 'DATETIME' | 'TIME' | 'YEAR'
	| 'TEXT' | 'RICHTEXT' | 'COLOR' | 'FILE' | 'IMAGE' | 'PDFFILE' | 'WORDFILE' | 'EXCELFILE'
	| ('STRING' | 'ISTRING' | 'BPSTRING' | 'BPISTRING') ('[' DIGITS ']')?
	| 'NUMERIC' ('[' DIGITS ',' DIGITS ']')?
	;

VERSION : 'V' DIGITS ('.' DIGITS)* ;

ID : FIRST_ID_LETTER NEXT_ID_LETTER* ;

// skipped, not hidden: the parser takes signatures as the text of their tokens
WS : (NEWLINE | SPACE)+ { skip(); } ;
COMMENTS : '//' ~('\n' | '\r')* { skip(); } ;
