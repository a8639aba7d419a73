/*
 * Declares an empty public class with no declared fields or methods.
 */
package com.selvoro.g1enem.app;

public class EnigmaEvent {
}
