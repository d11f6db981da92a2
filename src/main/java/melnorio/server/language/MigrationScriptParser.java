/*
 * Parses a migration script of versioned rename blocks with the ANTLR 3 runtime and reports each
 * rename to a MigrationManager as soon as it is recognized. script() is the entry point. For each
 * version header it records the version in its scope stack and with the manager, then sends each
 * statement to a rename rule. That rule reads names through helper rules (compoundID,
 * formPropertyID, staticObjectID, signature) and calls the matching add...Change method with the
 * current version. The manager in the public self field must be set before script() runs, and
 * rename rules read the version from script_stack.peek(), which holds a scope only while script()
 * is running. Syntax errors are caught inside each rule, recovered from and collected as strings
 * in getErrors() rather than thrown, so callers inspect that list after parsing.
 */
package melnorio.server.language;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import melnorio.server.physics.exec.db.controller.manager.MigrationManager;

import org.antlr.runtime.BitSet;
import org.antlr.runtime.NoViableAltException;
import org.antlr.runtime.Parser;
import org.antlr.runtime.ParserRuleReturnScope;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.RecognizerSharedState;
import org.antlr.runtime.Token;
import org.antlr.runtime.TokenStream;

public class MigrationScriptParser extends Parser {
	/**
	 * Token type numbers index this array, so tokenNames[27] is 'PROPERTY' and tokenNames[13] is
	 * VERSION. The runtime spells tokens in error messages from it, and the bare numbers matched
	 * in the rules below can be read through it.
	 */
	public static final String[] tokenNames = new String[] {
		"<invalid>", "<EOR>", "<DOWN>", "<UP>", "COMMENTS", "DIGIT", "DIGITS", "FIRST_ID_LETTER", "ID", "NEWLINE", "NEXT_ID_LETTER", "PRIMITIVE_TYPE", "SPACE", "VERSION", "WS", "'('", "')'", "','", "'->'", "'.'", "'?'", "'ACTION'", "'CLASS'", "'CONCAT('", "'FORM'", "'NAVIGATOR'", "'OBJECT'", "'PROPERTY'", "'STORED'", "'TABLE'", "'['", "']'", "'{'", "'}'"
	};
	/**
	 * EOF is -1, outside the array, so it has no entry in tokenNames.
	 */
	public static final int EOF=-1;
	/**
	 * T__15 through T__33 are the quoted keywords and punctuation; each one's spelling is
	 * tokenNames at the same index, e.g. T__18 is '->', T__30 is '[' and T__32 is '{'.
	 */
	public static final int T__15=15;
	public static final int T__16=16;
	public static final int T__17=17;
	public static final int T__18=18;
	public static final int T__19=19;
	public static final int T__20=20;
	public static final int T__21=21;
	public static final int T__22=22;
	public static final int T__23=23;
	public static final int T__24=24;
	public static final int T__25=25;
	public static final int T__26=26;
	public static final int T__27=27;
	public static final int T__28=28;
	public static final int T__29=29;
	public static final int T__30=30;
	public static final int T__31=31;
	public static final int T__32=32;
	public static final int T__33=33;
	/**
	 * Named lexer token types; of these, the rules in this parser match only ID, PRIMITIVE_TYPE
	 * and VERSION.
	 */
	public static final int COMMENTS=4;
	public static final int DIGIT=5;
	public static final int DIGITS=6;
	public static final int FIRST_ID_LETTER=7;
	public static final int ID=8;
	public static final int NEWLINE=9;
	public static final int NEXT_ID_LETTER=10;
	public static final int PRIMITIVE_TYPE=11;
	public static final int SPACE=12;
	public static final int VERSION=13;
	public static final int WS=14;

	// delegates
	public Parser[] getDelegates() {
		// No delegate grammars are combined into this parser, so the array is empty.
		return new Parser[] {};
	}

	public MigrationScriptParser(TokenStream input) {
		// A fresh RecognizerSharedState gives this parser its own follow stack, error-recovery
		// flag and syntax error count.
		this(input, new RecognizerSharedState());
	}
	public MigrationScriptParser(TokenStream input, RecognizerSharedState state) {
		// With a supplied state object, this parser reads and updates that object's follow stack
		// and error flags instead of owning new ones.
		super(input, state);
	}

	@Override
	public String[] getTokenNames() { return MigrationScriptParser.tokenNames; }
	@Override
	public String getGrammarFileName() { return "melnorio/server/language/MigrationScript.g"; }

	/**
	 * Receives every recognized change: script() and each rename rule call it directly. It must be
	 * assigned before script() is invoked, or the first version header throws
	 * NullPointerException, which escapes because the rules catch only RecognitionException.
	 */
	public MigrationManager self;

	/**
	 * One message per reported error, in report order; nothing clears it, so a parser instance
	 * reused for a second script keeps the first script's messages.
	 */
	private List<String> errors = new ArrayList<String>();

	/**
	 * Replaces the runtime's default printing to standard error. Each rule's catch calls
	 * reportError, which lands here, but the runtime skips the report while it is already
	 * recovering from an earlier error, so one bad region normally yields a single message.
	 */
	public void displayRecognitionError(String[] tokenNames, RecognitionException e) {
		String hdr = getErrorHeader(e);
		String msg = getErrorMessage(e, tokenNames);
		errors.add(hdr + " " + msg);
	}
	public List<String> getErrors() {
		// Returns the live list, not a copy, so later errors show up in it and the caller may
		// clear it between runs.
		return errors;
	}
	/**
	 * Per-call scope of script(); version holds the text of the block being parsed, which every
	 * rename rule reads through script_stack.peek().
	 */
	protected static class script_scope {
		String version;
	}
	/**
	 * Pushed on entry to script() and popped in its finally block, so it is empty between runs; a
	 * rename rule called on its own outside script() makes peek() throw EmptyStackException.
	 */
	protected Stack<script_scope> script_stack = new Stack<script_scope>();

	// script : ( changeVersion '{' ( statement )* '}' )* EOF
	public final void script() throws RecognitionException {
		script_stack.push(new script_scope());

		String v =null;
		try {
			{
			loop2:
			while (true) {
				// alt2 stays 2 (leave the loop) unless the next token is VERSION, so a script with
				// no headers goes straight to the EOF match and produces no changes.
				int alt2=2;
				int LA2_0 = input.LA(1);
				if ( (LA2_0==VERSION) ) {
					alt2=1;
				}

				switch (alt2) {
				case 1 :
					{
					// pushFollow records which tokens may follow this call so error recovery can
					// resynchronize; each one is paired with the _fsp decrement after the call
					// returns, and the pairs must stay balanced or recovery uses the wrong set.
					pushFollow(FOLLOW_changeVersion_in_script53);
					v=changeVersion();
					state._fsp--;

					// The version is stored in the scope before '{' is matched, so every statement
					// in the block sees this block's version. The manager is told about the
					// version even when the block turns out to hold no statements.
					script_stack.peek().version = v; self.addMigrationVersion(v);
					match(input,32,FOLLOW_32_in_script63); 
					loop1:
					while (true) {
						int alt1=2;
						int LA1_0 = input.LA(1);
						// Statements continue while the next token is 21-22 (ACTION, CLASS) or
						// 24-29 (FORM, NAVIGATOR, OBJECT, PROPERTY, STORED, TABLE); 23, 'CONCAT(',
						// is left out since it cannot start a statement. Any other token, normally
						// '}', ends the block.
						if ( ((LA1_0 >= 21 && LA1_0 <= 22)||(LA1_0 >= 24 && LA1_0 <= 29)) ) {
							alt1=1;
						}

						switch (alt1) {
						case 1 :
							{
							pushFollow(FOLLOW_statement_in_script72);
							statement();
							state._fsp--;

							}
							break;

						default :
							break loop1;
						}
					}

					// Closes the block; a token that is neither a statement keyword nor '}' fails
					// here.
					match(input,33,FOLLOW_33_in_script81); 
					}
					break;

				default :
					break loop2;
				}
			}

			// Requires all input to be consumed, so tokens after the last block are reported as an
			// error rather than ignored.
			match(input,EOF,FOLLOW_EOF_in_script96); 
			}

		}
		catch (RecognitionException re) {
			// Mismatches that match cannot repair on its own land here: a missing '{' or '}', or
			// trailing input. Parsing of the script then stops, so later blocks are not read.
			// Errors inside statements are caught in the called rules instead and do not reach
			// this point.
			reportError(re);
			recover(input,re);
		}
		finally {
			// Popping in finally keeps script_stack balanced even when a runtime exception, such
			// as one thrown by the manager, escapes.
			script_stack.pop();
		}
		return ;
	}

	// statement : propertyRename | actionRename | classRename | tableRename | objectRename | propertyDrawRename | navigatorElementRename
	public final void statement() throws RecognitionException {
		try {
			// Chooses the statement rule from one token of lookahead: PROPERTY or STORED to
			// propertyRename, ACTION to actionRename, CLASS to classRename, TABLE to tableRename,
			// OBJECT to objectRename, FORM to propertyDrawRename, NAVIGATOR to
			// navigatorElementRename.
			int alt3=7;
			switch ( input.LA(1) ) {
			// Both 'PROPERTY' (27) and 'STORED' (28) lead to propertyRename, because STORED is an
			// optional prefix of that rule.
			case 27:
			case 28:
				{
				alt3=1;
				}
				break;
			case 21:
				{
				alt3=2;
				}
				break;
			case 22:
				{
				alt3=3;
				}
				break;
			case 29:
				{
				alt3=4;
				}
				break;
			case 26:
				{
				alt3=5;
				}
				break;
			case 24:
				{
				alt3=6;
				}
				break;
			case 25:
				{
				alt3=7;
				}
				break;
			default:
				// Any other token raises NoViableAltException, which the catch below reports
				// before recovering.
				NoViableAltException nvae =
					new NoViableAltException("", 3, 0, input);
				throw nvae;
			}
			switch (alt3) {
				case 1 :
					{
					pushFollow(FOLLOW_propertyRename_in_statement111);
					propertyRename();
					state._fsp--;

					}
					break;
				case 2 :
					{
					pushFollow(FOLLOW_actionRename_in_statement116);
					actionRename();
					state._fsp--;

					}
					break;
				case 3 :
					{
					pushFollow(FOLLOW_classRename_in_statement122);
					classRename();
					state._fsp--;

					}
					break;
				case 4 :
					{
					pushFollow(FOLLOW_tableRename_in_statement127);
					tableRename();
					state._fsp--;

					}
					break;
				case 5 :
					{
					pushFollow(FOLLOW_objectRename_in_statement132);
					objectRename();
					state._fsp--;

					}
					break;
				case 6 :
					{
					pushFollow(FOLLOW_propertyDrawRename_in_statement137);
					propertyDrawRename();
					state._fsp--;

					}
					break;
				case 7 :
					{
					pushFollow(FOLLOW_navigatorElementRename_in_statement142);
					navigatorElementRename();
					state._fsp--;

					}
					break;

			}
		}
		catch (RecognitionException re) {
			reportError(re);
			recover(input,re);
		}
	}

	// propertyRename : ( 'STORED' )? 'PROPERTY' compoundID signature '->' compoundID ( signature )?
	public final void propertyRename() throws RecognitionException {
		String p =null;
		ParserRuleReturnScope s =null;
		String np =null;
		ParserRuleReturnScope ns =null;


		// stored becomes true only when the STORED keyword is present; newClasses stays null when
		// the new name has no signature.
		boolean stored = false; String newClasses = null;
		try {
			{
			int alt4=2;
			int LA4_0 = input.LA(1);
			// STORED (28) is optional; when it is absent, matching starts directly at PROPERTY.
			if ( (LA4_0==28) ) {
				alt4=1;
			}
			switch (alt4) {
				case 1 :
					{
					match(input,28,FOLLOW_28_in_propertyRename165); 
					stored = true;
					}
					break;

			}

			match(input,27,FOLLOW_27_in_propertyRename171); 
			pushFollow(FOLLOW_compoundID_in_propertyRename177);
			p=compoundID();
			state._fsp--;

			pushFollow(FOLLOW_signature_in_propertyRename181);
			// The old signature is required: '[' must follow the old name, though an empty "[]" is
			// accepted.
			s=signature();
			state._fsp--;

			match(input,18,FOLLOW_18_in_propertyRename183); 
			pushFollow(FOLLOW_compoundID_in_propertyRename187);
			np=compoundID();
			state._fsp--;

			int alt5=2;
			int LA5_0 = input.LA(1);
			// The new signature is taken only when '[' (30) follows the new name; otherwise ns
			// stays null. For example, "PROPERTY m.p[A.B] -> m.q" hands the manager "[A.B]" as the
			// old signature and null as the new one.
			if ( (LA5_0==30) ) {
				alt5=1;
			}
			switch (alt5) {
				case 1 :
					{
					pushFollow(FOLLOW_signature_in_propertyRename192);
					ns=signature();
					state._fsp--;

					}
					break;

			}

			// Signatures reach the manager as raw bracketed text, not as parsed class lists.
			newClasses = ns != null ? ((signature_return)ns).result : null;
						// Arguments are the block version, old name, old signature text, new name,
						// new signature text or null, and the stored flag. Sub-rules catch and
						// recover from their own errors and this action still runs, so a name or
						// signature that failed to parse arrives as null.
						self.addPropertyCNChange(script_stack.peek().version, p, s != null ? ((signature_return)s).result : null, np, newClasses, stored);
			}

		}
		catch (RecognitionException re) {
			reportError(re);
			recover(input,re);
		}
		return ;
	}

	// actionRename : 'ACTION' compoundID signature '->' compoundID ( signature )?
	public final void actionRename() throws RecognitionException {
		String p =null;
		ParserRuleReturnScope s =null;
		String np =null;
		ParserRuleReturnScope ns =null;


		// Same shape as propertyRename, but without the STORED prefix and without a stored flag.
		String newClasses = null;
		try {
			{
			match(input,21,FOLLOW_21_in_actionRename218); 
			pushFollow(FOLLOW_compoundID_in_actionRename222);
			p=compoundID();
			state._fsp--;

			pushFollow(FOLLOW_signature_in_actionRename226);
			s=signature();
			state._fsp--;

			match(input,18,FOLLOW_18_in_actionRename228); 
			pushFollow(FOLLOW_compoundID_in_actionRename232);
			np=compoundID();
			state._fsp--;

			int alt6=2;
			int LA6_0 = input.LA(1);
			if ( (LA6_0==30) ) {
				alt6=1;
			}
			switch (alt6) {
				case 1 :
					{
					pushFollow(FOLLOW_signature_in_actionRename237);
					ns=signature();
					state._fsp--;

					}
					break;

			}

			newClasses = ns != null ? ((signature_return)ns).result : null;
						// Passes the block version, old name, old signature text, new name, and
						// new signature text or null; as in propertyRename, values from a failed
						// sub-rule arrive as null.
						self.addActionCNChange(script_stack.peek().version, p, s != null ? ((signature_return)s).result : null, np, newClasses);
			}

		}
		catch (RecognitionException re) {
			reportError(re);
			recover(input,re);
		}
		return ;
	}

	// classRename : 'CLASS' sidRename
	public final void classRename() throws RecognitionException {
		ParserRuleReturnScope r =null;

		try {
			{
			match(input,22,FOLLOW_22_in_classRename253); 
			pushFollow(FOLLOW_sidRename_in_classRename257);
			// r is never null because sidRename always returns its result object, but that
			// object's from and to fields are null when sidRename failed.
			r=sidRename();
			state._fsp--;

			// Sends the two dotted names from sidRename as the old and new class identifiers for
			// the current block version.
			self.addClassSIDChange(script_stack.peek().version, r != null ? ((sidRename_return)r).from : null, r != null ? ((sidRename_return)r).to : null);
			}

		}
		catch (RecognitionException re) {
			reportError(re);
			recover(input,re);
		}
		return ;
	}

	// tableRename : 'TABLE' sidRename
	public final void tableRename() throws RecognitionException {
		ParserRuleReturnScope r =null;

		try {
			{
			match(input,29,FOLLOW_29_in_tableRename271); 
			pushFollow(FOLLOW_sidRename_in_tableRename275);
			r=sidRename();
			state._fsp--;

			// Same flow as classRename, reported to the manager as a table change.
			self.addTableCNChange(script_stack.peek().version, r != null ? ((sidRename_return)r).from : null, r != null ? ((sidRename_return)r).to : null);
			}

		}
		catch (RecognitionException re) {
			reportError(re);
			recover(input,re);
		}
		return ;
	}

	// navigatorElementRename : 'NAVIGATOR' sidRename
	public final void navigatorElementRename() throws RecognitionException {
		ParserRuleReturnScope r =null;

		try {
			{
			match(input,25,FOLLOW_25_in_navigatorElementRename288); 
			pushFollow(FOLLOW_sidRename_in_navigatorElementRename292);
			r=sidRename();
			state._fsp--;

			// Same flow as classRename, reported to the manager as a navigator element change.
			self.addNavigatorElementCNChange(script_stack.peek().version, r != null ? ((sidRename_return)r).from : null, r != null ? ((sidRename_return)r).to : null);
			}

		}
		catch (RecognitionException re) {
			reportError(re);
			recover(input,re);
		}
		return ;
	}

	// objectRename : 'OBJECT' objectSidRename
	public final void objectRename() throws RecognitionException {
		ParserRuleReturnScope r =null;

		try {
			{
			match(input,26,FOLLOW_26_in_objectRename306); 
			pushFollow(FOLLOW_objectSidRename_in_objectRename310);
			r=objectSidRename();
			state._fsp--;

			// from and to are three-part names taken as token text by objectSidRename.
			self.addObjectSIDChange(script_stack.peek().version, r != null ? ((objectSidRename_return)r).from : null, r != null ? ((objectSidRename_return)r).to : null);
			}

		}
		catch (RecognitionException re) {
			reportError(re);
			recover(input,re);
		}
		return ;
	}


	/**
	 * Result of sidRename: the old and new two-part names, both left null on failure.
	 */
	public static class sidRename_return extends ParserRuleReturnScope {
		public String from;
		public String to;
	};


	// sidRename : compoundID '->' compoundID
	public final MigrationScriptParser.sidRename_return sidRename() throws RecognitionException {
		MigrationScriptParser.sidRename_return retval = new MigrationScriptParser.sidRename_return();
		// start is captured before any token is consumed so the result records where the rule
		// began; stop is set from LT(-1), the last consumed token, only after a successful parse.
		retval.start = input.LT(1);

		String s =null;
		String ns =null;

		try {
			{
			pushFollow(FOLLOW_compoundID_in_sidRename331);
			s=compoundID();
			state._fsp--;

			match(input,18,FOLLOW_18_in_sidRename333); 
			pushFollow(FOLLOW_compoundID_in_sidRename337);
			ns=compoundID();
			state._fsp--;

			// Both fields are set together only after the second name parses; if '->' fails, the
			// catch leaves both null.
			retval.from = s; retval.to = ns;
			}

			retval.stop = input.LT(-1);

		}
		catch (RecognitionException re) {
			reportError(re);
			recover(input,re);
		}
		return retval;
	}


	/**
	 * Result of objectSidRename: the old and new three-part names as source token text.
	 */
	public static class objectSidRename_return extends ParserRuleReturnScope {
		public String from;
		public String to;
	};


	// objectSidRename : staticObjectID '->' staticObjectID
	public final MigrationScriptParser.objectSidRename_return objectSidRename() throws RecognitionException {
		MigrationScriptParser.objectSidRename_return retval = new MigrationScriptParser.objectSidRename_return();
		retval.start = input.LT(1);

		ParserRuleReturnScope s =null;
		ParserRuleReturnScope ns =null;

		try {
			{
			pushFollow(FOLLOW_staticObjectID_in_objectSidRename357);
			s=staticObjectID();
			state._fsp--;

			match(input,18,FOLLOW_18_in_objectSidRename359); 
			pushFollow(FOLLOW_staticObjectID_in_objectSidRename363);
			ns=staticObjectID();
			state._fsp--;

			// Each name is the text of the tokens its staticObjectID call spanned from start to
			// stop, e.g. the three IDs and two dots of "a.b.c".
			retval.from = s != null ? input.toString(s.start,s.stop) : null; retval.to = ns != null ? input.toString(ns.start,ns.stop) : null;
			}

			retval.stop = input.LT(-1);

		}
		catch (RecognitionException re) {
			reportError(re);
			recover(input,re);
		}
		return retval;
	}

	// propertyDrawRename : 'FORM' 'PROPERTY' formPropertyID '->' formPropertyID
	public final void propertyDrawRename() throws RecognitionException {
		String s =null;
		String ns =null;

		try {
			{
			// A form property rename needs two keywords in a row: FORM (24), then PROPERTY (27).
			match(input,24,FOLLOW_24_in_propertyDrawRename376); 
			match(input,27,FOLLOW_27_in_propertyDrawRename378); 
			pushFollow(FOLLOW_formPropertyID_in_propertyDrawRename382);
			s=formPropertyID();
			state._fsp--;

			match(input,18,FOLLOW_18_in_propertyDrawRename384); 
			pushFollow(FOLLOW_formPropertyID_in_propertyDrawRename388);
			ns=formPropertyID();
			state._fsp--;

			// s and ns include any parameter list, e.g. "m.f.p(x,y)", so the manager receives the
			// full form property identifier.
			self.addPropertyDrawSIDChange(script_stack.peek().version, s, ns);
			}

		}
		catch (RecognitionException re) {
			reportError(re);
			recover(input,re);
		}
		return ;
	}

	// changeVersion : VERSION, returned without its first character
	public final String changeVersion() throws RecognitionException {
		String version = null;

		Token v=null;

		try {
			{
			// match returns the consumed VERSION token, whose text is used below.
			v=(Token)match(input,VERSION,FOLLOW_VERSION_in_changeVersion408); 
			// Drops the first character of the token text, e.g. a token text of "V1.2" becomes
			// "1.2".
			version = (v != null ? v.getText() : null).substring(1);
			}

		}
		catch (RecognitionException re) {
			reportError(re);
			recover(input,re);
		}
		// Stays null when the VERSION match throws, and script() then records that null as the
		// block version.
		return version;
	}


	/**
	 * Result of signature: the bracketed source text, or null if the rule failed.
	 */
	public static class signature_return extends ParserRuleReturnScope {
		public String result;
	};


	// signature : '[' ( signatureItem ( ',' signatureItem )* )? ']', result is the matched text
	public final MigrationScriptParser.signature_return signature() throws RecognitionException {
		MigrationScriptParser.signature_return retval = new MigrationScriptParser.signature_return();
		// start marks the '[' so the whole bracketed span can be recovered as text at the end.
		retval.start = input.LT(1);

		try {
			{
			match(input,30,FOLLOW_30_in_signature431); 
			int alt8=2;
			int LA8_0 = input.LA(1);
			// Items are parsed only when the token after '[' can start one: ID, PRIMITIVE_TYPE,
			// '(', '?', 'CONCAT(' or '{'. Otherwise ']' must follow at once, which is how "[]" is
			// accepted.
			if ( (LA8_0==ID||LA8_0==PRIMITIVE_TYPE||LA8_0==15||LA8_0==20||LA8_0==23||LA8_0==32) ) {
				alt8=1;
			}
			switch (alt8) {
				case 1 :
					{
					pushFollow(FOLLOW_signatureItem_in_signature434);
					// Items are parsed only to check their syntax; nothing they return is kept
					// apart from the overall text captured below.
					signatureItem();
					state._fsp--;

					loop7:
					while (true) {
						int alt7=2;
						int LA7_0 = input.LA(1);
						if ( (LA7_0==17) ) {
							alt7=1;
						}

						switch (alt7) {
						case 1 :
							{
							match(input,17,FOLLOW_17_in_signature437); 
							pushFollow(FOLLOW_signatureItem_in_signature439);
							signatureItem();
							state._fsp--;

							}
							break;

						default :
							break loop7;
						}
					}

					}
					break;

			}

			match(input,31,FOLLOW_31_in_signature445); 
			}

			retval.stop = input.LT(-1);

			// Spans from '[' through the last consumed token, normally ']', e.g. "[A.B,?]". It is
			// assigned inside the try, so it stays null when the brackets cannot be matched.
			retval.result = input.toString(retval.start,input.LT(-1)); 
		}
		catch (RecognitionException re) {
			reportError(re);
			recover(input,re);
		}
		return retval;
	}

	// signatureItem : resolveClassSet | '?'
	public final void signatureItem() throws RecognitionException {
		try {
			int alt9=2;
			int LA9_0 = input.LA(1);
			// '?' (20) on its own is a complete item; every other accepted start token belongs to
			// resolveClassSet.
			if ( (LA9_0==ID||LA9_0==PRIMITIVE_TYPE||LA9_0==15||LA9_0==23||LA9_0==32) ) {
				alt9=1;
			}
			else if ( (LA9_0==20) ) {
				alt9=2;
			}

			else {
				NoViableAltException nvae =
					new NoViableAltException("", 9, 0, input);
				throw nvae;
			}

			switch (alt9) {
				case 1 :
					{
					pushFollow(FOLLOW_resolveClassSet_in_signatureItem460);
					resolveClassSet();
					state._fsp--;

					}
					break;
				case 2 :
					{
					match(input,20,FOLLOW_20_in_signatureItem466); 
					}
					break;

			}
		}
		catch (RecognitionException re) {
			reportError(re);
			recover(input,re);
		}
		return ;
	}

	// resolveClassSet : concatenateClassSet | orObjectClassSet | upClassSet | singleClass
	public final void resolveClassSet() throws RecognitionException {
		try {
			// Dispatch: 'CONCAT(' to concatenateClassSet, '{' to orObjectClassSet, '(' to
			// upClassSet, ID or PRIMITIVE_TYPE to singleClass. Recursion through
			// resolveClassSetList allows nesting such as "CONCAT(A.B,(C.D))".
			int alt10=4;
			switch ( input.LA(1) ) {
			case 23:
				{
				alt10=1;
				}
				break;
			case 32:
				{
				alt10=2;
				}
				break;
			case 15:
				{
				alt10=3;
				}
				break;
			case ID:
			case PRIMITIVE_TYPE:
				{
				alt10=4;
				}
				break;
			default:
				NoViableAltException nvae =
					new NoViableAltException("", 10, 0, input);
				throw nvae;
			}
			switch (alt10) {
				case 1 :
					{
					pushFollow(FOLLOW_concatenateClassSet_in_resolveClassSet479);
					concatenateClassSet();
					state._fsp--;

					}
					break;
				case 2 :
					{
					pushFollow(FOLLOW_orObjectClassSet_in_resolveClassSet484);
					orObjectClassSet();
					state._fsp--;

					}
					break;
				case 3 :
					{
					pushFollow(FOLLOW_upClassSet_in_resolveClassSet489);
					upClassSet();
					state._fsp--;

					}
					break;
				case 4 :
					{
					pushFollow(FOLLOW_singleClass_in_resolveClassSet494);
					singleClass();
					state._fsp--;

					}
					break;

			}
		}
		catch (RecognitionException re) {
			reportError(re);
			recover(input,re);
		}
		return ;
	}

	// concatenateClassSet : 'CONCAT(' resolveClassSetList ')'
	public final void concatenateClassSet() throws RecognitionException {
		try {
			{
			// 'CONCAT(' is a single token that already includes the opening parenthesis, so only
			// ')' is matched separately.
			match(input,23,FOLLOW_23_in_concatenateClassSet506); 
			pushFollow(FOLLOW_resolveClassSetList_in_concatenateClassSet508);
			resolveClassSetList();
			state._fsp--;

			match(input,16,FOLLOW_16_in_concatenateClassSet510); 
			}

		}
		catch (RecognitionException re) {
			reportError(re);
			recover(input,re);
		}
		return ;
	}

	// resolveClassSetList : ( resolveClassSet ( ',' resolveClassSet )* )?
	public final void resolveClassSetList() throws RecognitionException {
		try {
			{
			int alt12=2;
			int LA12_0 = input.LA(1);
			// The list may be empty when ')' follows directly, so "CONCAT()" is accepted.
			if ( (LA12_0==ID||LA12_0==PRIMITIVE_TYPE||LA12_0==15||LA12_0==23||LA12_0==32) ) {
				alt12=1;
			}
			switch (alt12) {
				case 1 :
					{
					pushFollow(FOLLOW_resolveClassSet_in_resolveClassSetList522);
					resolveClassSet();
					state._fsp--;

					loop11:
					while (true) {
						int alt11=2;
						int LA11_0 = input.LA(1);
						if ( (LA11_0==17) ) {
							alt11=1;
						}

						switch (alt11) {
						case 1 :
							{
							match(input,17,FOLLOW_17_in_resolveClassSetList525); 
							pushFollow(FOLLOW_resolveClassSet_in_resolveClassSetList527);
							resolveClassSet();
							state._fsp--;

							}
							break;

						default :
							break loop11;
						}
					}

					}
					break;

			}

			}

		}
		catch (RecognitionException re) {
			reportError(re);
			recover(input,re);
		}
		return ;
	}

	// orObjectClassSet : '{' ( upClassSet | customClass ) ( ',' customClassList )? '}'
	public final void orObjectClassSet() throws RecognitionException {
		try {
			{
			// After '{' the first element must be a parenthesised group or one dotted class name;
			// primitive types and CONCAT are not accepted here. Examples are "{A.B, C.D}" and
			// "{(A.B), C.D}".
			match(input,32,FOLLOW_32_in_orObjectClassSet542); 
			int alt13=2;
			int LA13_0 = input.LA(1);
			if ( (LA13_0==15) ) {
				alt13=1;
			}
			else if ( (LA13_0==ID) ) {
				alt13=2;
			}

			else {
				NoViableAltException nvae =
					new NoViableAltException("", 13, 0, input);
				throw nvae;
			}

			switch (alt13) {
				case 1 :
					{
					pushFollow(FOLLOW_upClassSet_in_orObjectClassSet545);
					upClassSet();
					state._fsp--;

					}
					break;
				case 2 :
					{
					pushFollow(FOLLOW_customClass_in_orObjectClassSet549);
					customClass();
					state._fsp--;

					}
					break;

			}

			int alt14=2;
			int LA14_0 = input.LA(1);
			if ( (LA14_0==17) ) {
				alt14=1;
			}
			switch (alt14) {
				case 1 :
					{
					// After the comma, customClassList may be empty, so "{A.B,}" is accepted.
					match(input,17,FOLLOW_17_in_orObjectClassSet553); 
					pushFollow(FOLLOW_customClassList_in_orObjectClassSet555);
					customClassList();
					state._fsp--;

					}
					break;

			}

			match(input,33,FOLLOW_33_in_orObjectClassSet559); 
			}

		}
		catch (RecognitionException re) {
			reportError(re);
			recover(input,re);
		}
		return ;
	}

	// customClassList : ( customClass ( ',' customClass )* )?
	public final void customClassList() throws RecognitionException {
		try {
			{
			int alt16=2;
			int LA16_0 = input.LA(1);
			// The list is empty when the next token is not ID, so "()" is a valid upClassSet.
			if ( (LA16_0==ID) ) {
				alt16=1;
			}
			switch (alt16) {
				case 1 :
					{
					pushFollow(FOLLOW_customClass_in_customClassList571);
					customClass();
					state._fsp--;

					loop15:
					while (true) {
						int alt15=2;
						int LA15_0 = input.LA(1);
						if ( (LA15_0==17) ) {
							alt15=1;
						}

						switch (alt15) {
						case 1 :
							{
							match(input,17,FOLLOW_17_in_customClassList574); 
							pushFollow(FOLLOW_customClass_in_customClassList576);
							customClass();
							state._fsp--;

							}
							break;

						default :
							break loop15;
						}
					}

					}
					break;

			}

			}

		}
		catch (RecognitionException re) {
			reportError(re);
			recover(input,re);
		}
		return ;
	}

	// upClassSet : '(' customClassList ')'
	public final void upClassSet() throws RecognitionException {
		try {
			{
			match(input,15,FOLLOW_15_in_upClassSet591); 
			pushFollow(FOLLOW_customClassList_in_upClassSet593);
			customClassList();
			state._fsp--;

			match(input,16,FOLLOW_16_in_upClassSet595); 
			}

		}
		catch (RecognitionException re) {
			reportError(re);
			recover(input,re);
		}
		return ;
	}

	// singleClass : customClass | PRIMITIVE_TYPE
	public final void singleClass() throws RecognitionException {
		try {
			int alt17=2;
			int LA17_0 = input.LA(1);
			// A class name starts with ID and is read as a two-part compoundID; a PRIMITIVE_TYPE
			// token stands alone.
			if ( (LA17_0==ID) ) {
				alt17=1;
			}
			else if ( (LA17_0==PRIMITIVE_TYPE) ) {
				alt17=2;
			}

			else {
				NoViableAltException nvae =
					new NoViableAltException("", 17, 0, input);
				throw nvae;
			}

			switch (alt17) {
				case 1 :
					{
					pushFollow(FOLLOW_customClass_in_singleClass606);
					customClass();
					state._fsp--;

					}
					break;
				case 2 :
					{
					match(input,PRIMITIVE_TYPE,FOLLOW_PRIMITIVE_TYPE_in_singleClass611); 
					}
					break;

			}
		}
		catch (RecognitionException re) {
			reportError(re);
			recover(input,re);
		}
		return ;
	}

	// customClass : compoundID
	public final void customClass() throws RecognitionException {
		try {
			{
			pushFollow(FOLLOW_compoundID_in_customClass624);
			// The dotted name returned here is discarded; only the syntax is checked.
			compoundID();
			state._fsp--;

			}

		}
		catch (RecognitionException re) {
			reportError(re);
			recover(input,re);
		}
		return ;
	}

	// compoundID : ID '.' ID
	public final String compoundID() throws RecognitionException {
		String sid = null;

		Token s=null;
		Token ns=null;

		try {
			{
			// The leading ID; the two IDs are joined below as the dotted identifier.
			s=(Token)match(input,ID,FOLLOW_ID_in_compoundID641); 
			match(input,19,FOLLOW_19_in_compoundID643); 
			ns=(Token)match(input,ID,FOLLOW_ID_in_compoundID647); 
			// Joins the two IDs with a dot, e.g. "mod" and "Item" give "mod.Item". It is assigned
			// only after all three tokens match, so any failure returns null.
			sid = (s != null ? s.getText() : null) + '.' + (ns != null ? ns.getText() : null);
			}

		}
		catch (RecognitionException re) {
			reportError(re);
			recover(input,re);
		}
		return sid;
	}

	// formPropertyID : ID '.' ID '.' ID ( '(' idList ')' )?
	public final String formPropertyID() throws RecognitionException {
		String sid = null;

		Token s=null;
		Token f=null;
		Token p=null;
		String ps =null;

		try {
			{
			s=(Token)match(input,ID,FOLLOW_ID_in_formPropertyID667); 
			match(input,19,FOLLOW_19_in_formPropertyID669); 
			f=(Token)match(input,ID,FOLLOW_ID_in_formPropertyID673); 
			match(input,19,FOLLOW_19_in_formPropertyID675); 
			p=(Token)match(input,ID,FOLLOW_ID_in_formPropertyID679); 
			// Built before the optional parameters, so when the parenthesised part then fails, the
			// three-part name built so far is still returned.
			sid = (s != null ? s.getText() : null) + '.' + (f != null ? f.getText() : null) + '.' + (p != null ? p.getText() : null);
			int alt18=2;
			int LA18_0 = input.LA(1);
			if ( (LA18_0==15) ) {
				alt18=1;
			}
			switch (alt18) {
				case 1 :
					{
					match(input,15,FOLLOW_15_in_formPropertyID686); 
					pushFollow(FOLLOW_idList_in_formPropertyID690);
					ps=idList();
					state._fsp--;

					match(input,16,FOLLOW_16_in_formPropertyID692); 
					// For input "(a, b)" idList returns "a,b", giving "m.f.p(a,b)"; empty
					// parentheses give "m.f.p()".
					sid += '(' + ps + ')';
					}
					break;

			}

			}

		}
		catch (RecognitionException re) {
			reportError(re);
			recover(input,re);
		}
		return sid;
	}


	/**
	 * Holds the dotted three-part name built by staticObjectID; start and stop from the base class
	 * mark its token span.
	 */
	public static class staticObjectID_return extends ParserRuleReturnScope {
		public String sid;
	};


	// staticObjectID : ID '.' ID '.' ID
	public final MigrationScriptParser.staticObjectID_return staticObjectID() throws RecognitionException {
		MigrationScriptParser.staticObjectID_return retval = new MigrationScriptParser.staticObjectID_return();
		retval.start = input.LT(1);

		Token ns=null;
		Token s=null;
		Token ss=null;

		try {
			{
			ns=(Token)match(input,ID,FOLLOW_ID_in_staticObjectID715); 
			match(input,19,FOLLOW_19_in_staticObjectID717); 
			s=(Token)match(input,ID,FOLLOW_ID_in_staticObjectID721); 
			match(input,19,FOLLOW_19_in_staticObjectID723); 
			ss=(Token)match(input,ID,FOLLOW_ID_in_staticObjectID727); 
			// Joins the three IDs with dots, e.g. "f", "o" and "x" give "f.o.x".
			retval.sid = (ns != null ? ns.getText() : null) + '.' + (s != null ? s.getText() : null) + '.' + (ss != null ? ss.getText() : null);
			}

			retval.stop = input.LT(-1);

		}
		catch (RecognitionException re) {
			reportError(re);
			recover(input,re);
		}
		return retval;
	}

	// idList : ( ID ( ',' ID )* )?
	public final String idList() throws RecognitionException {
		String result = null;

		Token f=null;
		Token n=null;

		try {
			{
			// Starts as "" so an empty list returns "" rather than null.
			result = "";
			int alt20=2;
			int LA20_0 = input.LA(1);
			if ( (LA20_0==ID) ) {
				alt20=1;
			}
			switch (alt20) {
				case 1 :
					{
					f=(Token)match(input,ID,FOLLOW_ID_in_idList752); 
					result += (f != null ? f.getText() : null);
					loop19:
					while (true) {
						int alt19=2;
						int LA19_0 = input.LA(1);
						if ( (LA19_0==17) ) {
							alt19=1;
						}

						switch (alt19) {
						case 1 :
							{
							match(input,17,FOLLOW_17_in_idList757); 
							n=(Token)match(input,ID,FOLLOW_ID_in_idList761); 
							// Commas are written with no spaces, whatever spacing the input used.
							result += ',' + (n != null ? n.getText() : null);
							}
							break;

						default :
							break loop19;
						}
					}

					}
					break;

			}

			}

		}
		catch (RecognitionException re) {
			reportError(re);
			recover(input,re);
		}
		return result;
	}

	/**
	 * Follow sets, one for each matched token or sub-rule call, named after that element, the rule
	 * it is in and a position. match, pushFollow and recover use them to decide which tokens to
	 * skip or resynchronize on after an error, so they must agree with the token numbers above.
	 */
	public static final BitSet FOLLOW_changeVersion_in_script53 = new BitSet(new long[]{0x0000000100000000L});
	public static final BitSet FOLLOW_32_in_script63 = new BitSet(new long[]{0x000000023F600000L});
	public static final BitSet FOLLOW_statement_in_script72 = new BitSet(new long[]{0x000000023F600000L});
	public static final BitSet FOLLOW_33_in_script81 = new BitSet(new long[]{0x0000000000002000L});
	public static final BitSet FOLLOW_EOF_in_script96 = new BitSet(new long[]{0x0000000000000002L});
	public static final BitSet FOLLOW_propertyRename_in_statement111 = new BitSet(new long[]{0x0000000000000002L});
	public static final BitSet FOLLOW_actionRename_in_statement116 = new BitSet(new long[]{0x0000000000000002L});
	public static final BitSet FOLLOW_classRename_in_statement122 = new BitSet(new long[]{0x0000000000000002L});
	public static final BitSet FOLLOW_tableRename_in_statement127 = new BitSet(new long[]{0x0000000000000002L});
	public static final BitSet FOLLOW_objectRename_in_statement132 = new BitSet(new long[]{0x0000000000000002L});
	public static final BitSet FOLLOW_propertyDrawRename_in_statement137 = new BitSet(new long[]{0x0000000000000002L});
	public static final BitSet FOLLOW_navigatorElementRename_in_statement142 = new BitSet(new long[]{0x0000000000000002L});
	public static final BitSet FOLLOW_28_in_propertyRename165 = new BitSet(new long[]{0x0000000008000000L});
	public static final BitSet FOLLOW_27_in_propertyRename171 = new BitSet(new long[]{0x0000000000000100L});
	public static final BitSet FOLLOW_compoundID_in_propertyRename177 = new BitSet(new long[]{0x0000000040000000L});
	public static final BitSet FOLLOW_signature_in_propertyRename181 = new BitSet(new long[]{0x0000000000040000L});
	public static final BitSet FOLLOW_18_in_propertyRename183 = new BitSet(new long[]{0x0000000000000100L});
	public static final BitSet FOLLOW_compoundID_in_propertyRename187 = new BitSet(new long[]{0x0000000040000002L});
	public static final BitSet FOLLOW_signature_in_propertyRename192 = new BitSet(new long[]{0x0000000000000002L});
	public static final BitSet FOLLOW_21_in_actionRename218 = new BitSet(new long[]{0x0000000000000100L});
	public static final BitSet FOLLOW_compoundID_in_actionRename222 = new BitSet(new long[]{0x0000000040000000L});
	public static final BitSet FOLLOW_signature_in_actionRename226 = new BitSet(new long[]{0x0000000000040000L});
	public static final BitSet FOLLOW_18_in_actionRename228 = new BitSet(new long[]{0x0000000000000100L});
	public static final BitSet FOLLOW_compoundID_in_actionRename232 = new BitSet(new long[]{0x0000000040000002L});
	public static final BitSet FOLLOW_signature_in_actionRename237 = new BitSet(new long[]{0x0000000000000002L});
	public static final BitSet FOLLOW_22_in_classRename253 = new BitSet(new long[]{0x0000000000000100L});
	public static final BitSet FOLLOW_sidRename_in_classRename257 = new BitSet(new long[]{0x0000000000000002L});
	public static final BitSet FOLLOW_29_in_tableRename271 = new BitSet(new long[]{0x0000000000000100L});
	public static final BitSet FOLLOW_sidRename_in_tableRename275 = new BitSet(new long[]{0x0000000000000002L});
	public static final BitSet FOLLOW_25_in_navigatorElementRename288 = new BitSet(new long[]{0x0000000000000100L});
	public static final BitSet FOLLOW_sidRename_in_navigatorElementRename292 = new BitSet(new long[]{0x0000000000000002L});
	public static final BitSet FOLLOW_26_in_objectRename306 = new BitSet(new long[]{0x0000000000000100L});
	public static final BitSet FOLLOW_objectSidRename_in_objectRename310 = new BitSet(new long[]{0x0000000000000002L});
	public static final BitSet FOLLOW_compoundID_in_sidRename331 = new BitSet(new long[]{0x0000000000040000L});
	public static final BitSet FOLLOW_18_in_sidRename333 = new BitSet(new long[]{0x0000000000000100L});
	public static final BitSet FOLLOW_compoundID_in_sidRename337 = new BitSet(new long[]{0x0000000000000002L});
	public static final BitSet FOLLOW_staticObjectID_in_objectSidRename357 = new BitSet(new long[]{0x0000000000040000L});
	public static final BitSet FOLLOW_18_in_objectSidRename359 = new BitSet(new long[]{0x0000000000000100L});
	public static final BitSet FOLLOW_staticObjectID_in_objectSidRename363 = new BitSet(new long[]{0x0000000000000002L});
	public static final BitSet FOLLOW_24_in_propertyDrawRename376 = new BitSet(new long[]{0x0000000008000000L});
	public static final BitSet FOLLOW_27_in_propertyDrawRename378 = new BitSet(new long[]{0x0000000000000100L});
	public static final BitSet FOLLOW_formPropertyID_in_propertyDrawRename382 = new BitSet(new long[]{0x0000000000040000L});
	public static final BitSet FOLLOW_18_in_propertyDrawRename384 = new BitSet(new long[]{0x0000000000000100L});
	public static final BitSet FOLLOW_formPropertyID_in_propertyDrawRename388 = new BitSet(new long[]{0x0000000000000002L});
	public static final BitSet FOLLOW_VERSION_in_changeVersion408 = new BitSet(new long[]{0x0000000000000002L});
	/**
	 * The sets used inside signature, each passed to the match or pushFollow call with the same
	 * name.
	 */
	public static final BitSet FOLLOW_30_in_signature431 = new BitSet(new long[]{0x0000000180908900L});
	public static final BitSet FOLLOW_signatureItem_in_signature434 = new BitSet(new long[]{0x0000000080020000L});
	public static final BitSet FOLLOW_17_in_signature437 = new BitSet(new long[]{0x0000000100908900L});
	public static final BitSet FOLLOW_signatureItem_in_signature439 = new BitSet(new long[]{0x0000000080020000L});
	public static final BitSet FOLLOW_31_in_signature445 = new BitSet(new long[]{0x0000000000000002L});
	public static final BitSet FOLLOW_resolveClassSet_in_signatureItem460 = new BitSet(new long[]{0x0000000000000002L});
	public static final BitSet FOLLOW_20_in_signatureItem466 = new BitSet(new long[]{0x0000000000000002L});
	public static final BitSet FOLLOW_concatenateClassSet_in_resolveClassSet479 = new BitSet(new long[]{0x0000000000000002L});
	public static final BitSet FOLLOW_orObjectClassSet_in_resolveClassSet484 = new BitSet(new long[]{0x0000000000000002L});
	public static final BitSet FOLLOW_upClassSet_in_resolveClassSet489 = new BitSet(new long[]{0x0000000000000002L});
	public static final BitSet FOLLOW_singleClass_in_resolveClassSet494 = new BitSet(new long[]{0x0000000000000002L});
	public static final BitSet FOLLOW_23_in_concatenateClassSet506 = new BitSet(new long[]{0x0000000100818900L});
	public static final BitSet FOLLOW_resolveClassSetList_in_concatenateClassSet508 = new BitSet(new long[]{0x0000000000010000L});
	public static final BitSet FOLLOW_16_in_concatenateClassSet510 = new BitSet(new long[]{0x0000000000000002L});
	public static final BitSet FOLLOW_resolveClassSet_in_resolveClassSetList522 = new BitSet(new long[]{0x0000000000020002L});
	public static final BitSet FOLLOW_17_in_resolveClassSetList525 = new BitSet(new long[]{0x0000000100808900L});
	public static final BitSet FOLLOW_resolveClassSet_in_resolveClassSetList527 = new BitSet(new long[]{0x0000000000020002L});
	/**
	 * The sets used inside orObjectClassSet, each paired with the match or pushFollow call of the
	 * same name.
	 */
	public static final BitSet FOLLOW_32_in_orObjectClassSet542 = new BitSet(new long[]{0x0000000000008100L});
	public static final BitSet FOLLOW_upClassSet_in_orObjectClassSet545 = new BitSet(new long[]{0x0000000200020000L});
	public static final BitSet FOLLOW_customClass_in_orObjectClassSet549 = new BitSet(new long[]{0x0000000200020000L});
	public static final BitSet FOLLOW_17_in_orObjectClassSet553 = new BitSet(new long[]{0x0000000200000100L});
	public static final BitSet FOLLOW_customClassList_in_orObjectClassSet555 = new BitSet(new long[]{0x0000000200000000L});
	public static final BitSet FOLLOW_33_in_orObjectClassSet559 = new BitSet(new long[]{0x0000000000000002L});
	public static final BitSet FOLLOW_customClass_in_customClassList571 = new BitSet(new long[]{0x0000000000020002L});
	public static final BitSet FOLLOW_17_in_customClassList574 = new BitSet(new long[]{0x0000000000000100L});
	public static final BitSet FOLLOW_customClass_in_customClassList576 = new BitSet(new long[]{0x0000000000020002L});
	public static final BitSet FOLLOW_15_in_upClassSet591 = new BitSet(new long[]{0x0000000000010100L});
	public static final BitSet FOLLOW_customClassList_in_upClassSet593 = new BitSet(new long[]{0x0000000000010000L});
	public static final BitSet FOLLOW_16_in_upClassSet595 = new BitSet(new long[]{0x0000000000000002L});
	public static final BitSet FOLLOW_customClass_in_singleClass606 = new BitSet(new long[]{0x0000000000000002L});
	public static final BitSet FOLLOW_PRIMITIVE_TYPE_in_singleClass611 = new BitSet(new long[]{0x0000000000000002L});
	public static final BitSet FOLLOW_compoundID_in_customClass624 = new BitSet(new long[]{0x0000000000000002L});
	public static final BitSet FOLLOW_ID_in_compoundID641 = new BitSet(new long[]{0x0000000000080000L});
	public static final BitSet FOLLOW_19_in_compoundID643 = new BitSet(new long[]{0x0000000000000100L});
	public static final BitSet FOLLOW_ID_in_compoundID647 = new BitSet(new long[]{0x0000000000000002L});
	public static final BitSet FOLLOW_ID_in_formPropertyID667 = new BitSet(new long[]{0x0000000000080000L});
	public static final BitSet FOLLOW_19_in_formPropertyID669 = new BitSet(new long[]{0x0000000000000100L});
	public static final BitSet FOLLOW_ID_in_formPropertyID673 = new BitSet(new long[]{0x0000000000080000L});
	public static final BitSet FOLLOW_19_in_formPropertyID675 = new BitSet(new long[]{0x0000000000000100L});
	public static final BitSet FOLLOW_ID_in_formPropertyID679 = new BitSet(new long[]{0x0000000000008002L});
	public static final BitSet FOLLOW_15_in_formPropertyID686 = new BitSet(new long[]{0x0000000000010100L});
	public static final BitSet FOLLOW_idList_in_formPropertyID690 = new BitSet(new long[]{0x0000000000010000L});
	public static final BitSet FOLLOW_16_in_formPropertyID692 = new BitSet(new long[]{0x0000000000000002L});
	public static final BitSet FOLLOW_ID_in_staticObjectID715 = new BitSet(new long[]{0x0000000000080000L});
	public static final BitSet FOLLOW_19_in_staticObjectID717 = new BitSet(new long[]{0x0000000000000100L});
	public static final BitSet FOLLOW_ID_in_staticObjectID721 = new BitSet(new long[]{0x0000000000080000L});
	public static final BitSet FOLLOW_19_in_staticObjectID723 = new BitSet(new long[]{0x0000000000000100L});
	public static final BitSet FOLLOW_ID_in_staticObjectID727 = new BitSet(new long[]{0x0000000000000002L});
	/**
	 * The sets used inside idList, which let recovery after a bad ID or comma resume at the next
	 * list element or at the closing parenthesis.
	 */
	public static final BitSet FOLLOW_ID_in_idList752 = new BitSet(new long[]{0x0000000000020002L});
	public static final BitSet FOLLOW_17_in_idList757 = new BitSet(new long[]{0x0000000000000100L});
	public static final BitSet FOLLOW_ID_in_idList761 = new BitSet(new long[]{0x0000000000020002L});
}
