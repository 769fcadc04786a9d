/*
 * Common tree shape: root nodes, each linked to its children, parent and view.
 */
package com.obnefen.p4.calltree;

public interface ProfileView {

    public Node[] getRoots();

    public static interface Node {

        public Node[] getChildren();

        public ProfileView getTree();

        public Node getParent();

    }

}
