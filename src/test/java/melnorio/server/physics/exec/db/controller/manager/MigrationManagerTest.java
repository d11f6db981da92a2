/*
 * Tests MigrationManager.parse on migration scripts. Each version block becomes a key, kept in
 * script order, mapped to its statements in order. Each statement's toString is a normalised
 * one-line form. Comments are dropped. Grammar and character errors surface as an
 * IllegalArgumentException carrying a line:column message.
 */
package melnorio.server.physics.exec.db.controller.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class MigrationManagerTest {
	@Test
	void everyStatementAndSignatureFormIsRecordedUnderItsVersionInScriptOrder() throws Exception {
		// The script covers every statement kind, whole-line and trailing comments, a signature
		// split over two lines, and an empty block.
		Map<String, List<MigrationManager.Change>> changes = MigrationManager.parse("""
				// comment
				V0.1 {
				    PROPERTY Stock.quantity[Stock.Sku, Stock.Stock] -> Stock.currentBalance
				    STORED PROPERTY Item.price[] -> Item.retailPrice[Item.Item]
				    ACTION Sale.post[Sale.Invoice, INTEGER] -> Sale.postInvoice[?]  // trailing comment
				    CLASS Item.CLASSY -> Item.V1x
				    TABLE Item.good -> Item.item
				    NAVIGATOR Item.goods -> Item.items
				    OBJECT Item.goods.g -> Item.items.i
				    FORM PROPERTY Item.goods.name(g, h) -> Item.items.name
				}
				V0.2.10 { PROPERTY A.p[?, NUMERIC[14,2], STRING[50], {Item.Item, Item.Good}, {(Item.A), Item.B},
				    CONCAT(Item.Item, INTEGER), (Item.A, Item.B), DATETIME, IMAGE] -> A.q }
				V3 { }
				""").getChanges();
		// Version keys lose their leading V and keep script order, so the returned map must
		// preserve insertion order.
		assertEquals(List.of("0.1", "0.2.10", "3"), List.copyOf(changes.keySet()));
		// Spaces after commas inside brackets and parentheses disappear, while `[]` and `[?]`
		// survive unchanged.
		assertEquals(List.of(
				"PROPERTY Stock.quantity[Stock.Sku,Stock.Stock] -> Stock.currentBalance",
				"STORED PROPERTY Item.price[] -> Item.retailPrice[Item.Item]",
				"ACTION Sale.post[Sale.Invoice,INTEGER] -> Sale.postInvoice[?]",
				"CLASS Item.CLASSY -> Item.V1x",
				"TABLE Item.good -> Item.item",
				"NAVIGATOR Item.goods -> Item.items",
				"OBJECT Item.goods.g -> Item.items.i",
				"FORM PROPERTY Item.goods.name(g,h) -> Item.items.name"), changes.get("0.1").stream().map(Object::toString).toList());
		assertEquals(List.of("PROPERTY A.p[?,NUMERIC[14,2],STRING[50],{Item.Item,Item.Good},{(Item.A),Item.B},"
				+ "CONCAT(Item.Item,INTEGER),(Item.A,Item.B),DATETIME,IMAGE] -> A.q"), changes.get("0.2.10").stream().map(Object::toString).toList());
		// An empty block still gets a key, mapped to an empty list.
		assertEquals(List.of(), changes.get("3"));
	}

	@Test
	void aSyntaxErrorIsReportedThroughTheParsersErrors() {
		IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> MigrationManager.parse("V1 {\n    CLASS Item -> Item.Good\n}"));
		// Columns count from zero: "    CLASS Item " is 4+5+1+4+1 = 15 characters, so '->' starts
		// at column 15.
		assertEquals("line 2:15 mismatched input '->' expecting '.'", e.getMessage());
	}

	@Test
	void aStrayCharacterIsReportedThroughTheLexersErrors() {
		IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> MigrationManager.parse("V5 {\n  CLASS Warehouse.Crate# -> Warehouse.Box\n}\n"));
		// "  CLASS Warehouse.Crate" is 2+5+1+15 = 23 characters, so '#' sits at column 23.
		assertEquals("line 2:23 no viable alternative at character '#'", e.getMessage());
	}
}
