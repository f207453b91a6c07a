/*
 * Holds the two flags a crypto session is created with; both are fixed once the object is made.
 */
package NorriTor;

/**
 * The two settings a crypto session is created with; what they select is left to the session's user.
 */
class SessionSpec {
    final boolean first;
    final boolean second;

    SessionSpec(boolean first, boolean second) {
        this.first = first;
        this.second = second;
    }
}
