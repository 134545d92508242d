/*
 * Pairs a code with an aux string, both stored as given.
 */
package co.jalmevio.models;

public class JalmeVioCodeRequest {
    public String code;
    public String aux;

    public JalmeVioCodeRequest(String code, String aux){
        this.code = code;
        this.aux = aux;
    }
}
