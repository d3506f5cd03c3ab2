// Stand-in for a Minecraft server, which no reachable registry serves: it loads one plug-in from its
// plugin.yml, keeps the online players and the console, runs commands and fires chat events.
package standin;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class StandInServer implements Server, PluginManager {
	/** The console and the players: each message that reaches one is printed as [name] message. */
	class Sender implements Player, ConsoleCommandSender {
		final String name;
		final List<String> nodes; // null: every permission

		Sender(String name, List<String> nodes) {
			this.name = name;
			this.nodes = nodes;
		}

		public String getName() {
			return name;
		}

		public void sendMessage(String message) {
			out.println("[" + name + "] " + message);
		}

		public boolean hasPermission(String node) {
			return nodes == null || nodes.contains(node);
		}
	}

	final PrintStream out;
	final Sender console = new Sender("CONSOLE", null);
	final List<Sender> players = new ArrayList<>();
	final Map<Method, Listener> handlers = new LinkedHashMap<>();
	Map<String, ?> commands;
	JavaPlugin plugin;

	/** Each player is "name" or "name:node,node,...". */
	public StandInServer(PrintStream out, String... players) {
		this.out = out;
		for (String player : players) {
			String[] parts = player.split(":", 2);
			this.players.add(new Sender(parts[0], Arrays.asList(parts.length > 1 ? parts[1].split(",") : new String[0])));
		}
	}

	/** Reads plugin.yml through the loader, creates its main class and enables it. */
	public void load(ClassLoader loader) throws Exception {
		Map<String, ?> yml;
		try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
			yml = new Yaml().load(in);
		}
		commands = (Map<String, ?>) yml.get("commands");
		plugin = (JavaPlugin) loader.loadClass((String) yml.get("main")).getConstructor().newInstance();
		plugin.init(this);
		plugin.onEnable();
	}

	/** One typed line: "name: text" from that online player, any other line from the console. */
	public void handle(String line) throws Exception {
		Sender sender = console;
		String text = line;
		int colon = line.indexOf(": ");
		for (Sender player : players) {
			if (colon > 0 && player.name.equals(line.substring(0, colon))) {
				sender = player;
				text = line.substring(colon + 2);
			}
		}
		if (sender == console || text.startsWith("/")) {
			String[] words = text.replaceFirst("^/", "").split(" ");
			String name = words[0].toLowerCase();
			// Commands match by lowercased name alone; aliases from plugin.yml are not resolved as
			// Bukkit resolves them.
			if (commands.containsKey(name)) {
				// The boolean onCommand returns is ignored here, while Bukkit sends the command's
				// usage line when it is false.
				plugin.onCommand(sender, new Command(name), words[0], Arrays.copyOfRange(words, 1, words.length));
			} else {
				sender.sendMessage("Unknown command.");
			}
			return;
		}
		AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(sender);
		for (Map.Entry<Method, Listener> handler : handlers.entrySet()) {
			handler.getKey().invoke(handler.getValue(), event);
		}
		if (!event.isCancelled()) {
			String chat = "<" + sender.name + "> " + text;
			for (Sender player : players) {
				player.sendMessage(chat);
			}
			console.sendMessage(chat);
		}
	}

	public void registerEvents(Listener listener, Plugin plugin) {
		// Every public method annotated @EventHandler is kept, whatever event type it takes,
		// unlike Bukkit, which files each handler under its parameter's event class and calls it
		// only for that event.
		for (Method method : listener.getClass().getMethods()) {
			if (method.isAnnotationPresent(EventHandler.class)) {
				handlers.put(method, listener);
			}
		}
	}

	public PluginManager getPluginManager() {
		return this;
	}

	public Collection<? extends Player> getOnlinePlayers() {
		return players;
	}

	public ConsoleCommandSender getConsoleSender() {
		return console;
	}

	/** Arguments: the plug-in jar, then one per online player. Reads typed lines from standard input. */
	public static void main(String[] args) throws Exception {
		StandInServer server = new StandInServer(System.out, Arrays.copyOfRange(args, 1, args.length));
		server.load(new URLClassLoader(new URL[] {Path.of(args[0]).toUri().toURL()}, StandInServer.class.getClassLoader()));
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;) {
			server.handle(line);
		}
	}
}
