/*
 * A checked exception type that adds no fields or constructors of its own.
 */
package com.quaterio.update;

public class UnknownProfileException extends Exception {

}
