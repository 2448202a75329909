package cn.valmevex.mydoctor.framework;

/**
 * The server's error, sent as {"error": {"code": -4, "message": "..."}} with an HTTP status of
 * 400 or more.
 */
public class APIError {

    public int code;

    public String message;
}
