/*
 * A tree node holding a name, text and a doubly linked list of children, with path selection in a
 * small XPath-like syntax. select takes one token per call from a StringTokenizer and recurses
 * into the matched node until the tokens run out; a token may be '.', '..', a name or '*',
 * optionally with a numeric or last() predicate in brackets. select records in ordinal the index a
 * node was reached by, and getPath shows it for unnamed nodes. getChildren returns shallow copies
 * of the direct children, and clone copies the whole subtree.
 */
package NorriTor;

import java.util.StringTokenizer;
import java.util.Vector;

public class XmlNode extends NodeBase {
		private XmlNode parent, previous, next, firstChild, lastChild;
		StringBuffer text = new StringBuffer();
		int position;
		int depth;
		/**
		 * Raised by insertAfter for each child added; numeric predicates are bounds-checked
		 * against it.
		 */
		private int childCount = 0;
		private String name = "";
		/**
		 * Index set by the select that last reached this node; 0 until then.
		 */
		private int ordinal = 0;
		
		public XmlNode() {
		}
		
		public XmlNode(XmlNode parent, int position) {
			this(parent, "", position);
		}
		
		public XmlNode(XmlNode parent, String name, int position) {
			this.name = name;
			this.parent = parent;
			this.position = position;
		}
		
		public String getName() {
			return name;
		}
		
		public void setName(String name) {
			this.name = name;
		}
		
		/**
		 * Unnamed nodes appear in paths as their ordinal in brackets, e.g. "/root/[2]".
		 */
		private String displayName() {
			if (name.length() > 0)
				return name;
			
			return "[" + ordinal + "]";
		}
		
		/**
		 * Recurses up to the root first, so segments run from the root down to this node.
		 */
		public String getPath() {
			String path = "";
			
			if (parent != null)
				path = parent.getPath();
			
			path += "/" + displayName();
			
			return path;
		}
		
		public XmlNode getParent() {
			return parent;
		}
		
		public Vector getChildren() {
			// Copies carry only name, position and text, with no parent or children, so edits to
			// them do not reach this tree.
			Vector nodes = new Vector(childCount);
			
			for (XmlNode n = firstChild; n != null; n = n.next) {
				XmlNode c = new XmlNode(null, n.name, n.position);
				c.setText(n.getText());
				
				nodes.add(c);
			}
			
			return nodes;
		}
		
		public XmlNode select(StringTokenizer expressionElements, boolean match_self, boolean indexesStartAtOne) {
			XmlNode current_node = null;
			
			// Takes exactly one token per call; nextToken throws if none remain.
			String node_name = expressionElements.nextToken();
			
			if (node_name.equals("."))
				current_node = this;
			else if (node_name.equals(".."))
				current_node = parent;
			else {
				int matches = 0;
				int i = 0;
				String wanted_index_str = "";
				
				// Splits off a bracketed suffix: "item[2]" gives name "item" and index "2"; a '['
				// with no ']' makes substring throw.
				if ((i = node_name.indexOf("[")) > -1) {
					wanted_index_str = node_name.substring(i + 1, node_name.indexOf("]", i)).trim();
					node_name = node_name.substring(0, i).trim();
				}
				
				// An index was specified and there are child elements to check it against.
				if (wanted_index_str.length() > 0 && firstChild != null) {
					// Non-digit predicates support only last() and last()-n; anything else makes
					// select return null.
					if (!isNumeric(wanted_index_str)) {
						// Handle functions on the path.
						if (wanted_index_str.startsWith("last()")) {
							// Starts at the final child and walks back counting name matches, so
							// "last()-1" skips one match and lands on the second-to-last child
							// with that name.
							current_node = lastChild;
		
							int offset = 0;
							
							if ((i = wanted_index_str.indexOf("-")) > -1) {
								String off_str =  wanted_index_str.substring(i + 1).trim();
								// A non-numeric offset fails the whole selection; "last()-" has an
								// empty offset, which counts as 0.
								if (!isNumeric(off_str))
									return null;
								
								offset = parseIndex(off_str);
							}
							
							// The recorded ordinal counts all children regardless of name: 5
							// children and last()-1 give 4.
							int index = current_node.parent.childCount - offset;
							
							while (current_node != null) {
								if (current_node.matchesName(node_name)) {
									if (offset == 0)
										break;
									--offset;
								}
								
								current_node = current_node.previous;
							}
							
							if (current_node != null)
								current_node.ordinal = index;
						}
						else
							return null;
					}
					// Numeric predicate or path element, handle it.
					else {
						// Parse the index.
						int wanted_index = parseIndex(wanted_index_str);
						
						// If assume starts at one, increment the number by one.
						wanted_index = (indexesStartAtOne ? wanted_index + 1 : wanted_index);
						
						// This index is outside the range of child elements.  Quit with null value.
						if (wanted_index < 1 || wanted_index > childCount)
							return null;
						
						// If the 'self' shouldn't be matched, it better the index be >= 1.  If not, it's 
						//     an error condition.
						// If matching-self, the index doesn't matter -- since it only matters for the 
						//     first element.
						
						if (!match_self) {
							// Find the element that has the matching index.
							for (current_node = firstChild; current_node != null; current_node = current_node.next) {
								// Counts down once per name-matching child and stops at zero; e.g.
								// "b[1]" over children a, b, b with indexesStartAtOne false stops
								// at the first b.
								wanted_index = (current_node.matchesName(node_name)) ? wanted_index - 1 : wanted_index;
								
								if (wanted_index == 0)
									break;
							}
							
							// ordinal keeps the index as written in the path, not the adjusted
							// count.
							if (current_node != null)
								current_node.ordinal = parseIndex(wanted_index_str);
						}
						else if (wanted_index != 1)
							return null;			
					}
				}
				else if (!match_self) {
					// Without a predicate the first child whose name matches wins; with no match
					// current_node ends null.
					for (current_node = firstChild; current_node != null; current_node = current_node.next) {					
						if (current_node.matchesName(node_name))
							break;
					}
				}
			}
			
			// With match_self set and this node's name fitting, this node replaces whatever the
			// child search found.
			if (match_self && this.matchesName(node_name))
				current_node = this;
			
			// Keep searching if there are more tokens to search.
			if (expressionElements.hasMoreTokens() && current_node != null)
				return current_node.select(expressionElements, false, indexesStartAtOne);
			else
				return current_node;
		}
		
		public boolean matchesName(String name) {
			// An empty name or "*" matches any node; otherwise names compare ignoring case.
			return name.length() == 0 || name.equals("*") || this.name.equalsIgnoreCase(name);
		}
		
		private static boolean isNumeric(String s) {
			// An empty string passes as numeric, which is how "last()-" gets offset 0.
			for (int i = 0; i < s.length(); i++) {
				if (!Character.isDigit(s.charAt(i)))
					return false;
			}
			
			return true;
		}
		
		private static int parseIndex(String s) {
			// Accumulates base-10 digits; very long digit strings overflow int and wrap.
			int n = 0;
			
			for (int i = 0; i < s.length(); ++i)
				n = (n * 10) + (s.charAt(i) - '0');
			
			return n;
		}
		
		public void appendChild(XmlNode node) {
			node.parent = this;
			// Linking after lastChild keeps children in insertion order.
			insertAfter(lastChild, node);
		}
		
		private void insertAfter(XmlNode refNode, XmlNode newNode) {
			XmlNode insertBeforeNode;
	
			childCount++;
			
			if (firstChild == null || lastChild == null || refNode == null)
				linkLast(newNode);
			else {
				insertBeforeNode = refNode.next;
				refNode.next = newNode;
				newNode.previous = refNode;
				newNode.next = insertBeforeNode;
				
				// Inserting after the current tail makes the new node the tail.
				if (insertBeforeNode == null)
					lastChild = newNode;
			}
		}
	
		private void linkLast(XmlNode newNode) {
			// An empty list takes the node as both first and last child, with no siblings.
			if (firstChild == null) {
				lastChild = newNode;
				firstChild = newNode;
				newNode.next = null;
				newNode.previous = null;
				return;
			}
			
			newNode.next = firstChild;
			firstChild.previous = newNode;
			firstChild = newNode;
		}
		
		public String getText() {
			return text.toString();
		}
		
		public void setText(String text) {
			// Reuses this node's buffer; clone gives the copy a buffer of its own, so copies never
			// share text.
			this.text.setLength(0);
			this.text.append(text);
		}
		
		/**
		 * Copies the text and the children, so editing the copy leaves this node untouched.
		 */
		@Override
		public Object clone() throws CloneNotSupportedException {
			XmlNode copy = (XmlNode) super.clone();
			copy.text = new StringBuffer(text);
			// super.clone copies the child links too; clearing them before appending stops the
			// copy sharing this node's children, while it keeps this node's parent and sibling
			// links.
			copy.firstChild = copy.lastChild = null;
			copy.childCount = 0;
			for (XmlNode n = firstChild; n != null; n = n.next)
				copy.appendChild((XmlNode) n.clone());
			return copy;
		}
	}
