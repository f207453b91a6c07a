/*
 * Seven token categories with no fields or methods; the order of the constants fixes their ordinal
 * values.
 */
package NorriTor;

/**
 * Kinds of token read by SqlReader. Keywords are Identifiers; UnquotedStr marks composite tokens
 * (parameter lists, column types); Terminator is ';' or the end of the text.
 */
public enum TokenType {
    Identifier, Number, QuotedStr, UnquotedStr, Parameter, Operator, Terminator
}
