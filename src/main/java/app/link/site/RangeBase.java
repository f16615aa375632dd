/*
 * Abstract base holding int bounds and an end-exclusivity flag in final protected fields;
 * subclasses supply the index formatting, and the constructor checks neither the order nor the
 * range of the bounds.
 */
package app.link.site;

/**
 * Keeps a range's start, end and whether the end is excluded, for subclasses.
 */
public abstract class RangeBase
{
	protected final int start;
	protected final int end;
	protected final boolean exclusive;

	protected RangeBase(final int start, final int end, final boolean exclusive) {
		this.start = start;
		this.end = end;
		this.exclusive = exclusive;
	}

	/**
	 * Formats one index of the range as text.
	 */
	protected abstract String formatIndex(int index);
}
