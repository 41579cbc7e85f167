/*
 * Declares an empty public class; it has no members of its own.
 */
package com.milerio.reader.vup;

public class  Converter{
}
