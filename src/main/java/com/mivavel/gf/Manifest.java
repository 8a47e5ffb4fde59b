/*
 * Holds one permission name as a string constant in a nested permission class.
 */
package com.mivavel.gf;

public final class Manifest {
    public static final class permission {
        public static final String gf = "getui.permission.GetuiService.com.mivavel.gf";
    }
}
