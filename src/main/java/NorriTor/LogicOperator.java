/*
 * Lists the two logical operators, And and Or, that combine conditions.
 */
package NorriTor;

/**
 * The operator joining the two sides of a BinaryExpression.
 */
public enum LogicOperator {
    And, Or
}
