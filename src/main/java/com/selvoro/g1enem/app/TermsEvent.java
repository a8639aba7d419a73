/*
 * Declares an empty class with no fields, constructors or methods.
 */
package com.selvoro.g1enem.app;

public class TermsEvent {
}
