/*
 * Groups a phone number, a numeric code and an email into one message.
 */
package co.jalmevio.models;

public class NumberValidation {
    public String phoneNumber;
    public int code;
    public String email;
}
