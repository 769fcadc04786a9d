/*
 * Named, titled contract for rendering a profile node as text and ordering two nodes.
 */
package com.obnefen.p4.calltree;

public abstract class NodeFormatter {
	public abstract String getName();
	public abstract String getTitle();
    public abstract String format(ProfileView.Node node);
	public abstract int compare(ProfileView.Node node1, ProfileView.Node node2);
}
