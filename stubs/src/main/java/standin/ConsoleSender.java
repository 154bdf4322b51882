// Part of the stand-in server that runs the plug-in (host side of the Bukkit stand-in), written from the plug-in's callers.
package standin;

import org.bukkit.command.ConsoleCommandSender;

/** The server console: may do everything, and prints what it is sent. */
public class ConsoleSender implements ConsoleCommandSender
{
    @Override
    public void sendMessage(String message)
    {
        System.out.println(message);
    }

    @Override
    public String getName()
    {
        return "CONSOLE";
    }

    @Override
    public boolean hasPermission(String permission)
    {
        return true;
    }
}
