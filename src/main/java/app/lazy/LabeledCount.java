/*
 * Holds a mutable String label paired with an int count, with plain getters and setters and no
 * checks.
 */
package app.lazy;

public class LabeledCount {
	
	private String label;
	private int count;

	public LabeledCount(String label, int count) {
		this.label = label;
		this.count = count;
	}
	
	public String getLabel() {
		return this.label;
	}
	
	public void setLabel(String label) {
		this.label = label;
	}
	
	public int getCount() {
		return this.count;
	}
	
	public void setCount(int count) {
		this.count = count;
	}

}
