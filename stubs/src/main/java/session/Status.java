// Stand-in for the consent SDK's status/error value: an int code.
package session;

public class Status {
    private final int code;

    public Status(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
