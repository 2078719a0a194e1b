package androidx.lifecycle.runtime;

/**
 * The parent class of the various resources generated. This file only contains constants, no
 * methods/variable.
 */
public final class R{

    /**
     * The parent class of all the id ints generated.
     */
    public static final class id {

        public static int view_tree_lifecycle_owner = 2131099722;

        private id() {}
    }
    private R() {}
}
