/*
 * Stand-in for the SMS billing service. No purchase can be paid here: every request is answered
 * unpaid, so nothing that a purchase would grant is ever granted.
 */
package unnamed;

public class ServerVerifier {

    /** Sends a purchase request; the answer is always unpaid (false). */
    public static boolean send(String ok, String cancel, String text) {
        return false;
    }
}
