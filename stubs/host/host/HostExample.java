// The stand-in host's program (not Minecraft): starts the mod like a singleplayer game in the working
// directory (the game directory) and reads input lines until "quit" or the end of input.
package host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public final class HostExample {
    private HostExample() {
    }

    public static void main(String[] args) throws IOException {
        Host host = Host.start();
        host.tick();
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = input.readLine()) != null && !line.trim().equals("quit")) {
            if (!line.isBlank()) {
                host.run(line);
            }
        }
        host.quit();
        System.exit(0);
    }
}
