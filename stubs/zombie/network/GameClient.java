// Stand-in for the game's zombie.network.GameClient: whether this is a multiplayer client; records the commands it sends.
package zombie.network;

import java.util.ArrayList;
import java.util.List;

import se.krka.kahlua.vm.KahluaTable;
import zombie.characters.IsoPlayer;

public class GameClient {
    public static boolean client;
    public static GameClient instance = new GameClient();
    /** Commands sent: {player, module, command, args}. */
    public static final List<Object[]> sent = new ArrayList<>();

    public void sendClientCommand(IsoPlayer player, String module, String command, KahluaTable args) {
        sent.add(new Object[] {player, module, command, args});
    }
}
