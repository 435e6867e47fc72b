// The stand-in server's start (a stand-in for the Minecraft server): java -jar stubs.jar PLUGIN.jar… in a server
// folder. It loads the plugin jars, then runs console lines until stop or the end of input, at 20 ticks a second.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.bukkit.Server;

public class Main {
	public static void main(String[] args) throws Exception {
		Server server = new Server(new File("."));
		for (String jar : args) {
			server.load(new File(jar));
		}
		server.print("Done");
		BlockingQueue<String> lines = new LinkedBlockingQueue<>();
		Thread console = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
				for (String line; (line = in.readLine()) != null;) {
					lines.add(line);
				}
			} catch (IOException e) {
				// the end of input
			}
			lines.add("stop");
		});
		console.setDaemon(true);
		console.start();
		long nextTick = System.currentTimeMillis();
		for (String line; !"stop".equals(line = lines.poll(Math.max(0, nextTick - System.currentTimeMillis()), TimeUnit.MILLISECONDS));) {
			if (line != null) {
				server.dispatch(line);
			}
			for (; nextTick <= System.currentTimeMillis(); nextTick += 50) {
				server.getScheduler().tick(1);
			}
		}
		server.stop();
	}
}
