/*
 * Package-private holder for a session id, a token, two flags and a list of packet logs.
 */
package org.branelor.yunasoft.keion.mio;

import java.util.List;

public final class HduInfo {
    String sessionId;
    String token;
    boolean active;
    boolean connected;
    List<PacketLog> packets;
}
