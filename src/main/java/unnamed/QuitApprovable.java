/*
 * Declares one boolean callback that answers a request to quit.
 */
package unnamed;

public interface QuitApprovable {
    boolean quitApprovalRequested();
}
