/*
 * Holds a single string constant naming a custom permission, nested under a permission class.
 */
package ir.telritec.badpa;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "ir.atlastaxi.user.permission.C2D_MESSAGE";
    }
}
