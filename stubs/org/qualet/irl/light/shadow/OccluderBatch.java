// Stand-in for IrLite's OccluderBatch: the shadow casters gathered for one light; the mod only names it.
package org.qualet.irl.light.shadow;

public class OccluderBatch {
}
