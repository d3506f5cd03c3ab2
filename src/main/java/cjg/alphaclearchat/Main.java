/*
 * Adds an /acc (or /alphaclearchat) command that clears chat windows by sending a long run of
 * blank lines, and that can lock or unlock global chat. onEnable registers the class as its own
 * listener, so playerChat receives chat events. onCommand dispatches on args[0] and args[1], and
 * each branch checks its own permission node before it acts. The chatLocked flag is the only state
 * the two share: the lock and unlock subcommands set it, and the chat handler reads it to cancel
 * messages from players who lack a bypass node. Each clear, lock and unlock also sends a log line
 * to the console.
 */
package cjg.alphaclearchat;

import java.util.Iterator;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class Main extends JavaPlugin implements Listener {
	/**
	 * Put in front of every message the plugin sends, so all of its output carries the same
	 * colored tag.
	 */
	String prefix = "\u00A73[\u00A7fACC\u00A73] ";
	// Many blank lines that push older messages out of the visible chat window
	String clearString = "\n\u00A7\u00A7"
	+"\n\u00A7\u00A7"
	+"\n\u00A7\u00A7"
	+"\n\u00A7\u00A7"
	+"\n\u00A7\u00A7"
	+"\n\u00A7\u00A7"
	+"\n\u00A7\u00A7"
	+"\n\u00A7\u00A7"
	+"\n\u00A7\u00A7"
	+"\n\u00A7\u00A7"
	+"\n\u00A7\u00A7"
	+"\n\u00A7\u00A7"
	+"\n\u00A7\u00A7"
	+"\n\u00A7\u00A7"
	+"\n\u00A7\u00A7"
	+"\n\u00A7\u00A7"
	+"\n\u00A7\u00A7"
	+"\n\u00A7\u00A7"
	+"\n\u00A7\u00A7"
	+"\n\u00A7\u00A7"
	+"\n\u00A7\u00A7"
	+"\n\u00A7\u00A7"
	+"\n\u00A7\u00A7"
	+"\n\u00A7\u00A7"
	+"\n\u00A7\u00A7"
	+"\n\u00A7\u00A7"
	+"\n\u00A7\u00A7"
	+"\n\u00A7\u00A7"
	+"\n\u00A7\u00A7"
	+"\n\u00A7\u00A7"
	+"\n\u00A7\u00A7"
	+"\n\u00A7\u00A7"
	+"\n\u00A7\u00A7"
	+"\n\u00A7\u00A7"
	+"\n\u00A7\u00A7"
	+"\n\u00A7\u00A7"
	+"\n\u00A7\u00A7"
	+"\n\u00A7\u00A7"
	+"\n\u00A7\u00A7"
	+"\n\u00A7\u00A7"
	+"\n\u00A7\u00A7"
	+"\n\u00A7\u00A7"
	+"\n\u00A7\u00A7"
	+"\n\u00A7\u00A7"
	+"\n\u00A7\u00A7"
	+"\n\u00A7\u00A7"
	+"\n\u00A7\u00A7"
	+"\n\u00A7\u00A7"
	+"\n\u00A7\u00A7"
	+"\n\u00A7\u00A7"
	+"\n\u00A7\u00A7"
	+"\n\u00A7\u00A7"
	+"\n\u00A7\u00A7"
	+"\n\u00A7\u00A7"
	+"\n\u00A7\u00A7"
	+"\n\u00A7\u00A7"
	+"\n\u00A7\u00A7"
	+"\n\u00A7\u00A7"
	+"\n\u00A7\u00A7"
	+"\n\u00A7\u00A7"
	+"\n\u00A7\u00A7"
	+"\n\u00A7\u00A7"
	+"\n\u00A7\u00A7"
	+"\n\u00A7\u00A7"
	+"\n\u00A7\u00A7"
	+"\n\u00A7\u00A7"
	+"\n\u00A7\u00A7"
	+"\n\u00A7\u00A7"
	+"\n\u00A7\u00A7"
	+"\n\u00A7\u00A7"
	+"\n\u00A7\u00A7"
	+"\n\u00A7\u00A7"
	+"\n\u00A7\u00A7"
	+"\n\u00A7\u00A7"
	+"\n\u00A7\u00A7"
	+"\n\u00A7\u00A7"
	+"\n\u00A7\u00A7"
	+"\n\u00A7\u00A7"
	+"\n\u00A7\u00A7"
	+"\n\u00A7\u00A7"
	+"\n\u00A7\u00A7"
	+"\n\u00A7\u00A7"
	+"\n";
	/**
	 * Only read when helpString is built, so changing it after construction would not change the
	 * help text.
	 */
	String version = "V1.0";
	String helpString = prefix +"\u00A7f"+version+" commands" + "\n"
					  + "\u00A7b/acc \u00A7fand \u00A7b/acc help \u00A7f- display this text." +"\n"
					  + "\u00A7b/acc clear self \u00A7f- clear your own chat." +"\n"
					  + "\u00A7b/acc clear global \u00A7f- clear global chat." +"\n"
					  + "\u00A7b/acc clear <username> \u00A7f- clears the specified player's chat." +"\n"
					  + "\u00A7b/acc lock \u00A7f- locks global chat." +"\n"
					  + "\u00A7b/acc unlock \u00A7f- unlocks global chat.";
	/**
	 * Starts unlocked on every enable. Only the lock and unlock subcommands write it, and
	 * playerChat reads it on each chat event.
	 */
	boolean chatLocked = false;
	boolean hello = true;
    public void onEnable(){
    	// The class passes itself as both listener and plugin. Without this call the @EventHandler
    	// method never runs and locking chat would have no effect.
    	getServer().getPluginManager().registerEvents(this, this);
    }
    
    public void onDisable(){
    }
    /**
     * Shared reply for each permission failure in onCommand, so the wording stays the same across
     * branches.
     */
    public void noPerm(CommandSender p){
    	p.sendMessage(prefix + "\u00A7fYou don't have permission.");
    }
    
    
    
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args){
		// Any other command name falls through to return false, which Bukkit treats as a failed
		// command and answers with its usage text.
		if(command.getName().equalsIgnoreCase("acc") || command.getName().equalsIgnoreCase("alphaclearchat")){
			// This is a broad gate: holding any single acc node lets the sender reach every
			// subcommand. Each subcommand then checks its own node again, and the clear branches
			// accept acc.clear.* and acc.* too.
			if(sender.hasPermission("acc.*") || sender.hasPermission("acc.clear.*") || sender.hasPermission("acc.clear.self") || sender.hasPermission("acc.clear.global") || sender.hasPermission("acc.clear.others") || sender.hasPermission("acc.lockunlock")){
				if(args.length>0){
					if(args[0].equalsIgnoreCase("clear")){
						if(args.length>1){
							// Only the exact words self and global are matched here. Any other
							// second argument, such as a player name, drops to the final else and
							// is looked up among the online players.
							if(args[1].equalsIgnoreCase("self")){
								if(sender.hasPermission("acc.*") || sender.hasPermission("acc.clear.*") || sender.hasPermission("acc.clear.self")){
									// A sender named CONSOLE is refused, because the console has
									// no chat window to clear.
									if(sender.getName()!="CONSOLE"){
										sender.sendMessage(clearString + prefix + "\u00A7fPersonal chat cleared.");
										getServer().getConsoleSender().sendMessage(prefix +"\u00A7b" + sender.getName() + "\u00A7f cleared their personal chat.");
									} else{
										sender.sendMessage(prefix + "\u00A7fCan't clear Console, nice try!");
									}
								} else{
									noPerm(sender);
								}
							} else if(args[1].equalsIgnoreCase("global")){
								if(sender.hasPermission("acc.*") || sender.hasPermission("acc.clear.*") || sender.hasPermission("acc.clear.global")){
									for(Player p: getServer().getOnlinePlayers()){
										// When the sender is the console, the trailing check is
										// false, so every online player gets the clearing lines,
										// immune players included. Otherwise the sender and
										// players holding acc.clearimmune or acc.* only see a
										// notice naming the sender.
										if((p.getName() == "CONSOLE" || p.getName() == sender.getName() || p.hasPermission("acc.clearimmune") || p.hasPermission("acc.*")) &! sender.getName().equalsIgnoreCase("CONSOLE")){
											p.sendMessage(prefix + "\u00A7fGlobal chat has been cleared by \u00A7b" + sender.getName() + "\u00A7f.");
										} else{
											p.sendMessage(clearString + prefix + "\u00A7fGlobal chat has been cleared." );
										}
									}
									getServer().getConsoleSender().sendMessage(prefix + "\u00A7fGlobal chat has been cleared by \u00A7b" + sender.getName() + "\u00A7f.");
								} else{
									noPerm(sender);
								}
							} else {
								if(sender.hasPermission("acc.*") || sender.hasPermission("acc.clear.*") || sender.hasPermission("acc.clear.others")){
									// Stays true unless some online name matches args[1] ignoring
									// case. The break stops the search at the first match, so only
									// one player is ever cleared.
									boolean noResult = true;
									for(Player p:getServer().getOnlinePlayers()){
										if(args[1].equalsIgnoreCase(p.getName().toLowerCase())){
											noResult = false;
											// The target is cleared if it holds neither immunity
											// node, or if the sender is the console. For example,
											// sender Alex typing /acc clear alex passes by the
											// last test even when Alex is immune.
											if((p.getName() != "CONSOLE" && p.getName() != sender.getName() && !p.hasPermission("acc.clearimmune") && !p.hasPermission("acc.*")) || sender.getName().equalsIgnoreCase("CONSOLE") || args[1].equalsIgnoreCase(sender.getName())){
												p.sendMessage(clearString + prefix + "\u00A7fYour chat has been cleared.");
												getServer().getConsoleSender().sendMessage(prefix +"\u00A7f" + p.getName() + "'s chat has been cleared by \u00A7b" + sender.getName() + "\u00A7f.");
											} else{
												sender.sendMessage(prefix+"\u00A7fYou can't clear that person's chat.");
											}
											break;
										}
									}
									if(noResult){
										// Reached only when no online player matched, so a
										// mistyped or offline name gets this message.
										sender.sendMessage(prefix + "\u00A7fInvalid target.  Please use specify \u00A7bself\u00A7f, \u00A7bglobal\u00A7f, or a player's \u00A7busername\u00A7f.");
									}
								} else{
									noPerm(sender);
								}
							}
						} else{
							sender.sendMessage(prefix + "\u00A7fPlease specify a target to clear.");
						}
					} else if(args[0].equalsIgnoreCase("lock")){
						if(sender.hasPermission("acc.*")||sender.hasPermission("acc.lockunlock")){
							// Locking twice is refused with a hint rather than broadcasting again,
							// so players see the lock notice once per lock.
							if(chatLocked!=true){
								for (Player p: getServer().getOnlinePlayers()){
									// Players who could bypass the lock (acc.lockunlock, acc.*,
									// acc.lockimmune) are told who locked chat. Everyone else gets
									// the plain notice.
									if(p.getName() != "CONSOLE" && p.getName() != sender.getName() && !p.hasPermission("acc.lockunlock") && !p.hasPermission("acc.*") && !p.hasPermission("acc.lockimmune")){
										p.sendMessage(prefix + "\u00A7fGlobal chat has been \u00A7clocked\u00A7f.");
									} else{
										p.sendMessage(prefix + "\u00A7fGlobal chat has been \u00A7clocked \u00A7fby \u00A7b" + sender.getName() + "\u00A7f.");
									}
								}
								getServer().getConsoleSender().sendMessage(prefix + "\u00A7fGlobal chat has been \u00A7clocked \u00A7fby \u00A7b" + sender.getName() + "\u00A7f.");
								// The flag is set only after everyone has been told. From here
								// playerChat starts cancelling messages.
								chatLocked = true;
							} else{
								sender.sendMessage(prefix + "\u00A7fChat is already locked.  Use \u00A7b/" + command.getName()+" unlock \u00A7fto unlock it.");
							}
						} else{
							noPerm(sender);
						}
					} else if(args[0].equalsIgnoreCase("unlock")){
						if(sender.hasPermission("acc.*") || sender.hasPermission("acc.lockunlock")){
							// Mirrors the lock branch: nothing is broadcast and the flag stays
							// false unless chat is currently locked.
							if(chatLocked==true){
								for (Player p: getServer().getOnlinePlayers()){
									if(p.getName() != "CONSOLE" && p.getName() != sender.getName() && !p.hasPermission("acc.lockunlock") && !p.hasPermission("acc.*") && !p.hasPermission("acc.lockimmune")){
										p.sendMessage(prefix + "\u00A7fGlobal chat has been \u00A7aunlocked\u00A7f.");
									} else{
										p.sendMessage(prefix + "\u00A7fGlobal chat was \u00A7aunlocked \u00A7fby \u00A7b" + sender.getName() + "\u00A7f.");
									}
								}
								getServer().getConsoleSender().sendMessage(prefix + "\u00A7fGlobal chat was \u00A7aunlocked \u00A7fby \u00A7b" + sender.getName() + "\u00A7f.");
								chatLocked = false;
							} else{
								sender.sendMessage(prefix + "\u00A7fGlobal chat is already unlocked.  Use \u00A7b/" + command.getName()+" lock \u00A7fto lock it.");
							}
						} else{
							noPerm(sender);
						}
					} else if(args[0].equalsIgnoreCase("help")){
						sender.sendMessage(helpString);
					} else{
						sender.sendMessage(prefix + "\u00A7fInvalid argument.  Do \u00A7b/acc help \u00A7for a list of commands.");
					}
				} else{
					// With no arguments the help text is shown, just as for /acc help.
					sender.sendMessage(helpString);
				}
				// Returns true for every handled path, including bad subcommands, so Bukkit never
				// adds its own usage text once the command name matched.
				return true;
			} else{
				noPerm(sender);
				return true;
			}
		}
		return false;
	}
    
	@EventHandler
	public void playerChat(AsyncPlayerChatEvent e){
		Player p = e.getPlayer();
		if(chatLocked == true){
			// Players holding acc.lockunlock, acc.*, or acc.lockimmune can still talk while chat
			// is locked. Cancelling the event stops everyone else's message from being sent to the
			// server.
			if (p.getName() != "CONSOLE" && !p.hasPermission("acc.lockunlock") && !p.hasPermission("acc.*") && !p.hasPermission("acc.lockimmune")){
				e.setCancelled(true);
			}
		}
	}
}
