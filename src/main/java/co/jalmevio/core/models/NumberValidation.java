/*
 * Holds a phone number, an email and a numeric code.
 */
package co.jalmevio.core.models;

public class NumberValidation {

    public String phoneNumber;
    public String email;
    public int code;

}
