// Stand-in for the Mobile Ads load error (LoadAdError): a code and a message.
package j0;

public class l_2 {
    private final int code;
    private final String message;

    public l_2(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
