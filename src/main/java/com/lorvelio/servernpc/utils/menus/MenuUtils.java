/*
 * Declares an empty interface with no methods or constants.
 */
package com.lorvelio.servernpc.Utils.Menus;

public interface MenuUtils {
}
