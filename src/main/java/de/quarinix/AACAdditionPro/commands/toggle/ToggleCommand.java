/*
 * Implements a player command that sets or flips one boolean field of the sender's per-player
 * check data and reports the resulting state in a colored chat message. execute looks up the data,
 * chooses between an explicit set and a flip, writes the field through MemberResolver by numeric
 * id, and hands the new value to sendStatus, which builds the message through a chain of append
 * helpers. Each library call goes through a private static helper that links a call site on first
 * use, caches it (or the linkage error) in its own slot of the shared CallSiteLinkage.cells array,
 * and then calls its target with invokeExact. Slot 1 holds the bootstrap handle that every other
 * slot needs, so it is resolved first, from inside the other helpers.
 */
package de.quarinix.AACAdditionPro.commands.toggle;

import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import de.quarinix.AACAdditionPro.CommandPermission;
import de.quarinix.AACAdditionPro.commands.Command2;
import de.quarinix.AACAdditionPro.data.PlayerCheckData;
import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Command whose behavior and reply depend entirely on values resolved at runtime through
 * MemberResolver and the linked call sites below.
 */
public final class ToggleCommand extends Command2
{
    public ToggleCommand()
    {
        // The CommandPermission is read from a static field when the constructor runs, so a failed
        // lookup or a failed cast surfaces when the command object is created, not when it is
        // executed.
        super(AesCipher.decrypt(""), (byte) 0, true, (CommandPermission) MemberResolver.getStaticFieldValue(-1832813134), AesCipher.decrypt(""));
    }

    /**
     * The sender must be a Player, because it is cast without a check, and any throwable raised on
     * the way is rethrown unchanged through rethrow.
     */
    @Override
    protected void execute(CommandSender sender, LinkedList arguments)
    {
        try {
            final PlayerCheckData playerData = findPlayerData(((Player) sender).getUniqueId());
            // With no stored data for the player, the command ends silently: nothing is written
            // and no message is sent.
            if (playerData == null) return;
            // With exactly one argument the flag is set explicitly, otherwise its current state is toggled.
            if (listSize(arguments) == 1) {
                // Turn on.
                if (isEqualForEnable(AesCipher.decrypt(""), (String) firstArgumentForEnable(arguments))) {
                  // The flag is stored only after the argument matches, so a single argument that
                  // matches neither branch leaves the flag unchanged and sends no reply.
                  MemberResolver.setFieldValue(playerData, 334527918, true);
                    // The reply reports the constant just written, not a value read back from the
                    // field.
                    sendStatus(sender, true);
                }

                // Turn off.
                else if (isEqualForDisable(AesCipher.decrypt(""), (String) firstArgumentForDisable(arguments))) {
                  // Same field id as the enable branch, so both explicit forms and the flip act on
                  // one shared flag.
                  MemberResolver.setFieldValue(playerData, 334527918, false);
                    sendStatus(sender, false);
                }
            } else {
              // Zero arguments or two or more take this path, and any extra arguments are ignored;
              // for example a stored false becomes true. The value is cast to Boolean and unboxed,
              // so the field must already hold a non-null value.
              MemberResolver.setFieldValue(playerData, 334527918, !(Boolean)MemberResolver.getFieldValue(playerData, 334527918));
                // The field is read again after the write, so the message shows what was actually
                // stored.
                sendStatus(sender, (Boolean)MemberResolver.getFieldValue(playerData, 334527918));
            }
        } catch (java.lang.Throwable t) {
            // Checked and unchecked throwables alike leave execute unwrapped.
            throw rethrow(t);
        }
    }

    /**
     * Calls nest, so the innermost runs first: the prefix from a static field, then its color,
     * then a fixed text, then the status part. The status part is built in its own StringBuilder
     * with its own color and turned into a String before being appended, with separate colors and
     * texts for the enabled and disabled cases.
     */
    private void sendStatus(CommandSender sender, boolean activated)
    {
        // Exactly one message is sent per call, whichever state is reported.
        sender.sendMessage(
            messageToString(appendStatusText(appendPrefixText(appendPrefixColor(appendPrefix(new StringBuilder(),
                (String)MemberResolver.getStaticFieldValue(-1612218963)), (ChatColor)MemberResolver.getStaticFieldValue(-2072937030)),
                AesCipher.decrypt("")),
                activated
                    ? enabledToString(appendEnabledText(appendEnabledColor(new StringBuilder(), (ChatColor)MemberResolver.getStaticFieldValue(-273187412)),
                        AesCipher.decrypt("")))
                    : disabledToString(appendDisabledText(appendDisabledColor(new StringBuilder(), (ChatColor)MemberResolver.getStaticFieldValue(-804815445)),
                        AesCipher.decrypt(""))))));
    }

    /**
     * The list from asList is copied into a new ArrayList, so each call returns a fresh list of
     * two entries that callers can change without affecting later calls.
     */
    protected ArrayList getAliases()
    {
        return new ArrayList<>(asList(new String[]{AesCipher.decrypt(""), AesCipher.decrypt("")}));
    }

    @Override
    protected List getTabCompletions()
    {
        // Tab completion offers exactly the alias list and builds a new copy on every call.
        return getAliases();
    }
    
    // Bootstrap for the dynamic call sites: the method id is passed as a base-32 string.
    private static java.lang.Object bootstrap(java.lang.Object obj, java.lang.Object obj2, java.lang.Object obj3) {
      try {
         if (false) {
            throw (java.lang.ClassNotFoundException) null;
         }
         // The call-site name is parsed as a base-32 integer, so "10" gives id 32. The method
         // found for that id is unreflected through the caller's lookup and adapted to the
         // requested type. A ConstantCallSite never changes its target once it is linked.
         return new java.lang.invoke.ConstantCallSite(((java.lang.invoke.MethodHandles.Lookup) obj)
               .unreflect(MemberResolver.findMethod(Integer.valueOf((java.lang.String) obj2, 32)))
               .asType((java.lang.invoke.MethodType) obj3));
      } catch (java.lang.ClassNotFoundException | java.lang.IllegalAccessException e) {
         // Reflection failures become BootstrapMethodError, which CallSiteLinkage.site passes on
         // unchanged because it is an Error.
         throw new java.lang.BootstrapMethodError(e);
      }
   }
   
   /**
    * T is inferred as an unchecked type at the call site, so checked throwables pass without being
    * declared. The method never returns normally, and the declared return type only lets callers
    * write "throw rethrow(t)".
    */
   private static <T extends java.lang.Throwable> java.lang.RuntimeException rethrow(java.lang.Throwable throwable) throws T{
      throw ((T)throwable);
   }

   /**
    * Slot 0. On first use the call site is linked and stored. If linking throws a LinkageError,
    * that error is stored instead, so later calls rethrow the same error without trying to link
    * again. When two threads race, keep preserves the first stored entry and both threads use it.
    */
   private static de.quarinix.AACAdditionPro.data.PlayerCheckData findPlayerData(final java.lang.Object object) {
      CallSiteLinkage c = (CallSiteLinkage)CallSiteLinkage.cells.get(0);
      if (c == null) {
         try {
            c = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(),
                  MethodHandles.lookup(), "",
                  playerDataLookupType()), (LinkageError)null);
         } catch (LinkageError e) {
            c = CallSiteLinkage.keep(0, (java.lang.Object) null, e);
         }
      }
      try {
         // invokeExact needs the exact static signature (Object)PlayerCheckData that
         // playerDataLookupType declared. Changing the argument type or the cast would throw
         // WrongMethodTypeException at call time.
         return (de.quarinix.AACAdditionPro.data.PlayerCheckData) ((java.lang.invoke.CallSite) c.get()).getTarget().invokeExact(object);
      } catch (java.lang.Throwable e) {
         // Failures from the target are rethrown as they are, with no wrapping.
         throw CallSiteLinkage.pass(e);
      }
   }
   
   /**
    * Slot 1 holds a handle to a static method of this class, typed by bootstrapType. Every other
    * helper calls this method while linking, so it must resolve before any of them can work.
    */
   private static java.lang.invoke.MethodHandle bootstrapHandle() {
      de.quarinix.AACAdditionPro.commands.toggle.ToggleCommand.CallSiteLinkage c = (de.quarinix.AACAdditionPro.commands.toggle.ToggleCommand.CallSiteLinkage) de.quarinix.AACAdditionPro.commands.toggle.ToggleCommand.CallSiteLinkage.cells.get(1);
      if (c == null) {
         try {
            c = CallSiteLinkage.keep(1, MethodHandles.lookup()
               .findStatic(de.quarinix.AACAdditionPro.commands.toggle.ToggleCommand.class, "", 
                     bootstrapType()),
                  null);
         } catch (java.lang.ReflectiveOperationException e) {
            // Reflective failures are turned into LinkageErrors so they can be cached like the
            // errors caught below.
            c = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
         } catch (java.lang.LinkageError e) {
            c = CallSiteLinkage.keep(1, (java.lang.Object) null, e);
         }
      }
      // get rethrows a cached error, so a failed lookup fails every helper that links through it,
      // every time.
      return (java.lang.invoke.MethodHandle) c.get();
   }

   /**
    * Three Object parameters returning Object, matching bootstrap's declared signature, which
    * findStatic requires exactly.
    */
   private static java.lang.invoke.MethodType bootstrapType() {
      java.lang.Class<?>[] parameterTypes = new java.lang.Class[3];
        parameterTypes[0] = java.lang.Object.class;
      parameterTypes[1] = java.lang.Object.class;
        parameterTypes[2] = java.lang.Object.class;
        return java.lang.invoke.MethodType.methodType(java.lang.Object.class, parameterTypes);
   }
   
   /**
    * site compares the linked target's type against this value with equals, so it must match the
    * invokeExact call in findPlayerData exactly.
    */
   private static java.lang.invoke.MethodType playerDataLookupType() {
      java.lang.Class<?>[] parameterTypes = new java.lang.Class[1];
        parameterTypes[0] = java.lang.Object.class;
        return java.lang.invoke.MethodType.methodType(de.quarinix.AACAdditionPro.data.PlayerCheckData.class,
              parameterTypes);
   }
   
   /**
    * Slot 2, returning a primitive int; execute compares the result with 1 to choose between
    * setting and flipping.
    */
   private static int listSize(java.lang.Object object) {
      CallSiteLinkage c = (CallSiteLinkage)CallSiteLinkage.cells.get(2);
      if (c == null) {
         try {
            c = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(),
                  MethodHandles.lookup(), "",
                  intUnaryType()), (LinkageError)null);
         } catch (LinkageError e) {
            c = CallSiteLinkage.keep(2, (java.lang.Object) null, e);
         }
      }
      try {
         return (int) ((java.lang.invoke.CallSite) c.get()).getTarget().invokeExact(object);
      } catch (java.lang.Throwable e) {
         throw CallSiteLinkage.pass(e);
      }
   }
   
   /**
    * Integer.TYPE is primitive int, so the linked target must produce int rather than a boxed
    * Integer.
    */
   private static java.lang.invoke.MethodType intUnaryType() {
      java.lang.Class<?>[] parameterTypes = new java.lang.Class[1];
        parameterTypes[0] = java.lang.Object.class;
        return java.lang.invoke.MethodType.methodType(java.lang.Integer.TYPE, parameterTypes);
   }
   
   /**
    * Slot 3 takes two Object arguments and returns a primitive boolean; it decides whether execute
    * takes the enable branch.
    */
   private static boolean isEqualForEnable(java.lang.Object object, java.lang.Object object2) {
      CallSiteLinkage c = (CallSiteLinkage)CallSiteLinkage.cells.get(3);
      if (c == null) {
         try {
            c = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(),
                  MethodHandles.lookup(), "",
                  booleanBinaryType()), (LinkageError)null);
         } catch (LinkageError e) {
            c = CallSiteLinkage.keep(3, (java.lang.Object) null, e);
         }
      }
      try {
         return (boolean) ((java.lang.invoke.CallSite) c.get()).getTarget().invokeExact(object, object2);
      } catch (java.lang.Throwable e) {
         throw CallSiteLinkage.pass(e);
      }
   }
   
   /**
    * Boolean.TYPE makes the return type primitive boolean, matching the (boolean) cast in the
    * helpers that use it.
    */
   private static java.lang.invoke.MethodType booleanBinaryType() {
      java.lang.Class<?>[] parameterTypes = new java.lang.Class[2];
        parameterTypes[0] = java.lang.Object.class;
      parameterTypes[1] = java.lang.Object.class;
        return java.lang.invoke.MethodType.methodType(java.lang.Boolean.TYPE, parameterTypes);
   }
   
   /**
    * Slot 4. Its result is cast to String by the caller, so the target must return a String or
    * null.
    */
   private static java.lang.Object firstArgumentForEnable(java.lang.Object object) {
      CallSiteLinkage c = (CallSiteLinkage)CallSiteLinkage.cells.get(4);
      if (c == null) {
         try {
            c = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(),
                  MethodHandles.lookup(), "",
                  objectUnaryType()), (LinkageError)null);
         } catch (LinkageError e) {
            c = CallSiteLinkage.keep(4, (java.lang.Object) null, e);
         }
      }
      try {
         return (java.lang.Object) ((java.lang.invoke.CallSite) c.get()).getTarget().invokeExact(object);
      } catch (java.lang.Throwable e) {
         throw CallSiteLinkage.pass(e);
      }
   }
   
   /**
    * Shared by the two first-argument helpers, each of which still links its own call site in its
    * own slot.
    */
   private static java.lang.invoke.MethodType objectUnaryType() {
      java.lang.Class<?>[] parameterTypes = new java.lang.Class[1];
        parameterTypes[0] = java.lang.Object.class;
        return java.lang.invoke.MethodType.methodType(java.lang.Object.class, parameterTypes);
   }
   
   /**
    * Slot 5 uses the same type as slot 3 but is a separate cache entry, linked and stored
    * independently.
    */
   private static boolean isEqualForDisable(java.lang.Object object, java.lang.Object object2) {
      CallSiteLinkage c = (CallSiteLinkage)CallSiteLinkage.cells.get(5);
      if (c == null) {
         try {
            c = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(),
                  MethodHandles.lookup(), "",
                  booleanBinaryType()), (LinkageError)null);
         } catch (LinkageError e) {
            c = CallSiteLinkage.keep(5, (java.lang.Object) null, e);
         }
      }
      try {
         return (boolean) ((java.lang.invoke.CallSite) c.get()).getTarget().invokeExact(object, object2);
      } catch (java.lang.Throwable e) {
         throw CallSiteLinkage.pass(e);
      }
   }
   
   /**
    * Slot 6, the first-argument lookup used by the disable branch.
    */
   private static java.lang.Object firstArgumentForDisable(java.lang.Object object) {
      CallSiteLinkage c = (CallSiteLinkage)CallSiteLinkage.cells.get(6);
      if (c == null) {
         try {
            c = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(),
                  MethodHandles.lookup(), "",
                  objectUnaryType()), (LinkageError)null);
         } catch (LinkageError e) {
            c = CallSiteLinkage.keep(6, (java.lang.Object) null, e);
         }
      }
      try {
         return (java.lang.Object) ((java.lang.invoke.CallSite) c.get()).getTarget().invokeExact(object);
      } catch (java.lang.Throwable e) {
         throw CallSiteLinkage.pass(e);
      }
   }
   
   /**
    * Slot 7 turns the fully built message into the String passed to sendMessage.
    */
   private static java.lang.String messageToString(java.lang.Object object) {
      CallSiteLinkage c = (CallSiteLinkage)CallSiteLinkage.cells.get(7);
      if (c == null) {
         try {
            c = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(),
                  MethodHandles.lookup(), "",
                  stringUnaryType()), (LinkageError)null);
         } catch (LinkageError e) {
            c = CallSiteLinkage.keep(7, (java.lang.Object) null, e);
         }
      }
      try {
         return (java.lang.String) ((java.lang.invoke.CallSite) c.get()).getTarget().invokeExact(object);
      } catch (java.lang.Throwable e) {
         throw CallSiteLinkage.pass(e);
      }
   }
   
   /**
    * (Object)String type, shared by the three helpers that turn a builder into a String.
    */
   private static java.lang.invoke.MethodType stringUnaryType() {
      java.lang.Class<?>[] parameterTypes = new java.lang.Class[1];
        parameterTypes[0] = java.lang.Object.class;
        return java.lang.invoke.MethodType.methodType(java.lang.String.class, parameterTypes);
   }
   
   /**
    * Slot 8 appends the finished status String, the last step of the outer chain in sendStatus.
    */
   private static java.lang.StringBuilder appendStatusText(java.lang.Object object, java.lang.Object object2) {
      CallSiteLinkage c = (CallSiteLinkage)CallSiteLinkage.cells.get(8);
      if (c == null) {
         try {
            c = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(),
                  MethodHandles.lookup(), "",
                  builderBinaryType()), (LinkageError)null);
         } catch (LinkageError e) {
            c = CallSiteLinkage.keep(8, (java.lang.Object) null, e);
         }
      }
      try {
         return (java.lang.StringBuilder) ((java.lang.invoke.CallSite) c.get()).getTarget().invokeExact(object,
               object2);
      } catch (java.lang.Throwable e) {
         throw CallSiteLinkage.pass(e);
      }
   }
   
   /**
    * Both parameters are Object so callers can pass a StringBuilder with a String or ChatColor
    * without casting; bootstrap's asType adapts the target to this type.
    */
   private static java.lang.invoke.MethodType builderBinaryType() {
      java.lang.Class<?>[] parameterTypes = new java.lang.Class[2];
        parameterTypes[0] = java.lang.Object.class;
      parameterTypes[1] = java.lang.Object.class;
        return java.lang.invoke.MethodType.methodType(java.lang.StringBuilder.class, parameterTypes);
   }
   
   /**
    * Slot 9 appends the fixed text that follows the colored prefix.
    */
   private static java.lang.StringBuilder appendPrefixText(java.lang.Object object, java.lang.Object object2) {
      CallSiteLinkage c = (CallSiteLinkage)CallSiteLinkage.cells.get(9);
      if (c == null) {
         try {
            c = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle(),
                  MethodHandles.lookup(), "",
                  builderBinaryType()), (LinkageError)null);
         } catch (LinkageError e) {
            c = CallSiteLinkage.keep(9, (java.lang.Object) null, e);
         }
      }
      try {
         return (java.lang.StringBuilder) ((java.lang.invoke.CallSite) c.get()).getTarget().invokeExact(object,
               object2);
      } catch (java.lang.Throwable e) {
         throw CallSiteLinkage.pass(e);
      }
   }
   
   /**
    * Slot 10 appends the prefix color after the prefix string.
    */
   private static java.lang.StringBuilder appendPrefixColor(java.lang.Object object, java.lang.Object object2) {
      CallSiteLinkage c = (CallSiteLinkage)CallSiteLinkage.cells.get(10);
      if (c == null) {
         try {
            c = CallSiteLinkage.keep(10, CallSiteLinkage.site(bootstrapHandle(),
                  MethodHandles.lookup(), "",
                  builderBinaryType()), (LinkageError)null);
         } catch (LinkageError e) {
            c = CallSiteLinkage.keep(10, (java.lang.Object) null, e);
         }
      }
      try {
         return (java.lang.StringBuilder) ((java.lang.invoke.CallSite) c.get()).getTarget().invokeExact(object,
               object2);
      } catch (java.lang.Throwable e) {
         throw CallSiteLinkage.pass(e);
      }
   }
   
   /**
    * Slot 11 is the first step of the outer chain and receives the empty StringBuilder created in
    * sendStatus.
    */
   private static java.lang.StringBuilder appendPrefix(java.lang.Object object, java.lang.Object object2) {
      CallSiteLinkage c = (CallSiteLinkage)CallSiteLinkage.cells.get(11);
      if (c == null) {
         try {
            c = CallSiteLinkage.keep(11, CallSiteLinkage.site(bootstrapHandle(),
                  MethodHandles.lookup(), "",
                  builderBinaryType()), (LinkageError)null);
         } catch (LinkageError e) {
            c = CallSiteLinkage.keep(11, (java.lang.Object) null, e);
         }
      }
      try {
         return (java.lang.StringBuilder) ((java.lang.invoke.CallSite) c.get()).getTarget().invokeExact(object,
               object2);
      } catch (java.lang.Throwable e) {
         throw CallSiteLinkage.pass(e);
      }
   }
   
   /**
    * Slot 12 turns the enabled part into a String before it is appended to the outer message.
    */
   private static java.lang.String enabledToString(java.lang.Object object) {
      CallSiteLinkage c = (CallSiteLinkage)CallSiteLinkage.cells.get(12);
      if (c == null) {
         try {
            c = CallSiteLinkage.keep(12, CallSiteLinkage.site(bootstrapHandle(),
                  MethodHandles.lookup(), "",
                  stringUnaryType()), (LinkageError)null);
         } catch (LinkageError e) {
            c = CallSiteLinkage.keep(12, (java.lang.Object) null, e);
         }
      }
      try {
         return (java.lang.String) ((java.lang.invoke.CallSite) c.get()).getTarget().invokeExact(object);
      } catch (java.lang.Throwable e) {
         throw CallSiteLinkage.pass(e);
      }
   }
   
   /**
    * Slot 13 appends the enabled text after its color.
    */
   private static java.lang.StringBuilder appendEnabledText(java.lang.Object object, java.lang.Object object2) {
      CallSiteLinkage c = (CallSiteLinkage)CallSiteLinkage.cells.get(13);
      if (c == null) {
         try {
            c = CallSiteLinkage.keep(13, CallSiteLinkage.site(bootstrapHandle(),
                  MethodHandles.lookup(), "",
                  builderBinaryType()), (LinkageError)null);
         } catch (LinkageError e) {
            c = CallSiteLinkage.keep(13, (java.lang.Object) null, e);
         }
      }
      try {
         return (java.lang.StringBuilder) ((java.lang.invoke.CallSite) c.get()).getTarget().invokeExact(object,
               object2);
      } catch (java.lang.Throwable e) {
         throw CallSiteLinkage.pass(e);
      }
   }
   
   /**
    * Slot 14 receives a new StringBuilder and the color of the enabled case.
    */
   private static java.lang.StringBuilder appendEnabledColor(java.lang.Object object, java.lang.Object object2) {
      CallSiteLinkage c = (CallSiteLinkage)CallSiteLinkage.cells.get(14);
      if (c == null) {
         try {
            c = CallSiteLinkage.keep(14, CallSiteLinkage.site(bootstrapHandle(),
                  MethodHandles.lookup(), "",
                  builderBinaryType()), (LinkageError)null);
         } catch (LinkageError e) {
            c = CallSiteLinkage.keep(14, (java.lang.Object) null, e);
         }
      }
      try {
         return (java.lang.StringBuilder) ((java.lang.invoke.CallSite) c.get()).getTarget().invokeExact(object,
               object2);
      } catch (java.lang.Throwable e) {
         throw CallSiteLinkage.pass(e);
      }
   }
   
   /**
    * Slot 15 turns the disabled part into a String.
    */
   private static java.lang.String disabledToString(java.lang.Object object) {
      CallSiteLinkage c = (CallSiteLinkage)CallSiteLinkage.cells.get(15);
      if (c == null) {
         try {
            c = CallSiteLinkage.keep(15, CallSiteLinkage.site(bootstrapHandle(),
                  MethodHandles.lookup(), "",
                  stringUnaryType()), (LinkageError)null);
         } catch (LinkageError e) {
            c = CallSiteLinkage.keep(15, (java.lang.Object) null, e);
         }
      }
      try {
         return (java.lang.String) ((java.lang.invoke.CallSite) c.get()).getTarget().invokeExact(object);
      } catch (java.lang.Throwable e) {
         throw CallSiteLinkage.pass(e);
      }
   }
   
   /**
    * Slot 16 appends the disabled text after its color.
    */
   private static java.lang.StringBuilder appendDisabledText(java.lang.Object object, java.lang.Object object2) {
      CallSiteLinkage c = (CallSiteLinkage)CallSiteLinkage.cells.get(16);
      if (c == null) {
         try {
            c = CallSiteLinkage.keep(16, CallSiteLinkage.site(bootstrapHandle(),
                  MethodHandles.lookup(), "",
                  builderBinaryType()), (LinkageError)null);
         } catch (LinkageError e) {
            c = CallSiteLinkage.keep(16, (java.lang.Object) null, e);
         }
      }
      try {
         return (java.lang.StringBuilder) ((java.lang.invoke.CallSite) c.get()).getTarget().invokeExact(object,
               object2);
      } catch (java.lang.Throwable e) {
         throw CallSiteLinkage.pass(e);
      }
   }
   
   /**
    * Slot 17 receives a new StringBuilder and the color of the disabled case.
    */
   private static java.lang.StringBuilder appendDisabledColor(java.lang.Object object, java.lang.Object object2) {
      CallSiteLinkage c = (CallSiteLinkage)CallSiteLinkage.cells.get(17);
      if (c == null) {
         try {
            c = CallSiteLinkage.keep(17, CallSiteLinkage.site(bootstrapHandle(),
                  MethodHandles.lookup(), "",
                  builderBinaryType()), (LinkageError)null);
         } catch (LinkageError e) {
            c = CallSiteLinkage.keep(17, (java.lang.Object) null, e);
         }
      }
      try {
         return (java.lang.StringBuilder) ((java.lang.invoke.CallSite) c.get()).getTarget().invokeExact(object,
               object2);
      } catch (java.lang.Throwable e) {
         throw CallSiteLinkage.pass(e);
      }
   }
   
   /**
    * Slot 18. Its parameter is typed Object[], so the String[] passed by getAliases matches
    * invokeExact without any adaptation.
    */
   private static java.util.List asList(java.lang.Object[] object) {
      CallSiteLinkage c = (CallSiteLinkage)CallSiteLinkage.cells.get(18);
      if (c == null) {
         try {
            c = CallSiteLinkage.keep(18, CallSiteLinkage.site(bootstrapHandle(),
                  MethodHandles.lookup(), "",
                  listFromArrayType()), (LinkageError)null);
         } catch (LinkageError e) {
            c = CallSiteLinkage.keep(18, (java.lang.Object) null, e);
         }
      }
      try {
         return (java.util.List) ((java.lang.invoke.CallSite) c.get()).getTarget().invokeExact(object);
      } catch (java.lang.Throwable e) {
         throw CallSiteLinkage.pass(e);
      }
   }
   
   /**
    * The Object[] parameter type has to match the static type used in asList exactly.
    */
   private static java.lang.invoke.MethodType listFromArrayType() {
      java.lang.Class<?>[] parameterTypes = new java.lang.Class[1];
        parameterTypes[0] = java.lang.Object[].class;
        return java.lang.invoke.MethodType.methodType(java.util.List.class, parameterTypes);
   }

   /**
    * Immutable holder for either a linked value or the LinkageError that linking produced; get
    * returns the value or throws the error.
    */
   private static final class CallSiteLinkage
   {
      /**
       * Nineteen slots, indexes 0 to 18, one per helper above. A new helper needs a free index
       * below the length, or cells.get throws IndexOutOfBoundsException. Atomic access makes an
       * entry stored by one thread visible to the others.
       */
      static final java.util.concurrent.atomic.AtomicReferenceArray<CallSiteLinkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(19);
      final java.lang.Object value;
      final java.lang.LinkageError error;

      CallSiteLinkage(java.lang.Object _value, java.lang.LinkageError _error) {
      this.value = _value;
      this.error = _error;
   }

      /**
       * compareAndSet installs the new entry only into an empty slot, and the method returns
       * whatever the slot holds afterwards. The loser of a race throws away its own result, even a
       * success if the winner stored an error.
       */
      static de.quarinix.AACAdditionPro.commands.toggle.ToggleCommand.CallSiteLinkage keep(int index, java.lang.Object value, java.lang.LinkageError error) {
         de.quarinix.AACAdditionPro.commands.toggle.ToggleCommand.CallSiteLinkage link = new de.quarinix.AACAdditionPro.commands.toggle.ToggleCommand.CallSiteLinkage(value,
               error);
         cells.compareAndSet(index, null, link);
         return (de.quarinix.AACAdditionPro.commands.toggle.ToggleCommand.CallSiteLinkage) cells.get(index);
      }

      java.lang.Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * arguments are the lookup, the name and the expected MethodType, so arguments[2] is the
       * type the target must equal exactly. A result that is not a CallSite, or has a different
       * type, is rejected.
       */
      static java.lang.Object site(java.lang.invoke.MethodHandle bootstrap, java.lang.Object... arguments) {
         try {
            java.lang.Object result = bootstrap.invokeWithArguments(arguments);
            if (!(result instanceof java.lang.invoke.CallSite)) {
               throw new java.lang.ClassCastException();
            } else if (!((java.lang.invoke.CallSite) result).getTarget().type().equals(arguments[2])) {
               throw new java.lang.invoke.WrongMethodTypeException();
            } else {
               return result;
            }
         } catch (java.lang.Error error) {
            // Errors, including LinkageErrors, propagate unchanged so the helpers' LinkageError
            // catch can cache them; any other throwable is wrapped as BootstrapMethodError.
            throw error;
         } catch (java.lang.Throwable throwable) {
            throw new java.lang.BootstrapMethodError(throwable);
         }
      }

      /**
       * Requires a bootstrap whose first parameter is a Lookup and which takes at least two
       * parameters. Its result is passed through an identity handle of the class in arguments[2],
       * which checks and converts it to that type.
       */
      static java.lang.Object constant(java.lang.invoke.MethodHandle bootstrap, java.lang.Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new java.lang.BootstrapMethodError();
            }
            return MethodHandles.identity((java.lang.Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
         } catch (Error error) {
            throw error;
         } catch (java.lang.Throwable throwable) {
            throw new java.lang.BootstrapMethodError(throwable);
         }
      }

      /**
       * A LinkageError cause is returned as it is. Otherwise the exception is mapped by its type,
       * so a NoSuchMethodException becomes NoSuchMethodError, and other subtypes fall back to
       * IncompatibleClassChangeError.
       */
      static java.lang.LinkageError failure(java.lang.ReflectiveOperationException error) {
         if (error.getCause() instanceof java.lang.LinkageError) {
            return (LinkageError)error.getCause();
         } else {
            java.lang.LinkageError linkage = new java.lang.IncompatibleClassChangeError(error.getMessage());
            if (error instanceof java.lang.IllegalAccessException) {
               linkage = new java.lang.IllegalAccessError(error.getMessage());
            }

            if (error instanceof java.lang.NoSuchMethodException) {
               linkage = new java.lang.NoSuchMethodError(error.getMessage());
            }

            if (error instanceof java.lang.NoSuchFieldException) {
               linkage = new java.lang.NoSuchFieldError(error.getMessage());
            }

            // The original cause is kept if there is one; otherwise the exception itself becomes
            // the cause, so the reflective detail stays in the stack trace.
            linkage.initCause(error.getCause() == null?error:error.getCause());
            return (LinkageError)linkage;
         }
      }

      /**
       * Same unchecked rethrow as rethrow, used by every helper to pass target failures through
       * unchanged.
       */
      static <T extends java.lang.Throwable> java.lang.RuntimeException pass(java.lang.Throwable throwable) throws T {
         throw (T)throwable;
      }
   }
}
