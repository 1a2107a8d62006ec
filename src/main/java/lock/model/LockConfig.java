/*
 * Declares an empty configuration type with no fields or methods yet.
 */
package lock.model;

public class LockConfig {

}
