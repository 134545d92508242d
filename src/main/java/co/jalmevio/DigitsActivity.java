/*
 * Declares an empty class with no fields or methods.
 */
package co.jalmevio;

public class DigitsActivity {
}
