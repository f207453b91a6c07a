/*
 * Checks the small value classes: an EntityTypeRecord reads its type through the lookup function
 * it is given, and clone and copyOf produce new objects that keep the same values.
 */
package NorriTor;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** The small model classes that hold behaviour: metadata reads, copies and clones. */
class ModelClassesTest {

	@Test
	void recordsAndPairsCopyAndClone() throws Exception {
		// The lookup answers only the EntityType key, and the record keeps what it returned.
		EntityTypeRecord rec = new EntityTypeRecord("gp", name -> name.equals("EntityType") ? "Customer" : null);
		assertEquals("Customer", rec.getEntityType());
		assertEquals("Customer", ((EntityTypeRecord) rec.clone()).getEntityType());
		// Without a lookup the type is the empty string, not null.
		assertEquals("", new EntityTypeRecord().getEntityType());

		NameCountPair n = (NameCountPair) new NameCountPair("lines", 3).clone();
		assertEquals("lines", n.getName());
		assertEquals(3, n.getCount());

		StringPair p = new StringPair("a", "b");
		StringPair copy = (StringPair) p.clone();
		assertNotSame(p, copy);
		assertTrue(StringPair.pairEquals(p, copy));
		assertTrue(StringPair.pairEquals(StringPair.copyOf(p), p));
		// copyOf also takes an argument that is not a pair, and pairEquals of null with that
		// result holds, while a real pair compared with null does not.
		assertTrue(StringPair.pairEquals(null, StringPair.copyOf("other")));
		assertFalse(StringPair.pairEquals(p, null));
		assertNull(StringPair.copyOf(null));
	}
}
