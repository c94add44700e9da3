// Stand-in for IrLite's IrlPatch: a parsed shader-pack patch, with its name and the pack it targets.
package org.qualet.irl.patcher;

public class IrlPatch {
	public final String name;
	public final String target;

	public IrlPatch(String name, String target) {
		this.name = name;
		this.target = target;
	}
}
