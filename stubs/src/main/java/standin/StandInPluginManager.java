// Part of the stand-in server that runs the plug-in (host side of the Bukkit stand-in), written from the plug-in's callers.
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

/** Keeps the registered @EventHandler methods and passes events to them by priority. */
public class StandInPluginManager implements PluginManager
{
    private static final class RegisteredHandler
    {
        final Listener listener;
        final Method method;
        final EventHandler annotation;
        final Plugin plugin;

        RegisteredHandler(Listener listener, Method method, EventHandler annotation, Plugin plugin)
        {
            this.listener = listener;
            this.method = method;
            this.annotation = annotation;
            this.plugin = plugin;
        }
    }

    private final List<RegisteredHandler> handlers = new CopyOnWriteArrayList<>();

    @Override
    public void registerEvents(Listener listener, Plugin plugin)
    {
        // Public methods (inherited ones too) and every method the class declares itself.
        Set<Method> methods = new LinkedHashSet<>(List.of(listener.getClass().getMethods()));
        methods.addAll(List.of(listener.getClass().getDeclaredMethods()));
        for (Method method : methods) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation == null || method.isBridge() || method.isSynthetic()) {continue;}
            if (method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                System.out.println("[SEVERE] " + plugin.getName() + " tried to register the handler " + method + " that does not take one event");
                continue;
            }
            method.setAccessible(true);
            handlers.add(new RegisteredHandler(listener, method, annotation, plugin));
        }
    }

    @Override
    public void callEvent(Event event)
    {
        for (EventPriority priority : EventPriority.values()) {
            for (RegisteredHandler handler : handlers) {
                if (handler.annotation.priority() != priority || !handler.method.getParameterTypes()[0].isInstance(event)) {continue;}
                if (handler.annotation.ignoreCancelled() && event instanceof Cancellable && ((Cancellable) event).isCancelled()) {continue;}
                try {
                    handler.method.invoke(handler.listener, event);
                } catch (InvocationTargetException e) {
                    System.out.println("[SEVERE] Could not pass event " + event.getEventName() + " to " + handler.plugin.getName());
                    e.getCause().printStackTrace(System.out);
                } catch (IllegalAccessException e) {
                    System.out.println("[SEVERE] Could not pass event " + event.getEventName() + " to " + handler.plugin.getName());
                    e.printStackTrace(System.out);
                }
            }
        }
    }
}
