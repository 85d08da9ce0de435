// Stand-in for the game's zombie.network.GameServer: whether this is a multiplayer server.
package zombie.network;

public class GameServer {
    public static boolean server;
}
