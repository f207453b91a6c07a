/*
 * Holds the progress percentage and the completed flag, which subclasses set through
 * reportProgress and complete; nothing here resets them.
 */
package NorriTor;

/**
 * Base of the message processors: keeps the progress of the current message.
 */
class BaseStreamProcessor {
	protected int progress;
	protected boolean completed;

	BaseStreamProcessor(Object base) {
	}

	protected void reportProgress(int percent) {
		progress = percent;
	}

	protected void complete() {
		completed = true;
	}
}
