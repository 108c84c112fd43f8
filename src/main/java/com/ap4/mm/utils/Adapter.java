/*
 * Declares an empty interface with no members that any class may implement.
 */
package com.ap4.mm.utils;

public interface Adapter {
}
