/*
 * Declares an empty public class named BigIntegers that has no members.
 */
package tech.elrator.kform.datatypes

public class BigIntegers
