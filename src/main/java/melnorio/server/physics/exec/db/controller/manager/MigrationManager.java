/*
 * Records renames from a migration script, grouped by version in the order the script mentions
 * them. parse runs an ANTLR lexer and parser over the script text, with the parser's self field
 * set to a new manager. If the lexer or parser reports any error, parse throws; otherwise it
 * returns the manager held in self. Each add method wraps its arguments in a Change with a fixed
 * kind label and appends it to its version's list.
 */
package melnorio.server.physics.exec.db.controller.manager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import melnorio.server.language.MigrationScriptLexer;
import melnorio.server.language.MigrationScriptParser;

import org.antlr.runtime.ANTLRStringStream;
import org.antlr.runtime.CommonTokenStream;
import org.antlr.runtime.RecognitionException;

public class MigrationManager {

	/**
	 * One rename record. Its kind comes from the add method that built it, and the signatures are
	 * null for every kind except PROPERTY, STORED PROPERTY and ACTION.
	 */
	public static class Change {
		public final String kind;
		public final String oldName;
		public final String oldSignature;
		public final String newName;
		public final String newSignature;

		public Change(String kind, String oldName, String oldSignature, String newName, String newSignature) {
			this.kind = kind;
			this.oldName = oldName;
			this.oldSignature = oldSignature;
			this.newName = newName;
			this.newSignature = newSignature;
		}

		@Override
		public String toString() {
			// A null signature prints as nothing rather than "null". For example, TABLE from A to
			// B gives "TABLE A -> B".
			return kind + " " + oldName + (oldSignature != null ? oldSignature : "") + " -> " + newName + (newSignature != null ? newSignature : "");
		}
	}

	// version -> its changes, both in script order
	private final Map<String, List<Change>> changes = new LinkedHashMap<String, List<Change>>();

	public static MigrationManager parse(String script) throws RecognitionException {
		MigrationScriptLexer lexer = new MigrationScriptLexer(new ANTLRStringStream(script));
		MigrationScriptParser parser = new MigrationScriptParser(new CommonTokenStream(lexer));
		// The manager must be in place before script() runs. The value returned is whatever self
		// holds afterwards.
		parser.self = new MigrationManager();
		parser.script();
		// The lexer's list is copied, so adding the parser's errors leaves the lexer's list
		// unchanged. Lexer errors come first.
		List<String> errors = new ArrayList<String>(lexer.getErrors());
		errors.addAll(parser.getErrors());
		if (!errors.isEmpty()) {
			// Two errors e1 and e2 become the message "e1\ne2", and no manager is returned.
			throw new IllegalArgumentException(String.join("\n", errors));
		}
		return parser.self;
	}

	/**
	 * Returns the live map, so changes made through it alter this manager.
	 */
	public Map<String, List<Change>> getChanges() {
		return changes;
	}

	/**
	 * Puts a version in the map with an empty list, so it keeps its place in order even if it has
	 * no changes. Calling this again for the same version keeps the existing list.
	 */
	public void addMigrationVersion(String version) {
		changes.computeIfAbsent(version, v -> new ArrayList<Change>());
	}

	private void add(String version, Change change) {
		// The version's list is created on its first use, so versions keep the order in which they
		// were first seen.
		changes.computeIfAbsent(version, v -> new ArrayList<Change>()).add(change);
	}

	public void addPropertyCNChange(String version, String oldCN, String oldSignature, String newCN, String newSignature, boolean stored) {
		add(version, new Change(stored ? "STORED PROPERTY" : "PROPERTY", oldCN, oldSignature, newCN, newSignature));
	}

	public void addActionCNChange(String version, String oldCN, String oldSignature, String newCN, String newSignature) {
		add(version, new Change("ACTION", oldCN, oldSignature, newCN, newSignature));
	}

	public void addClassSIDChange(String version, String from, String to) {
		add(version, new Change("CLASS", from, null, to, null));
	}

	public void addTableCNChange(String version, String from, String to) {
		add(version, new Change("TABLE", from, null, to, null));
	}

	public void addNavigatorElementCNChange(String version, String from, String to) {
		add(version, new Change("NAVIGATOR", from, null, to, null));
	}

	public void addObjectSIDChange(String version, String from, String to) {
		add(version, new Change("OBJECT", from, null, to, null));
	}

	public void addPropertyDrawSIDChange(String version, String from, String to) {
		add(version, new Change("FORM PROPERTY", from, null, to, null));
	}
}
