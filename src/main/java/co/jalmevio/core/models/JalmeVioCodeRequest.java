package co.jalmevio.core.models;

/**
 * Request that sends a code together with an aux value.
 */
public class JalmeVioCodeRequest {

    public String code;

    // Aux. could be device_id, phone_number or user_id
    public String aux;

    public JalmeVioCodeRequest(String code, String aux){
        this.code = code;
        this.aux = aux;
    }

}
