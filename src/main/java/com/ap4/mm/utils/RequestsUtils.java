/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package com.ap4.mm.utils;

public class RequestsUtils {
}
