/*
 * Declares one integer id constant named view_tree_lifecycle_owner.
 */
package androidx.lifecycle.runtime;

public abstract class R$id {
	public final static int view_tree_lifecycle_owner = 0x7f080489;
}
