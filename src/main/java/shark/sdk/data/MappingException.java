/*
 * A checked exception type with no extra fields or constructors.
 */
package shark.sdk.data;

public final class MappingException extends Exception {

}
