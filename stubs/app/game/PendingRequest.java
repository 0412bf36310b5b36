package app.game;

/**
 * STAND-IN for the SMS billing service, which is not rebuilt. The real request sent an SMS to a
 * billing number and reported the answer in tag (the sent message when paid) and done. This
 * stand-in sends nothing and answers UNPAID every time, at once. Only a test's own call may set
 * paid; nothing in src/main or any launcher sets it.
 */
public class PendingRequest {
    /** Set by a test only: while true, new requests answer paid. */
    public static boolean paid;
    public String tag;
    public boolean done;

    public PendingRequest(String phone, String message) {
        tag = paid ? message : "UNPAID";
        done = true;
    }
}
