/*
 * Builds XmlNode trees by hand and checks path lookup. Names match without regard to case, so b
 * and B count as same-named siblings; [n] counts them from one, [last()] and [last()-n] count from
 * the end, and .. climbs to the parent. A lookup that finds nothing, including an unknown
 * predicate such as first(), returns null rather than throwing. A clone can take new text and
 * children without touching the original node.
 */
package NorriTor;

import static org.junit.jupiter.api.Assertions.*;

import java.util.StringTokenizer;

import org.junit.jupiter.api.Test;

class XmlNodeTest {

	private static XmlNode child(XmlNode parent, String name, String text) {
		XmlNode n = new XmlNode(null, name, 0);
		n.setText(text);
		parent.appendChild(n);
		return n;
	}

	private static XmlNode select(XmlNode from, String path) {
		return from.select(new StringTokenizer(path, "/"), false, false);
	}

	@Test
	void selectsByNameIndexAndLast() {
		XmlNode root = new XmlNode(null, "root", 0);
		XmlNode a = child(root, "a", "1");
		XmlNode b1 = child(root, "b", "2");
		XmlNode b2 = child(root, "B", "3");
		XmlNode c = child(b2, "c", "4");
		XmlNode unnamed = child(root, "", "5");

		assertEquals("/root/B/c", c.getPath());
		assertEquals(4, root.getChildren().size());
		assertEquals("3", ((XmlNode) root.getChildren().get(2)).getText());
		assertSame(b1, select(root, "b"));
		assertSame(b2, select(root, "b[2]"));
		assertSame(c, select(root, "b[2]/c"));
		assertSame(b2, select(root, "b[last()]"));
		assertSame(b1, select(root, "b[last()-1]"));
		assertSame(a, select(c, "../../a"));
		// With the second flag true the first step is matched against the starting node itself, so
		// root/. returns root.
		assertSame(root, root.select(new StringTokenizer("root/.", "/"), true, false));
		assertSame(unnamed, select(root, "[last()]"));
		// A node with an empty name is shown in its path by its position among all children, here
		// 4.
		assertEquals("/root/[4]", unnamed.getPath());

		// nothing matches: null, not an exception
		assertNull(select(root, "a[2]"));
		assertNull(select(root, "x[last()]"));
		assertNull(select(root, "b[last()-5]"));
		assertNull(select(root, "b[5]"));
		assertNull(select(root, "x/c"));
		assertNull(select(root, "b[first()]"));
	}

	@Test
	void aCloneIsEditedApartFromItsNode() throws Exception {
		XmlNode root = new XmlNode(null, "root", 0);
		child(root, "a", "1");
		XmlNode copy = (XmlNode) root.clone();
		copy.setText("x");
		child(copy, "b", "2");
		select(copy, "a").setText("y");
		// The original keeps its empty text, its child keeps "1" and it still has one child, while
		// the copy has two.
		assertEquals(" 1 1 2", root.getText() + " " + select(root, "a").getText() + " " + root.getChildren().size() + " " + copy.getChildren().size());
	}
}
