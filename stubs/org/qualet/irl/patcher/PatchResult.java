// Stand-in for IrLite's PatchResult: whether a check or an apply went through, and what it did.
package org.qualet.irl.patcher;

public class PatchResult {
	public final boolean ok;
	public final String summary;

	public PatchResult(boolean ok, String summary) {
		this.ok = ok;
		this.summary = summary;
	}
}
